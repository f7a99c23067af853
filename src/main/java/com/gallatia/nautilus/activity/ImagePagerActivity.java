/*
 * Shows a full-screen viewer that pages through image URLs passed in the launching intent,
 * starting at a given index. The adapter builds one zoomable page per URL. If a file named after a
 * hash of that URL already sits in an image cache directory, Glide loads it. Otherwise
 * PRDownloader first saves the image there, updating a progress bar, and Glide loads it once the
 * download completes. The URL list is kept in a static field that the activity and adapter both
 * read, a label tracks the selected page as "n/total", and tapping a photo closes the viewer.
 */
package com.gallatia.nautilus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.sdk.android.ams.common.util.Md5Util;
import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.downloader.OnDownloadListener;
import com.downloader.OnProgressListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.util.CacheDirUtil;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Image viewer.
 */
public class ImagePagerActivity extends AppCompatActivity
{
    /**
     * Intent extra keys: the first holds the int index of the first page shown, and the second
     * holds a string ArrayList of image URLs.
     */
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_PICTURE = "picture";

    /**
     * Static and read by the inner adapter through imageUrls.get(position). Each onCreate
     * overwrites it from its own intent, so it holds the list of the most recently created viewer.
     */
    private static ArrayList<String> imageUrls;

    private ViewPager viewPager;
    private ImagePagerAdapter pagerAdapter;
    private ProgressDialog progressDialog;
    private TextView pageCountView;

    private int startPosition;
    private List<View> viewList = new ArrayList<View>();

    Handler finishHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // FLAG_SECURE blocks screenshots and keeps the window content out of the recent-apps
        // preview and non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // These three layout flags let the content extend under the status bar for a full-screen
        // look.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.activity_imagepager);

        viewPager = (ViewPager) findViewById(R.id.pager);

        // Must run before the label and adapter use imageUrls. The caller must supply
        // EXTRA_PICTURE, because a null list makes imageUrls.size() below throw.
        readIntentExtras();

        pagerAdapter = new ImagePagerAdapter(this, finishHandler);
        pageCountView = (TextView) findViewById(R.id.count);
        // The adapter is not attached yet, so getCurrentItem is 0 and the label first reads "1/N".
        // For a start index of 2 with 5 URLs, setCurrentItem below fires onPageSelected and the
        // label becomes "3/5".
        pageCountView.setText((viewPager.getCurrentItem() + 1) + "/" + imageUrls.size());
        pagerAdapter.setUrls(imageUrls);

