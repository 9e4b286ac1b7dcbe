/** Stand-in for the host app's image helper: hands on to the image loader. */
package ctrip.business.pic.support;

import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.ImageLoader;

public class ImageLoaderHelper {
    public static void displayImage(String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
