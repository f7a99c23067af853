// Stand-in for dmcbig MediaPicker (com.dmcbig.mediapicker, not served): a screen built in code
// that lists the images and videos MediaStore knows of (or, if it gives none, those in the DCIM,
// Pictures and Movies folders), newest first. Tap to select; "确定" finishes with
// PickerConfig.RESULT_CODE and the chosen ArrayList<Media> under "select_result".
package com.dmcbig.mediapicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dmcbig.mediapicker.entity.Media;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class PickerActivity extends Activity {

    private static final int IMAGE = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
    private static final int VIDEO = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

    private final List<Media> items = new ArrayList<Media>();
    private final ArrayList<Media> selected = new ArrayList<Media>();
    private ArrayAdapter<String> adapter;
    private TextView sureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(buildView());
        items.addAll(load());
        refresh();
    }

    private View buildView() {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#1EA8FF"));
        TextView back = text("返回");
        TextView title = text("图片和视频");
        title.setGravity(Gravity.CENTER);
        sureView = text("确定");
        bar.addView(back);
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(sureView);
        page.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        page.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putParcelableArrayListExtra(PickerConfig.EXTRA_RESULT, selected);
                setResult(PickerConfig.RESULT_CODE, data);
                finish();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Media m = items.get(position);
                if (!selected.remove(m)) {
                    selected.add(m);
                }
                refresh();
            }
        });
        return page;
    }

    private List<Media> load() {
        List<Media> found = new ArrayList<Media>();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.MEDIA_TYPE};
        String where = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        Cursor c = null;
        try {
            c = getContentResolver().query(uri, projection, where,
                    new String[]{String.valueOf(IMAGE), String.valueOf(VIDEO)},
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && new File(path).isFile()) {
                    found.add(new Media(path, c.getString(1), c.getInt(2)));
                }
            }
        } catch (RuntimeException ignored) {
            // No usable MediaStore: fall back to the folders below.
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (found.isEmpty()) {
            List<File> files = new ArrayList<File>();
            for (String dir : new String[]{Environment.DIRECTORY_DCIM, Environment.DIRECTORY_PICTURES, Environment.DIRECTORY_MOVIES}) {
                collect(Environment.getExternalStoragePublicDirectory(dir), files, 0);
            }
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File f : files) {
                found.add(new Media(f.getAbsolutePath(), f.getName(), kind(f.getName())));
            }
        }
        return found;
    }

    private static void collect(File dir, List<File> out, int depth) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null || depth > 4) {
            return;
        }
        for (File f : children) {
            if (f.isDirectory()) {
                collect(f, out, depth + 1);
            } else if (kind(f.getName()) != 0) {
                out.add(f);
            }
        }
    }

    private static int kind(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif")
                || n.endsWith(".bmp") || n.endsWith(".webp")) {
            return IMAGE;
        }
        if (n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mkv") || n.endsWith(".avi")
                || n.endsWith(".mov") || n.endsWith(".webm")) {
            return VIDEO;
        }
        return 0;
    }

    private void refresh() {
        List<String> labels = new ArrayList<String>();
        for (Media m : items) {
            labels.add((selected.contains(m) ? "[✓] " : "[  ] ") + (m.mediaType == VIDEO ? "视频  " : "图片  ") + m.name);
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
        sureView.setText("确定(" + selected.size() + ")");
    }

    private TextView text(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        t.setTextColor(Color.WHITE);
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        return t;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
