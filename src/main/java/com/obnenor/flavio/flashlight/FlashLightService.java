package com.obnenor.flavio.flashlight;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs the light that MainActivity asks for with the start intent's extra: "torch" keeps the first
 * camera's torch on, "strobo" blinks it and "sos" plays SOS, both through a StroboRunner on its own
 * thread. Stopping the service ends the runner and turns the torch off.
 */
public class FlashLightService extends Service {
    private CameraManager cameraManager;
    private StroboRunner stroboRunner;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        if (intent.getBooleanExtra("torch", false)) {
            setTorch(true);
        } else if (intent.getBooleanExtra("strobo", false) || intent.getBooleanExtra("sos", false)) {
            stroboRunner = new StroboRunner(cameraManager);
            // SOS plays once the strobe loop has ended, so it starts with stopRunning already set.
            stroboRunner.sos = intent.getBooleanExtra("sos", false);
            stroboRunner.stopRunning = stroboRunner.sos;
            new Thread(stroboRunner).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (stroboRunner != null) {
            stroboRunner.stopRunning = true;
            stroboRunner.sos = false;
        }
        setTorch(false);
        super.onDestroy();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void setTorch(boolean on) {
        try {
            cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], on);
        } catch (CameraAccessException | ArrayIndexOutOfBoundsException e) {
        }
    }
}
