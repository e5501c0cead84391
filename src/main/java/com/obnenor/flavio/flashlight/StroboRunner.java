/*
 * Flashes the first camera's torch from a background thread: first a steady strobe, then an
 * optional repeating SOS pattern. Another thread steers it only through the volatile stopRunning
 * and sos flags. stopRunning must be set to leave the strobe, and sos must already be true at that
 * moment for the SOS loop to start; clearing sos then ends it. When the loops finish normally, the
 * torch is turned off; camera errors end the thread without any message.
 */
package com.obnenor.flavio.flashlight;

import android.annotation.TargetApi;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

public class StroboRunner implements Runnable {
    private CameraManager cameraManager;
    /**
     * This is half the strobe period: 150 ms on plus 150 ms off gives about 3.3 flashes per
     * second.
     */
    private final long DELAY = 150;
    volatile boolean stopRunning;
    volatile boolean sos;

    StroboRunner(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    };

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void run(){
        try {

            String cameraId;
            // An empty id list throws here, and the last catch swallows it, so the run ends with
            // no flashing.
            cameraId = cameraManager.getCameraIdList()[0];

            // The flag is read only once per on/off cycle, so stopping can lag by up to 300 ms.
            while (!stopRunning) {
                // Turning On
                cameraManager.setTorchMode(cameraId, true);
                Thread.sleep(DELAY);

                // Turning Off
                cameraManager.setTorchMode(cameraId, false);
                Thread.sleep(DELAY);
            }

            // One pass takes 5800 ms: the first S takes 1700 (a 500 ms dark gap, then three 200 ms
            // flashes), the O takes 2100, and the second S takes 1000 plus a 1000 ms pause. Each
            // break leaves this loop at once and falls through to the switch-off below.
            while (sos) {

                /*
                 SOS in Morse code:
                 1 dot = 200ms
                 1 dash = 500ms
                 1 space (between parts of a letter) = 200ms
                 pause between repetitions = 1000ms
                 */

                // S . . .
                cameraManager.setTorchMode(cameraId, false);
                Thread.sleep(500); if(!sos) break;
                cameraManager.setTorchMode(cameraId, true);
                Thread.sleep(200); if(!sos) break;
                cameraManager.setTorchMode(cameraId, false);
                Thread.sleep(200); if(!sos) break;
                cameraManager.setTorchMode(cameraId, true);
                Thread.sleep(200); if(!sos) break;
                cameraManager.setTorchMode(cameraId, false);
                Thread.sleep(200); if(!sos) break;
                cameraManager.setTorchMode(cameraId, true);
                Thread.sleep(200); if(!sos) break;
                cameraManager.setTorchMode(cameraId, false);
                Thread.sleep(200); if(!sos) break;

                if (sos) {
                    // O - - -
                    cameraManager.setTorchMode(cameraId, true);
                    Thread.sleep(500);
                    if(!sos) break;
                    cameraManager.setTorchMode(cameraId, false);
                    Thread.sleep(200);
                    if(!sos) break;
                    cameraManager.setTorchMode(cameraId, true);
                    Thread.sleep(500);
                    if(!sos) break;
                    cameraManager.setTorchMode(cameraId, false);
                    Thread.sleep(200);
                    if(!sos) break;
                    cameraManager.setTorchMode(cameraId, true);
                    Thread.sleep(500);
                    if(!sos) break;
                    cameraManager.setTorchMode(cameraId, false);
                    Thread.sleep(200);
                    if(!sos) break;

                    if (sos) {
                        // S . . .
                        cameraManager.setTorchMode(cameraId, true);
                        Thread.sleep(200);
                        if(!sos) break;
                        cameraManager.setTorchMode(cameraId, false);
                        Thread.sleep(200);
                        if(!sos) break;
                        cameraManager.setTorchMode(cameraId, true);
                        Thread.sleep(200);
                        if(!sos) break;
                        cameraManager.setTorchMode(cameraId, false);
                        Thread.sleep(200);
                        if(!sos) break;
                        cameraManager.setTorchMode(cameraId, true);
                        Thread.sleep(200);
                        if(!sos) break;
                        // Pause before repeating
                        cameraManager.setTorchMode(cameraId, false);
                        Thread.sleep(1000);
                    }
                }
            }

            // This line is reached only on a normal exit; after any exception the torch stays in
            // whatever state it was last set to.
            cameraManager.setTorchMode(cameraId, false);
        } catch (CameraAccessException e) {
        } catch (InterruptedException e) {
            // Interrupting the thread during a sleep lands here, which also skips the final
            // switch-off.
            e.printStackTrace();
        } catch (Exception e) {
        }
    }

}
