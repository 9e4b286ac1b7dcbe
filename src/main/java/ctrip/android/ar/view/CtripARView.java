package ctrip.android.ar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import ctrip.android.ar.R;

/**
 * The gift frame the AR screen moves over the camera preview. It holds the gift image and takes
 * the taps on it.
 */
public class CtripARView extends FrameLayout {
    private ImageView arImageView;

    public CtripARView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        arImageView = new ImageView(context);
        arImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LayoutParams params = new LayoutParams(
                getResources().getDimensionPixelSize(R.dimen.ar_view_width),
                getResources().getDimensionPixelSize(R.dimen.ar_view_height),
                Gravity.CENTER);
        addView(arImageView, params);
        setClickable(true);
    }

    public ImageView getARImageView() {
        return arImageView;
    }
}
