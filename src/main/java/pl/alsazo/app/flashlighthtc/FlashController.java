/*
 * Wraps the camera2 torch. prepare must run first: it looks up the camera service and picks a
 * camera id. After that, turnOn and turnOff switch that camera's torch and report failures as
 * false instead of throwing. release drops the id, so later calls do nothing until prepare runs
 * again.
 */
package pl.alsazo.app.flashlighthtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Drives the camera flash as a torch through the system camera service.
 */
public class FlashController {
    private final Context context;
    private CameraManager cameraManager;
    private String cameraId;

    public FlashController(Context context) {
        this.context = context;
    }

    /**
     * Only the package feature flag is read. A device can report the flag yet have no usable
     * camera, and in that case prepare returns false.
     */
    public boolean isFlashSupported() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * Finds the camera with a flash. False when there is none or the camera service can't be used.
     */
    public boolean prepare() {
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (cameraManager == null) {
            return false;
        }
        try {
            // The first camera whose characteristics report a flash wins. A missing (null) entry
            // counts as no flash.
            for (String id : cameraManager.getCameraIdList()) {
                Boolean flash = cameraManager.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) {
                    cameraId = id;
                    return true;
                }
            }
        } catch (CameraAccessException | RuntimeException ex) {
            return false;
        }
        return false;
    }

    public boolean turnOn() {
        return setTorch(true);
    }

    public void turnOff() {
        setTorch(false);
    }

    public void release() {
        cameraId = null;
    }

    /**
     * A null id means prepare has not succeeded or release was called. cameraManager is only
     * reached once an id is set, so it is never used before prepare has assigned it.
     */
    private boolean setTorch(boolean on) {
        if (cameraId == null) {
            return false;
        }
        try {
            cameraManager.setTorchMode(cameraId, on);
            return true;
        } catch (CameraAccessException | RuntimeException ex) {
            return false;
        }
    }
}
