package com.zalvalor.mobileapp.others;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface showing the camera preview. When the surface is ready the preview is (re)started on it
 * with the given frame and focus callbacks. The camera itself is opened and released by the
 * activity.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "CameraPreview";

    private SurfaceHolder m_holder;
    private Camera m_camera;
    private Camera.PreviewCallback m_preview_callback;
    private Camera.AutoFocusCallback m_auto_focus_callback;

    public CameraPreview(Context context, Camera camera,
                         Camera.PreviewCallback preview_cb,
                         Camera.AutoFocusCallback auto_focus_cb) {
        super(context);
        m_camera = camera;
        m_preview_callback = preview_cb;
        m_auto_focus_callback = auto_focus_cb;

        m_holder = getHolder();
        m_holder.addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            m_camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.d(TAG, "Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (m_holder.getSurface() == null) {
            return;
        }

        // The preview is stopped before the surface is set again; stopping one that was never
        // started is harmless.
        try {
            m_camera.stopPreview();
        } catch (Exception e) {
        }

        try {
            // The scanner screen is portrait, the camera's sensor landscape.
            m_camera.setDisplayOrientation(90);
            m_camera.setPreviewDisplay(m_holder);
            m_camera.setPreviewCallback(m_preview_callback);
            m_camera.startPreview();
            m_camera.autoFocus(m_auto_focus_callback);
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The activity releases the camera in onPause.
    }
}
