/*
 * Bottom action sheet that lists company names through CompanyNameAdapter and reports the tapped
 * row's position to an ItemListener. Touching outside does not close it, and its close view is
 * hidden. setItems supplies the rows and wires the row click.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ogh.library.base.BaseDialog;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.adapter.CompanyNameAdapter;

import java.util.List;

public class CompanySelectDialog extends BaseDialog implements View.OnClickListener {
    private Context context;
    private ListView listView;
    private ItemListener listener;
    private CompanyNameAdapter adapter;

    public interface ItemListener {
        void onSelected(int position);
    }

    public void setItemListener(ItemListener listener) {
        this.listener = listener;
    }

    @Override
    protected void initView(Context context) {
        // setItems dereferences listView, so it may only be called once this method has assigned
        // it.
        listView = findViewById(R.id.mListView);
        findViewById(R.id.colse).setVisibility(View.GONE);

        setCanceledOnTouchOutside(false);
    }

    public CompanySelectDialog(@NonNull Context context) {
        super(context, R.style.ActionSheetDialogStyle, Gravity.BOTTOM, true, true);
        this.context = context;
    }

    /**
     * Each call builds a new adapter and replaces the old one, and the position passed on is the
     * index into items. Selecting a row does not dismiss the dialog, so the listener has to do
     * that if needed.
     */
    public void setItems(List<String> items) {
        adapter = new CompanyNameAdapter(getContext(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (listener != null) {
                    listener.onSelected(position);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_cancle) {
            dismiss();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_show_company;
    }
}
