/*
 * Loads an image URL into an ImageView with Glide while a ProgressBar shows the download
 * percentage. Before the request starts, a listener keyed by URL is registered with
 * ProgressAppGlideModule; its callbacks turn byte counts into 0–100 values for the bar. When Glide
 * reports success or failure, the listener is removed by the same URL, the bar is hidden and the
 * image shown. Every request skips Glide's memory cache.
 */
package com.gallatia.nautilus.view;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

public class ProgressImageLoader {

    private ProgressBar progressBar;
    private ImageView imageView;


    public ProgressImageLoader(ImageView imageView, ProgressBar progressBar) {
        this.imageView = imageView;
        this.progressBar = progressBar;
    }


    public void loadImage(final String url, RequestOptions options) {
        // A null url or null options loads nothing and leaves the progress bar's visibility
        // unchanged.
        if (url == null || options == null) {
            return;
        }

        showProgress();

        // Registered before the Glide request starts, and removed by URL in both outcomes of the
        // request listener below.
        ProgressAppGlideModule.addListener(url, new ProgressAppGlideModule.ProgressListener() {
            @Override
            public void onProgress(long bytesRead, long expectedLength) {
                if (null != progressBar) {
                    // Multiplying before dividing keeps the long arithmetic exact enough: 512 of
                    // 2048 bytes gives 25.
                    int progress = (int) (bytesRead * 100 / expectedLength);
                    progressBar.setProgress(progress);
                }
            }

            @Override
            public float getGranularity() {
                return 1.0f;
            }
        });

            Glide.with(imageView.getContext())
                    .load(url)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(options.skipMemoryCache(true))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            ProgressAppGlideModule.removeListener(url);
                            showImage();
                            // Returning false lets Glide continue its normal failure handling on
                            // the target.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            ProgressAppGlideModule.removeListener(url);
                            showImage();
                            // Returning false lets Glide set the drawable on the ImageView itself.
                            return false;
                        }
                    })
                    .into(imageView);



    }

    private void showProgress() {
        if(progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }


    private void showImage() {
        // Visibility changes only when both views are present.
        if(progressBar != null && imageView != null){
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}
