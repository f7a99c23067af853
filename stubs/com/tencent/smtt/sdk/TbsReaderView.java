// Stand-in for Tencent X5 / TBS SDK's TbsReaderView (com.tencent.smtt.sdk). The served tbssdk
// 44286 cannot be used for it: its constructor always throws IllegalAccessError("Current SDK not
// support TbsReaderView."). This view shows a file itself: preOpen(ext, ..) is true for pdf,
// images and plain text; openFile(bundle) shows the "filePath" file (a PDF page by page through
// PdfRenderer, an image, or the text); onStop() clears it.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class TbsReaderView extends FrameLayout {

    public interface ReaderCallback {
        void onCallBackAction(Integer actionType, Object args, Object result);
    }

    private static final Set<String> IMAGES = new HashSet<String>(Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp"));
    private static final Set<String> TEXTS = new HashSet<String>(Arrays.asList("txt", "log", "csv", "json", "xml"));
    private static final int MAX_TEXT = 1 << 20;
    private static final int MAX_PAGES = 50;

    /**
     * The callback is stored but never called in this stub, whereas the SDK's reader reports its
     * actions through it.
     */
    private final ReaderCallback callback;

    public TbsReaderView(Context context, ReaderCallback callback) {
        super(context);
        this.callback = callback;
    }

    /**
     * isLoadOnline is ignored here, whereas the SDK's reader can use it to fetch a reader plugin
     * online.
     */
    public boolean preOpen(String fileExt, boolean isLoadOnline) {
        String ext = fileExt == null ? "" : fileExt.toLowerCase(Locale.ROOT);
        return "pdf".equals(ext) || IMAGES.contains(ext) || TEXTS.contains(ext);
    }

    public void openFile(Bundle bundle) {
        removeAllViews();
        // Only "filePath" is read from the bundle, whereas the SDK's reader also expects a
        // "tempPath" folder for its working files.
        String path = bundle == null ? null : bundle.getString("filePath");
        File file = path == null ? null : new File(path);
        if (file == null || !file.isFile()) {
            message("文件不存在");
            return;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        try {
            if ("pdf".equals(ext)) {
                showPdf(file);
            } else if (IMAGES.contains(ext)) {
                ImageView image = new ImageView(getContext());
                image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                addView(image, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            } else if (TEXTS.contains(ext)) {
                showText(file);
            } else {
                message("不支持预览此格式");
            }
        } catch (IOException | RuntimeException e) {
            removeAllViews();
            message("无法打开文件");
        }
    }

    public void onStop() {
        removeAllViews();
    }

    private void showPdf(File file) throws IOException {
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(fd);
        LinearLayout pages = new LinearLayout(getContext());
        pages.setOrientation(LinearLayout.VERTICAL);
        try {
            int width = Math.max(getResources().getDisplayMetrics().widthPixels, 1);
            for (int i = 0; i < Math.min(renderer.getPageCount(), MAX_PAGES); i++) {
                PdfRenderer.Page page = renderer.openPage(i);
                int height = Math.max(1, Math.round(width * (float) page.getHeight() / Math.max(page.getWidth(), 1)));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.WHITE);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                page.close();
                ImageView view = new ImageView(getContext());
                view.setAdjustViewBounds(true);
                view.setImageBitmap(bitmap);
                pages.addView(view);
            }
        } finally {
            renderer.close();
            fd.close();
        }
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(pages);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void showText(File file) throws IOException {
        byte[] data = new byte[(int) Math.min(file.length(), MAX_TEXT)];
        InputStream in = new FileInputStream(file);
        try {
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
        } finally {
            in.close();
        }
        TextView text = new TextView(getContext());
        text.setText(new String(data, StandardCharsets.UTF_8));
        text.setTextIsSelectable(false);
        int pad = Math.round(12 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(text);
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void message(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(android.view.Gravity.CENTER);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
