/*
 * Downloads an image from a URL in the background and decodes it reduced by a whole-number sample
 * size derived from a 640 by 640 limit. The result or the error is reported to an optional
 * BitmapCallback on the UI thread. Decoding makes two passes over one buffered stream. The first
 * pass reads only the bounds, computeSampleSize turns them into inSampleSize, and the stream is
 * reset to its mark for the real decode.
 */
package com.obratec.share.library.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * 图片加载任务，限制加载图片的大小
 */
public class BitmapLoadTask extends AsyncLoadTask<Bitmap> {
    private String url ;
    private BitmapCallback callback;

    public BitmapLoadTask(String url, BitmapCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Bitmap load() throws Exception {
        return loadBitmap();
    }

    protected Bitmap loadBitmap() throws Exception{
        InputStream in = new URL(url).openStream();
        Bitmap bitmap = decodeSampledStream(in, 640, 640);
        in.close();
        return bitmap;
    }

    /**
     * 加载bitmap
     */
    private Bitmap decodeSampledStream(InputStream in, int maxWidth, int maxHeight) throws IOException {
        BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
        // Mark the current position in this input stream. A subsequent call to the reset method
        //repositions this stream at the last marked position so that subsequent reads re-read the same bytes.
        bufferedInputStream.mark(1024 * 4);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // If set, causes the decode methods to return null
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(bufferedInputStream, null, options);
        // fitInside true picks the larger of the two ratios, which gives the stronger reduction.
        setSampleSize(maxWidth, maxHeight, options, true);
        try {
            bufferedInputStream.reset();
        } catch (IOException e) {
            // Past the mark the stream cannot rewind, and a second decode would return null.
            throw e;
        }
        return BitmapFactory.decodeStream(bufferedInputStream, null, options);
    }

    /**
     * 设置采样率
     */
    static void setSampleSize(int maxWidth, int maxHeight, BitmapFactory.Options options, boolean fitInside) {
        computeSampleSize(maxWidth, maxHeight, options.outWidth, options.outHeight, options, fitInside);
    }

    /**
     * 计算采样数据
     */
    static void computeSampleSize(int reqWidth, int reqHeight, int width, int height,
                                  BitmapFactory.Options options, boolean fitInside) {
        int inSampleSize;
        // Ratios are floored, so an image less than twice the limit still gets 1. For example,
        // 2000 by 1000 against 640 by 640 gives a width ratio of 3 and a height ratio of 1, so the
        // sample size is 3 with fitInside and 1 without.
        if (height > reqHeight || width > reqWidth) {
            // A requested side of 0 puts no limit on that side, and only the other ratio counts.
            if (reqHeight == 0) {
                inSampleSize = (int) Math.floor((float) width / reqWidth);
            } else if (reqWidth == 0) {
                inSampleSize = (int) Math.floor((float) height / reqHeight);
            } else {
                final int heightRatio = (int) Math.floor((float) height / reqHeight);
                final int widthRatio = (int) Math.floor((float) width / reqWidth);
                inSampleSize = fitInside ? Math.max(heightRatio, widthRatio) : Math.min(heightRatio,
                        widthRatio);
            }

        } else {
            inSampleSize = 1;
        }
        options.inSampleSize = inSampleSize;
        // Clearing inJustDecodeBounds makes the second decodeStream call return a real bitmap
        // instead of only its bounds.
        options.inJustDecodeBounds = false;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        super.onSuccess(bitmap);
        // The callback is optional. Exceptions it throws are caught and printed by AsyncLoadTask's
        // onPostExecute.
        if (callback != null) {
            callback.onSuccess(bitmap);
        }
    }

    @Override
    public void onError(Exception e) {
        super.onError(e);
        if (callback != null) {
            callback.onError(e);
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
    }

    public interface BitmapCallback {
        void onSuccess(Bitmap bitmap);

        void onError(Exception e);
    }
}