        viewPager.setAdapter(pagerAdapter);
        // Keeps up to three pages on each side of the current one alive, so neighbouring images
        // start downloading before they are shown.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                pageCountView.setText((position + 1) + "/" + imageUrls.size());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
        });

        // Called after the adapter and listener are in place so the selection reaches
        // onPageSelected, and ViewPager clamps an out-of-range index into 0..count-1.
        viewPager.setCurrentItem(startPosition);
    }

    private void readIntentExtras()
    {
        // Defaults to the first page when the extra is absent.
        startPosition = getIntent().getIntExtra(EXTRA_POSITION, 0);
        imageUrls = getIntent().getStringArrayListExtra(EXTRA_PICTURE);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // Any exception raised while dispatching a touch is logged and the event is reported as
        // unhandled, so the activity keeps running.
        try
        {
            return super.dispatchTouchEvent(event);
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Non-static so it can call finish() and use ImagePagerActivity.this as the Glide context.
     */
    private class ImagePagerAdapter extends PagerAdapter
    {

        private List<String> urls = new ArrayList<>();
        private LayoutInflater inflater;
        private Context context;

        public ImagePagerAdapter(Context context, Handler mHandler)
        {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        public void setUrls(List<String> urls)
        {
            // A null list is ignored, which keeps the previous list (initially empty) and a count
            // of at least zero.
            if (urls != null)
                this.urls = urls;
        }

        @Override
        public int getCount()
        {
            if (urls == null)
            {
                return 0;
            }
            return urls.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position)
        {
            // Inflated without attaching and added to the container below at index 0. The returned
            // view is the key that isViewFromObject and destroyItem later receive.
            View imageLayout = inflater.inflate(R.layout.item_pager_image, container, false);
            if (imageLayout != null)
            {
                final PhotoView imageView = (PhotoView) imageLayout.findViewById(R.id.image);
                final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.progressBar);

                imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
                {
                    @Override
                    public void onPhotoTap(View view, float x, float y)
                    {
                        finish();
                    }
                });

                // Glide's disk and memory caches are turned off, so the file in cacheDir is the
                // only cache and each page decodes it afresh.
                RequestOptions options = new RequestOptions()
                        .diskCacheStrategy(DiskCacheStrategy.NONE) //缓存策略
                        .skipMemoryCache(true)
                        .priority(Priority.HIGH);       //设置优先级

                String cacheDir = CacheDirUtil.getImageCacheDir("image");
                // The file name is Md5Util.md5_8 of the URL plus ".png", so a given URL maps to
                // the same file on every launch and later visits skip the download.
                String cacheitem = Md5Util.getInstance().md5_8(imageUrls.get(position)) + ".png";

                File cacheFile = new File(cacheDir, cacheitem);
                if (cacheFile.exists())
                {
                    spinner.setVisibility(View.GONE);
                    Glide.with(ImagePagerActivity.this).load(Uri.fromFile(new File(cacheDir, cacheitem))).apply(options).into(imageView);
                } else
                {
                    PRDownloader.download(imageUrls.get(position), cacheDir, cacheitem).build().setOnProgressListener(new OnProgressListener()
                    {
                        @Override
                        public void onProgress(Progress progress)
                        {
                            // Converts the downloaded fraction to a percentage, so 512 of 2048
                            // bytes gives 25. With totalBytes 0, the float division yields NaN or
                            // Infinity, which casts to 0 or Integer.MAX_VALUE.
                            float percent = (float) progress.currentBytes / progress.totalBytes;
                            spinner.setProgress((int) (percent * 100));
                        }
                    }).start(new OnDownloadListener()
                    {
                        @Override
                        public void onDownloadComplete()
                        {
                            // Guarded because the download can finish after the activity is
                            // destroyed, and Glide.with throws for a destroyed activity.
                            try
                            {
                                spinner.setVisibility(View.GONE);
                                Glide.with(ImagePagerActivity.this).load(Uri.fromFile(new File(cacheDir, cacheitem))).apply(options).into(imageView);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(com.downloader.Error error)
                        {
                            // On failure the spinner hides and a network-error toast appears, and
                            // the page stays without an image.
                            spinner.setVisibility(View.GONE);
                            SysApplication.showLongToastText("网络请求异常");
                        }
                    });
                }

                container.addView(imageLayout, 0);
            }
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Undoes the addView from instantiateItem, where object is the view that method
            // returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }

        /**
         * State is neither saved nor restored, so pages are rebuilt from the URL list.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
        }

        @Override
        public Parcelable saveState()
        {
            return null;
        }
    }

    public static class ImageSize implements Serializable
    {
        private int width;
        private int height;

        public ImageSize(int width, int height)
        {
            this.width = width;
            this.height = height;
        }

        public int getHeight()
        {
            return height;
        }

        public void setHeight(int height)
        {
            this.height = height;
        }

        public int getWidth()
        {
            return width;
        }

        public void setWidth(int width)
        {
            this.width = width;
        }
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep it alive, and messages
     * arriving after it is collected are ignored. A what-1 message carries the current amount in
     * arg1, the total in arg2 and a Boolean completion flag in obj.
     */
    private static class ProgressHandler extends Handler
    {
        private final WeakReference<Activity> activityRef;

        private final TextView progressView;

        private int lastProgress = 0;

        private ProgressHandler(Activity activity, TextView progressView)
        {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
            this.progressView = progressView;
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            Activity activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            if (msg.what == 1)
            {
                // Integer percentage, so arg1 300 with arg2 1200 gives 25. An arg2 of 0 throws
                // ArithmeticException.
                final int progress = msg.arg1 * 100 / msg.arg2;
                // The label hides when obj says finished, or when the new percentage is below the
                // last one shown. lastProgress is only raised, so the label never displays a
                // smaller number.
                if ((boolean) msg.obj || lastProgress > progress)
                {
                    progressView.setVisibility(View.GONE);
                } else
                {
                    lastProgress = progress;
                    progressView.setVisibility(View.VISIBLE);
                    progressView.setText(lastProgress + "%");
                }
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        viewList.clear();
        super.onDestroy();
    }
}
