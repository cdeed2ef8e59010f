package views;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import logging.Logger2;

/**
 * A surface that shows the preview of an open android.hardware.Camera. The camera is owned by the
 * caller: this view only points the camera at its surface while the surface exists, and release
 * drops its reference without closing the camera.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private Camera camera;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.camera = camera;
        getHolder().addCallback(this);
    }

    /**
     * Used after the caller reopened the camera (for example on a switch between front and back),
     * so later surface changes reach the new one.
     */
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    /**
     * Stops this view from touching the camera; the caller stops and releases it.
     */
    public void release() {
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger2.info("CameraPreview", "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (camera == null || holder.getSurface() == null) {
            return;
        }
        // The preview is restarted on the resized surface.
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Logger2.info("CameraPreview", "Error restarting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The owner stops and releases the camera (see release).
    }
}
