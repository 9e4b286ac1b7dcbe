/** Stand-in for the host app's image loader: hands every call on to Universal Image Loader. */
package com.ctrip.android.asyncimageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.ctrip.android.asyncimageloader.core.assist.FailReason;
import com.ctrip.android.asyncimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ctrip.base.component.CtripBaseApplication;

public class ImageLoader {
    private static final ImageLoader instance = new ImageLoader();
    private static Context initedFor;

    private final com.nostra13.universalimageloader.core.ImageLoader uil =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    /**
     * Sets Universal Image Loader up for the current application; a new application (as in each
     * test) gets a fresh set-up.
     */
    public static synchronized ImageLoader getInstance() {
        Context app = CtripBaseApplication.getInstance();
        if (app != initedFor) {
            if (instance.uil.isInited()) {
                instance.uil.destroy();
            }
            instance.uil.init(ImageLoaderConfiguration.createDefault(app));
            initedFor = app;
        }
        return instance;
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        uil.loadImage(uri, wrap(listener));
    }

    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        uil.loadImage(uri, options.toUil(), wrap(listener));
    }

    public void displayImage(String uri, ImageView imageView) {
        uil.displayImage(uri, imageView);
    }

    public void displayImage(String uri, ImageView imageView, ImageLoadingListener listener) {
        uil.displayImage(uri, imageView, wrap(listener));
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options,
            ImageLoadingListener listener) {
        uil.displayImage(uri, imageView, options.toUil(), wrap(listener));
    }

    public Bitmap loadImageSync(String uri) {
        return uil.loadImageSync(uri);
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener wrap(
            final ImageLoadingListener listener) {
        if (listener == null) {
            return null;
        }
        return new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                listener.onLoadingStarted(imageUri, view);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view,
                    com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                listener.onLoadingFailed(imageUri, view, new FailReason());
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                listener.onLoadingComplete(imageUri, view, loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                listener.onLoadingCancelled(imageUri, view);
            }
        };
    }
}
