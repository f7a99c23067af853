/*
 * Glide module that routes URL image loads through an OkHttp client and reports download progress
 * per URL to registered listeners on the main thread. A network interceptor wraps each response
 * body so that reads through it count bytes. Each count goes to a ProgressDispatcher, which looks
 * up the listener by the request's URL string in a static map shared by all dispatchers. Listeners
 * are added and removed through the static addListener and removeListener, and a finished download
 * removes its own listener.
 */
package com.gallatia.nautilus.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@GlideModule
public class ProgressAppGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        super.registerComponents(context, glide, registry);

        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        Response response = chain.proceed(request);
                        // A new dispatcher is made for each response, but its listener and
                        // percentage maps are static, so all responses share them.
                        ProgressDispatcher dispatcher = new ProgressDispatcher();
                        return response.newBuilder()
                                .body(new ProgressResponseBody(request.url(), response.body(), dispatcher))
                                .build();
                    }
                })
                .build();

        // Replacing the GlideUrl-to-InputStream loader makes Glide fetch through this client, so
        // the interceptor sees every URL load.
        registry.replace(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(client));

    }

    public static void removeListener(String url) {
        ProgressDispatcher.removeListener(url);
    }

    /**
     * The url key must equal the request's HttpUrl.toString() exactly, or no progress is
     * delivered.
     */
    public static void addListener(String url, ProgressListener listener) {
        ProgressDispatcher.putListener(url, listener);
    }

    private static class ProgressResponseBody extends ResponseBody {
        private final HttpUrl url;
        private final ResponseBody responseBody;
        private final ProgressCallback listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(HttpUrl url, ResponseBody responseBody,
                             ProgressCallback listener) {
            this.url = url;
            this.responseBody = responseBody;
            this.listener = listener;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // Wrapped once and cached so that every read goes through the same counting source.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(wrapSource(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Running total for this one response body.
                long totalRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    long fullLength = responseBody.contentLength();
                    // At end of stream the total is set to the full length, so the last report has
                    // bytesRead equal to expectedLength; if the length is unknown (-1), both
                    // values are -1.
                    if (bytesRead == -1) { // this source is exhausted
                        totalRead = fullLength;
                    } else {
                        totalRead += bytesRead;
                    }
                    listener.onProgress(url, totalRead, fullLength);
                    return bytesRead;
                }
            };
        }
    }

    /**
     * 下载进度回调
     */
    private interface ProgressCallback {

        void onProgress(HttpUrl url, long bytesRead, long expectedLength);
    }

    private static class ProgressDispatcher implements ProgressCallback {

        private static final Map<String, ProgressListener> listeners = new ConcurrentHashMap<>();
        private static final Map<String, Long> lastPercentages = new ConcurrentHashMap<>();

        private final Handler mainHandler;

        ProgressDispatcher() {
            mainHandler = new Handler(Looper.getMainLooper());
        }

        static void removeListener(String url) {
            listeners.remove(url);
            lastPercentages.remove(url);
        }

        static void putListener(String url, ProgressListener listener) {
            listeners.put(url, listener);
        }

        @Override
        public void onProgress(HttpUrl url, final long bytesRead, final long expectedLength) {
            String stringUrl = url.toString();
            final ProgressListener listener = listeners.get(stringUrl);
            if (listener == null) {
                return;
            }

            // The listener was already fetched into a local, so the final update below still runs
            // after removal; the removal also clears the stored percentage.
            if (expectedLength == bytesRead) {
                removeListener(url.toString());
            }
            // Without a known length there is no percentage to report.
            if (expectedLength > 0 && isPercentChanged(stringUrl, bytesRead, expectedLength, listener.getGranularity())) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(bytesRead, expectedLength);
                    }
                });
            }
        }

        /**
         * Reports when granularity is 0, at the first and last byte, or when the percentage bucket
         * changes; the last bucket is stored per URL.
         */
        private boolean isPercentChanged(String url, long bytesRead, long expectedLength, float granularity) {
            if (granularity == 0 || bytesRead == 0 || expectedLength == bytesRead) {
                return true;
            }

            // Example: 300 of 1000 bytes with granularity 5 gives 30% / 5 = bucket 6; the next
            // report comes at 350 bytes, which is bucket 7.
            long percentage = (long) ((bytesRead * 100f) / expectedLength / granularity);
            Long previousPercentage = lastPercentages.get(url);
            if (previousPercentage == null || percentage != previousPercentage) {
                lastPercentages.put(url, percentage);
                return true;
            }

            return false;
        }
    }

    /**
     * Callbacks arrive on the main thread; getGranularity gives the step in percent between
     * reports, and 0 reports every read.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long expectedLength);

        float getGranularity();
    }
}
