// Stand-in for com.ogh.library (a private library, not served): TakePhotoDialog, a bottom sheet
// built in code offering "拍照" (camera) and "从相册选择" (gallery). The activity or fragment that
// opened it passes its onActivityResult on to onActivityResult(..), which turns the photo into a
// JPEG file in the app's cache (square-cropped with setCrop(true), scaled down with
// setCompress(true)) and hands it to the OnPhotoResultListener.
package com.ogh.library.photos;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TakePhotoDialog extends Dialog {

    public static final int REQUEST_CAMERA = 0x6f01;
    public static final int REQUEST_GALLERY = 0x6f02;

    private static final int CROP_SIZE = 480;
    private static final int MAX_SIDE = 1280;

    private final Activity activity;
    private final Fragment fragment;
    private boolean crop;
    private boolean compress;
    private File cameraFile;
    private int fileCount;

    public TakePhotoDialog(Activity activity) {
        this(activity, activity, null);
    }

    public TakePhotoDialog(Fragment fragment) {
        this(fragment.getActivity(), fragment.getActivity(), fragment);
    }

    private TakePhotoDialog(Context context, Activity activity, Fragment fragment) {
        super(context);
        this.activity = activity;
        this.fragment = fragment;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(buildView());
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** true: the photo is cut to a centred square (e.g. for an avatar). */
    public void setCrop(boolean crop) {
        this.crop = crop;
    }

    /** true: the photo is scaled down so that its longer side is at most 1280 px. */
    public void setCompress(boolean compress) {
        this.compress = compress;
    }

    private View buildView() {
        LinearLayout sheet = new LinearLayout(getContext());
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        TextView camera = option("拍照");
        TextView gallery = option("从相册选择");
        TextView cancel = option("取消");
        sheet.addView(camera);
        sheet.addView(gallery);
        sheet.addView(cancel);
        camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                openCamera();
            }
        });
        gallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                pick.setType("image/*");
                start(pick, REQUEST_GALLERY);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return sheet;
    }

    private TextView option(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.parseColor("#333333"));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, getContext().getResources().getDisplayMetrics());
        view.setPadding(pad, pad, pad, pad);
        view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    private void openCamera() {
        cameraFile = newPhotoFile();
        Uri output;
        try {
            output = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", cameraFile);
        } catch (IllegalArgumentException e) {
            // No FileProvider path covers the cache folder.
            output = Uri.fromFile(cameraFile);
        }
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.putExtra(MediaStore.EXTRA_OUTPUT, output);
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(capture, REQUEST_CAMERA);
    }

    private void start(Intent intent, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private File newPhotoFile() {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        dir = new File(dir, "photos");
        dir.mkdirs();
        return new File(dir, "photo_" + System.currentTimeMillis() + "_" + (++fileCount) + ".jpg");
    }

    /**
     * Handles the camera's or the gallery's result; other request codes and cancelled picks are
     * ignored. The listener gets the finished JPEG file and its path.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data, OnPhotoResultListener listener) {
        if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) || resultCode != Activity.RESULT_OK) {
            return;
        }
        try {
            File source;
            if (requestCode == REQUEST_CAMERA) {
                source = cameraFile;
            } else {
                if (data == null || data.getData() == null) {
                    return;
                }
                source = newPhotoFile();
                copy(activity.getContentResolver().openInputStream(data.getData()), source);
            }
            if (source == null || !source.isFile()) {
                return;
            }
            File result = (crop || compress) ? process(source) : source;
            if (listener != null) {
                listener.onPhotoResult(result, result.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File process(File source) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        decode(source, bounds);
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int wanted = crop ? CROP_SIZE : MAX_SIDE;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        while (longest / (opts.inSampleSize * 2) >= wanted) {
            opts.inSampleSize *= 2;
        }
        Bitmap bitmap = decode(source, opts);
        if (bitmap == null) {
            return source;
        }
        if (crop) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
            bitmap = side > CROP_SIZE ? Bitmap.createScaledBitmap(square, CROP_SIZE, CROP_SIZE, true) : square;
        } else if (compress) {
            int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (side > MAX_SIDE) {
                float k = MAX_SIDE / (float) side;
                bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * k), Math.round(bitmap.getHeight() * k), true);
            }
        }
        File out = newPhotoFile();
        OutputStream os = new FileOutputStream(out);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress ? 80 : 95, os);
        } finally {
            os.close();
        }
        return out;
    }

    /**
     * BitmapFactory.decodeFile through a plain stream: decodeFile's own descriptor handling fails
     * under Robolectric's native graphics (java.io is not opened to it).
     */
    private static Bitmap decode(File file, BitmapFactory.Options opts) throws IOException {
        InputStream in = new java.io.FileInputStream(file);
        try {
            return BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }
    }

    private static void copy(InputStream in, File to) throws IOException {
        if (in == null) {
            throw new IOException("no data");
        }
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
