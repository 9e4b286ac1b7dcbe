/*
 * Builds the screen shown after a gift is caught. It inflates the capture-success layout into this
 * frame and shows the gift's image, either loaded from the gift's URL through the shared image
 * loader or taken from a bundled drawable. It also shows a countdown telling the user that the map
 * page opens automatically. Callers update that countdown through setCount, since the view keeps
 * no timer of its own.
 */
package ctrip.android.ar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ctrip.android.asyncimageloader.core.DisplayImageOptions;
import com.ctrip.android.asyncimageloader.core.ImageLoader;
import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;

import ctrip.android.ar.R;
import ctrip.android.ar.manager.CtripGiftModel;

public class CtripCaptureSuccessView extends FrameLayout {

    /**
     * Null when the view is built from XML through the attribute constructor, so that path always
     * shows the bundled drawable.
     */
    private CtripGiftModel giftModel;

    private ImageView targetImage;
    private TextView countView;

    public CtripCaptureSuccessView(Context context, CtripGiftModel model) {
        super(context);
        this.giftModel = model;
        // The model must be assigned before initView runs, because initView reads it to choose the
        // image source.
        initView();
    }

    public CtripCaptureSuccessView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated layout to this frame, so both lookups
        // below search the same tree.
        View rootView = inflater.inflate(R.layout.ar_capture_success, this);

        countView = rootView.findViewById(R.id.ar_count);

        targetImage = findViewById(R.id.ar_target);

        // An activity id of -1 means there is no remote gift image; show the default one
        if (giftModel != null && giftModel.getlBSActivityID() != -1) {

            // RGB_565 stores two bytes per pixel and no alpha, and a failed load falls back to the
            // same drawable as the no-gift case.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .showImageOnFail(R.drawable.hi_catch)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
            ImageLoader.getInstance().displayImage(giftModel.getImageUrl(), targetImage, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    targetImage.setImageBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        } else {

            targetImage.setImageResource(R.drawable.hi_catch);
        }

        countView.setText("3秒之后将自动进入地图页");
    }


    /**
     * For a count of 2, the text becomes the same sentence with "2" and a trailing ellipsis.
     */
    public void setCount(int count) {

        if(countView != null) {
            countView.setText(count + "秒之后将自动进入地图页...");
        }

    }
}
