/*
 * Lets the user pick one of eight preset amounts or type a custom one, then starts the online
 * recharge screen with that amount as a string. jiner holds the current choice, and its initial
 * "0" means nothing has been chosen. A preset click sets jiner at once. Choosing "other" reveals
 * the input row, and the typed text is read into jiner only when next is clicked. The next button
 * is enabled per choice, and for custom input it tracks the text. A "paySuccess" broadcast closes
 * the screen.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.DeviceInfoUtil;

public class ChongZhiActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Nine mutually exclusive options; each selection click calls clearSelection first, so exactly
     * one stays checked afterwards.
     */
    private CheckedTextView money1, money2, money3, money4, money5, money6, money7, money8, other;
    /**
     * Row holding the custom amount input, shown only while "other" is chosen; INVISIBLE keeps its
     * space in the layout when hidden.
     */
    private View jinerView;
    private EditText editText;
    private Button next;
    /**
     * "0" marks that no amount is chosen, and the next button's handler refuses to continue while
     * it holds that value.
     */
    private String jiner = "0";

    /**
     * Any broadcast matching the "paySuccess" filter closes this screen; registration is undone in
     * onDestroy.
     */
    private BroadcastReceiver payReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chongzhi);

        IntentFilter filter = new IntentFilter("paySuccess");
        registerReceiver(payReceiver, filter);

        initViews();

    }

    private void initViews() {
        initTitleBar("在线充值");
        money1 = (CheckedTextView) findViewById(R.id.money1);
        money2 = (CheckedTextView) findViewById(R.id.money2);
        money3 = (CheckedTextView) findViewById(R.id.money3);
        money4 = (CheckedTextView) findViewById(R.id.money4);
        money5 = (CheckedTextView) findViewById(R.id.money5);
        money6 = (CheckedTextView) findViewById(R.id.money6);
        money7 = (CheckedTextView) findViewById(R.id.money7);
        money8 = (CheckedTextView) findViewById(R.id.money8);
        other = (CheckedTextView) findViewById(R.id.other);
        jinerView = findViewById(R.id.jinerView);
        editText = (EditText) findViewById(R.id.editText);
        next = (Button) findViewById(R.id.next);

        money1.setOnClickListener(this);
        money2.setOnClickListener(this);
        money3.setOnClickListener(this);
        money4.setOnClickListener(this);
        money5.setOnClickListener(this);
        money6.setOnClickListener(this);
        money7.setOnClickListener(this);
        money8.setOnClickListener(this);
        other.setOnClickListener(this);
        next.setOnClickListener(this);
        // Keeps next disabled while the custom text is empty or starts with "0". Example: "0" and
        // "050" disable it, "50" enables it.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(editText.getText()) || editText.getText().toString().startsWith("0")) {
                    next.setEnabled(false);
                } else {
                    next.setEnabled(true);
                }
            }
        });
    }

    @Override
    public void onClick(View v){
        // Runs on every click, including "other", whose branch reopens the keyboard right after.
        DeviceInfoUtil.hideSoftKeyboard(editText);
        switch(v.getId()){
            // Each preset branch unchecks everything, checks itself, enables next, hides the
            // custom row and stores its amount. money1 to money8 map to 100, 200, 500, 1000, 2000,
            // 10, 20 and 50.
            case R.id.money1:
                this.clearSelection();
                money1.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "100";
                break;
            case R.id.money2:
                this.clearSelection();
                money2.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "200";
                break;
            case R.id.money3:
                this.clearSelection();
                money3.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "500";
                break;
            case R.id.money4:
                this.clearSelection();
                money4.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "1000";
                break;
            case R.id.money5:
                this.clearSelection();
                money5.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "2000";
                break;
            case R.id.money6:
                this.clearSelection();
                money6.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "10";
                break;
            case R.id.money7:
                this.clearSelection();
                money7.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "20";
                break;
            case R.id.money8:
                this.clearSelection();
                money8.setChecked(true);
                next.setEnabled(true);
                jinerView.setVisibility(View.INVISIBLE);
                jiner = "50";
                break;
            // jiner is left as it was here. The enabled check is repeated because the text watcher
            // fires only on edits, and switching back to existing text must set the button's state
            // too.
            case R.id.other:
                this.clearSelection();
                other.setChecked(true);
                jinerView.setVisibility(View.VISIBLE);

                editText.setCursorVisible(true);
                editText.requestFocus();
                DeviceInfoUtil.showSoftKeyboard(editText);

                if (TextUtils.isEmpty(editText.getText()) || editText.getText().toString().startsWith("0")) {
                    next.setEnabled(false);
                } else {
                    next.setEnabled(true);
                }
                break;
            case R.id.next:
                // When "other" is checked, the typed text replaces jiner, e.g. "300". The
                // enabled-state rules keep empty or leading-zero text from reaching this point.
                if( other.isChecked()){
                    jiner = editText.getText().toString();
                }
                // Catches next being pressed while jiner still holds its initial "0".
                if("0".equals(jiner)){
                    SysApplication.showLongToastText("请选择充值金额！");
                }else{
                    ActivityLauncher.startOnlineRechargeActivity(this,jiner);
                }
                break;
        }
    }

    /**
     * Unchecks all nine options; used before each new selection.
     */
    public void clearSelection(){
        money1.setChecked(false);
        money2.setChecked(false);
        money3.setChecked(false);
        money4.setChecked(false);
        money5.setChecked(false);
        money6.setChecked(false);
        money7.setChecked(false);
        money8.setChecked(false);
        other.setChecked(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration in onCreate.
        unregisterReceiver(payReceiver);
    }

    /**
     * Sets the title and makes the back view finish the screen; each view is skipped if the layout
     * lacks it.
     */
    private void initTitleBar(String title){
        TextView mTvTitle= findViewById(R.id.mTvTitle);

        TextView mTvBack= findViewById(R.id.mTvBack);

        if(mTvTitle != null){
            mTvTitle.setText(title);
        }
        if(mTvBack != null){
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }

}
