/*
 * Builds an overlay with a gift image in the middle and a text line below it, and animates the
 * image while a catch request runs. startLoading sets the image and starts a repeating
 * shrink-and-spin. stopLoading only clears that animation, so showing and hiding the layout is
 * left to its caller.
 */
package ctrip.android.ar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ctrip.android.ar.R;
import ctrip.android.basebusiness.utils.ResoucesUtils;

/**
 * Shown while a catch request runs: the gift shrinks and spins until stopLoading.
 */
public class CtripCaptureLoadingLayout extends RelativeLayout {
    /**
     * How long the loading shows at least, in milliseconds.
     */
    public static final int LOADING_TIME = 2000;

    private ImageView giftImage;
    private TextView loadingText;

    public CtripCaptureLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        setBackgroundColor(Color.parseColor("#99000000"));
        // Because the overlay is clickable, it takes touches itself, so taps do not reach the
        // views beneath it while it shows.
        setClickable(true);

        giftImage = new ImageView(context);
        // The generated id lets the text's BELOW rule refer to this image; without an id that rule
        // would have nothing to anchor to.
        giftImage.setId(generateViewId());
        int size = ResoucesUtils.getPixelFromDip(context, 120);
        LayoutParams imageParams = new LayoutParams(size, size);
        imageParams.addRule(CENTER_IN_PARENT);
        addView(giftImage, imageParams);

        loadingText = new TextView(context);
        loadingText.setText("正在抓取...");
        loadingText.setTextColor(Color.WHITE);
        loadingText.setTextSize(16);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        textParams.addRule(BELOW, giftImage.getId());
        textParams.addRule(CENTER_HORIZONTAL);
        textParams.topMargin = ResoucesUtils.getPixelFromDip(context, 20);
        addView(loadingText, textParams);
    }

    public void startLoading(Bitmap bitmap) {
        if (bitmap == null) {
            // With no bitmap the image falls back to the hi_catch drawable, so the loading never
            // shows an empty frame.
            giftImage.setImageResource(R.drawable.hi_catch);
        } else {
            giftImage.setImageBitmap(bitmap);
        }
        // Passing true makes the set's interpolator, set below, apply to both animations.
        AnimationSet set = new AnimationSet(true);
        ScaleAnimation scale = new ScaleAnimation(1f, 0.6f, 1f, 0.6f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // REVERSE with INFINITE repeats runs the scale from 1 to 0.6 and back again without end,
        // while the rotation simply restarts each turn.
        scale.setRepeatMode(Animation.REVERSE);
        scale.setRepeatCount(Animation.INFINITE);
        RotateAnimation rotate = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setRepeatCount(Animation.INFINITE);
        set.addAnimation(scale);
        set.addAnimation(rotate);
        // Each cycle takes 2000 / 4 = 500 ms, so the gift makes four turns within the shortest
        // loading time.
        set.setDuration(LOADING_TIME / 4);
        set.setInterpolator(new LinearInterpolator());
        giftImage.startAnimation(set);
    }

    public void stopLoading() {
        // Only the animation stops; the image keeps whatever startLoading set.
        giftImage.clearAnimation();
    }
}
