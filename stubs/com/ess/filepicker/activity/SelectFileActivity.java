// Stand-in for the ess FilePicker (com.ess.filepicker, not served): the picking screen, built in
// code. In browse mode it lists the folders and the files of the wanted types in one folder (tap
// a folder to enter it, ".." to go up); in scan mode it lists every such file found under the
// storage root. Tapping a file selects it (with a maximum of 1 it returns at once); "确定" returns
// the selection as an ArrayList<EssFile> under "extra_result_selection" with RESULT_OK.
package com.ess.filepicker.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ess.filepicker.model.EssFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class SelectFileActivity extends Activity {

    public static final String EXTRA_SCAN = "ess_scan";
    public static final String EXTRA_MAX_COUNT = "ess_max_count";
    public static final String EXTRA_FILE_TYPES = "ess_file_types";
    public static final String EXTRA_TARGET_PATH = "ess_target_path";
    public static final String EXTRA_TITLE = "ess_title";
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";

    private static final int MAX_SCAN_DEPTH = 8;

    private int maxCount;
    private Set<String> types;
    private File root;
    private File current;
    private final List<File> rows = new ArrayList<File>();
    private final Set<File> selected = new LinkedHashSet<File>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private TextView emptyView;
    private TextView sureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        maxCount = Math.max(1, in.getIntExtra(EXTRA_MAX_COUNT, 1));
        types = new LinkedHashSet<String>();
        String[] wanted = in.getStringArrayExtra(EXTRA_FILE_TYPES);
        if (wanted != null) {
            for (String t : wanted) {
                types.add(t.toLowerCase(Locale.ROOT));
            }
        }
        File storage = Environment.getExternalStorageDirectory();
        String target = in.getStringExtra(EXTRA_TARGET_PATH);
        File start = TextUtils.isEmpty(target) ? storage : new File(target);
        if (!start.isDirectory()) {
            start = storage;
        }
        root = start.getAbsolutePath().startsWith(storage.getAbsolutePath()) ? storage : start;
        String title = in.getStringExtra(EXTRA_TITLE);
        setContentView(buildView(TextUtils.isEmpty(title) ? "选择文件" : title));
        if (in.getBooleanExtra(EXTRA_SCAN, false)) {
            scan(storage);
        } else {
            browse(start);
        }
    }

    private View buildView(String title) {
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Color.parseColor("#1EA8FF"));
        TextView back = text("返回", 16, Color.WHITE);
        TextView titleView = text(title, 17, Color.WHITE);
        titleView.setGravity(Gravity.CENTER);
        sureView = text("确定", 16, Color.WHITE);
        bar.addView(back);
        bar.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(sureView);
        page.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));

        pathView = text("", 12, Color.GRAY);
        page.addView(pathView);
        emptyView = text("没有文件", 14, Color.GRAY);
        emptyView.setVisibility(View.GONE);
        page.addView(emptyView);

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
                deliver();
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onRow(rows.get(position));
            }
        });
        return page;
    }

    private void onRow(File file) {
        if (file.isDirectory()) {
            browse(file);
            return;
        }
        if (selected.remove(file)) {
            refresh();
            return;
        }
        if (maxCount == 1) {
            selected.clear();
            selected.add(file);
            deliver();
            return;
        }
        if (selected.size() < maxCount) {
            selected.add(file);
        }
        refresh();
    }

    private void deliver() {
        ArrayList<EssFile> result = new ArrayList<EssFile>();
        for (File f : selected) {
            result.add(new EssFile(f));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(EXTRA_RESULT_SELECTION, result);
        setResult(RESULT_OK, data);
        finish();
    }

    private void browse(File dir) {
        current = dir;
        rows.clear();
        File parent = dir.getParentFile();
        if (parent != null && !dir.equals(root) && dir.getAbsolutePath().startsWith(root.getAbsolutePath())) {
            rows.add(parent);
        }
        File[] children = dir.listFiles();
        List<File> dirs = new ArrayList<File>();
        List<File> files = new ArrayList<File>();
        if (children != null) {
            for (File f : children) {
                if (f.getName().startsWith(".")) {
                    continue;
                }
                if (f.isDirectory()) {
                    dirs.add(f);
                } else if (wanted(f)) {
                    files.add(f);
                }
            }
        }
        Comparator<File> byName = new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return a.getName().compareToIgnoreCase(b.getName());
            }
        };
        Collections.sort(dirs, byName);
        Collections.sort(files, byName);
        rows.addAll(dirs);
        rows.addAll(files);
        pathView.setText(dir.getAbsolutePath());
        refresh();
    }

    private void scan(final File storage) {
        current = null;
        pathView.setText("扫描中...");
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<File> found = new ArrayList<File>();
                walk(storage, 0, found);
                Collections.sort(found, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        return Long.compare(b.lastModified(), a.lastModified());
                    }
                });
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        rows.clear();
                        rows.addAll(found);
                        pathView.setText(storage.getAbsolutePath());
                        refresh();
                    }
                });
            }
        }, "ess-scan").start();
    }

    private void walk(File dir, int depth, List<File> found) {
        File[] children = dir.listFiles();
        if (children == null || depth > MAX_SCAN_DEPTH) {
            return;
        }
        for (File f : children) {
            if (f.getName().startsWith(".")) {
                continue;
            }
            if (f.isDirectory()) {
                walk(f, depth + 1, found);
            } else if (wanted(f)) {
                found.add(f);
            }
        }
    }

    private boolean wanted(File f) {
        if (types.isEmpty()) {
            return true;
        }
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && types.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private void refresh() {
        List<String> labels = new ArrayList<String>();
        for (File f : rows) {
            if (current != null && f.equals(current.getParentFile()) && labels.isEmpty()) {
                labels.add("..");
            } else if (f.isDirectory()) {
                labels.add(f.getName() + "/");
            } else {
                labels.add((selected.contains(f) ? "[✓] " : "[  ] ") + f.getName());
            }
        }
        adapter.clear();
        adapter.addAll(labels);
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        sureView.setText(maxCount > 1 ? "确定(" + selected.size() + "/" + maxCount + ")" : "确定");
    }

    private TextView text(String s, int sp, int color) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        t.setTextColor(color);
        t.setPadding(dp(12), dp(8), dp(12), dp(8));
        return t;
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
