package ctrip.android.ar.view;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.List;

/**
 * Camera preview behind the AR screen. It shows the back camera and tells its listener when its
 * surface is created or destroyed, so the activity can start and stop the preview.
 */
public class CtripARCameraView extends SurfaceView implements SurfaceHolder.Callback {

    public interface CameraStateListener {
        void surfaceCreated();

        void surfaceDestroy();
    }

    private Camera camera;
    private boolean previewing = false;
    private CameraStateListener mStateListener;
    private int screenWidth, screenHeight;

    public CtripARCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setmStateListener(CameraStateListener listener) {
        mStateListener = listener;
    }

    /**
     * Reads the screen size; the preview size closest to it is chosen in startPreview.
     */
    public void initSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    /**
     * Opens the back camera and starts the preview on this surface. Returns false when no camera
     * opens or the camera fails.
     */
    public boolean startPreview() {
        if (previewing) {
            return true;
        }
        try {
            int backId = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backId = i;
                    break;
                }
            }
            if (backId < 0) {
                return false;
            }
            camera = Camera.open(backId);
            if (camera == null) {
                return false;
            }
            // the page is portrait: turn the picture by the back camera's mounting angle
            camera.setDisplayOrientation(info.orientation);
            camera.setPreviewDisplay(getHolder());
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = params != null ? closestSize(params.getSupportedPreviewSizes()) : null;
            if (size != null) {
                params.setPreviewSize(size.width, size.height);
                camera.setParameters(params);
            }
            camera.startPreview();
            previewing = true;
            return true;
        } catch (Exception e) {
            releaseCamera();
            return false;
        }
    }

    public void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
        }
        releaseCamera();
    }

    private void releaseCamera() {
        if (camera != null) {
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    // Preview sizes are landscape (width > height), so the screen's long side is matched to width.
    private Camera.Size closestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        int w = Math.max(screenWidth, screenHeight);
        int h = Math.min(screenWidth, screenHeight);
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size s : sizes) {
            int diff = Math.abs(s.width - w) + Math.abs(s.height - h);
            if (diff < bestDiff) {
                bestDiff = diff;
                best = s;
            }
        }
        return best;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mStateListener != null) {
            mStateListener.surfaceCreated();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mStateListener != null) {
            mStateListener.surfaceDestroy();
        }
    }
}
