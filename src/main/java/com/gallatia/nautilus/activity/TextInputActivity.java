/*
 * Lets the caller edit one piece of text and get it back. onCreate reads title, maxLength, an
 * optional type and an initial value from the launching intent, then sets up the EditText. It
 * makes the title bar's right-hand button return the current text. The caller must start this
 * screen for a result and read extra "value" when the code is RESULT_OK, because the back arrow
 * finishes without setting a result.
 */
package com.gallatia.nautilus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatia.nautilus.BaseActivity;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;

/**
 * 文本输入页面：在标题 title 下编辑 value，maxLength 大于 0 时限制长度，type（可选）为输入类型。
 * 点“完成”以 RESULT_OK 返回，编辑后的文本放在 extra "value" 中。
 */
public class TextInputActivity extends BaseActivity {

    /**
     * Shared between onCreate and the submit listener, which reads the text at click time rather
     * than at creation.
     */
    private EditText inputView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        SysApplication.getInstance().addActivity(this);

        Intent intent = getIntent();
        setTitleBar(intent.getStringExtra("title"));

        inputView = (EditText) findViewById(R.id.editText);
        // A missing extra yields 0, so by default no length filter is set; e.g. maxLength 20 caps
        // both typed and pasted input at 20 characters. setFilters replaces the whole filter
        // array, so filters declared in the layout are dropped.
        int maxLength = intent.getIntExtra("maxLength", 0);
        if (maxLength > 0) {
            inputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // hasExtra is checked first so the layout's own input type survives when no type is
        // passed; otherwise getIntExtra's default 0 would be applied.
        if (intent.hasExtra("type")) {
            inputView.setInputType(intent.getIntExtra("type", 0));
        }
        String value = intent.getStringExtra("value");
        if (value != null) {
            inputView.setText(value);
            // Puts the cursor after the last character so that typing appends to the prefilled
            // text.
            inputView.setSelection(inputView.getText().length());
        }

        TextView submitView = (TextView) findViewById(R.id.mTvRight);
        submitView.setText("完成");
        submitView.setVisibility(View.VISIBLE);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh intent carries only the edited text; the caller's other extras are not
                // sent back.
                Intent result = new Intent();
                result.putExtra("value", inputView.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    /**
     * The back arrow finishes without calling setResult, so the caller gets RESULT_CANCELED and no
     * data.
     */
    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);

        mTvTitle.setText(title);
        mTvBack.setVisibility(View.VISIBLE);
        mTvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
