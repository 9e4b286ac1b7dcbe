/** Stand-in for the VR SDK's panorama view: shows the bitmap flat and reports load and tap. */
package com.google.vr.sdk.widgets.pano;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VrPanoramaView extends FrameLayout {

    public static class Options {
        public static final int TYPE_MONO = 1;
        public int inputType = TYPE_MONO;
    }

    private ImageView imageView;
    private VrPanoramaEventListener eventListener;

    public VrPanoramaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (eventListener != null) {
                    eventListener.onClick();
                }
            }
        });
    }

    public void setEventListener(VrPanoramaEventListener listener) {
        eventListener = listener;
    }

    /**
     * The listener is called at once on the caller's thread, before this returns, whereas the SDK
     * loads the image in the background and reports success or error later.
     */
    public void loadImageFromBitmap(Bitmap bitmap, Options options) {
        imageView.setImageBitmap(bitmap);
        if (eventListener == null) {
            return;
        }
        if (bitmap == null) {
            eventListener.onLoadError("no bitmap");
        } else {
            eventListener.onLoadSuccess();
        }
    }

    /**
     * These bodies are empty because nothing is rendered in GL, whereas the SDK starts, pauses and
     * frees its renderer here and draws the controls that the setters below would switch.
     */
    public void resumeRendering() {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
    }

    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }
}
