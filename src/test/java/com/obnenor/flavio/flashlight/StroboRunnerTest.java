/*
 * Runs StroboRunner on its own thread against the Launcher's fake camera. A second torch callback
 * records every switch as a state and a time in milliseconds. One test stops the strobe loop and
 * checks that the switches alternate; the other times the SOS flashes. The list is synchronized
 * because the test thread reads it while switches may still arrive.
 */
package com.obnenor.flavio.flashlight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StroboRunnerTest {
    private final Launcher phone = new Launcher();
    /** Each torch switch: 1 for on, 0 for off, and when it came, in ms. */
    private final List<long[]> switches = Collections.synchronizedList(new ArrayList<>());

    private StroboRunner runner() {
        phone.setUp(true, 80);
        phone.cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
            @Override
            public void onTorchModeChanged(String cameraId, boolean enabled) {
                // Times come from nanoTime, which is monotonic, so wall-clock changes cannot
                // distort the flash lengths.
                switches.add(new long[] {enabled ? 1 : 0, System.nanoTime() / 1_000_000});
            }
        }, null);
        return new StroboRunner(phone.cameraManager);
    }

    @Test
    public void strobeAlternatesUntilStoppedAndEndsOff() throws Exception {
        StroboRunner runner = runner();
        Thread thread = new Thread(runner);
        thread.start();
        // 700 ms of strobing must yield at least four switches, and the thread must end within a
        // second of stopRunning being set.
        Thread.sleep(700);
        runner.stopRunning = true;
        thread.join(1000);
        assertFalse(thread.isAlive());
        assertTrue(switches.size() >= 4);
        // Every switch but the last must alternate, starting with on. The last is only required to
        // be off, since a final off may follow either state.
        for (int i = 0; i < switches.size() - 1; i++) assertEquals(i % 2 == 0 ? 1 : 0, switches.get(i)[0]);
        assertEquals(0, switches.get(switches.size() - 1)[0]);
    }

    @Test
    public void sosPlaysThreeShortThreeLongThreeShortAndEndsOff() throws Exception {
        StroboRunner runner = runner();
        // Same setup as the service's SOS start: stopRunning set and sos true, so the strobe loop
        // ends at once and SOS plays.
        runner.stopRunning = true;
        runner.sos = true;
        Thread thread = new Thread(runner);
        thread.start();
        // Waits up to 8 s for 19 switches. Index 0 is not checked, and the nine flashes are the
        // on/off pairs at indices 1 and 2 through 17 and 18.
        for (long end = System.currentTimeMillis() + 8000; switches.size() < 19 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Clearing sos ends the SOS playback, and the thread must end within 2 s.
        runner.sos = false;
        thread.join(2000);
        assertFalse(thread.isAlive());
        StringBuilder flashes = new StringBuilder();
        for (int i = 1; i < 19; i += 2) {
            assertEquals(1, switches.get(i)[0]);
            // A flash shorter than 350 ms counts as a dot, a longer one as a dash, so the expected
            // pattern is "...---...".
            flashes.append(switches.get(i + 1)[1] - switches.get(i)[1] < 350 ? '.' : '-');
        }
        assertEquals("...---...", flashes.toString());
        assertEquals(0, switches.get(switches.size() - 1)[0]);
    }
}
