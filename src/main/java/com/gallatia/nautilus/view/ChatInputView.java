/*
 * Chat input bar that inflates its own layout and forwards user actions to an OperationDelegate.
 * The layout holds a text field, a send button, a more button, and an options panel with photo and
 * outbound-link entries. The soft keyboard and the options panel are kept from showing at the same
 * time. A KeyboardHeightObserver reports keyboard changes, onKeyboardShown hides the panel, and
 * the optionsPending flag lets a panel request wait until the keyboard has closed. The
 * keyboardShown flag mirrors those callbacks and decides whether a toggle hides the keyboard or
 * shows the panel.
 */
package com.gallatia.nautilus.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.view.keyboard.KeyboardHeightObserver;

/**
 * 自定义输入框
 */
public class ChatInputView extends LinearLayout implements View.OnClickListener, KeyboardHeightObserver.KeyboardHeightListener {
    private KeyboardHeightObserver keyboardHelper;
    private boolean keyboardShown = false;

    /**
     * Set when the more button asks for the panel; onKeyboardHidden then shows the panel, and
     * showOptions clears the flag.
     */
    private boolean optionsPending;
    private Animation moreButtonHideAnim;
    private Animation moreButtonShowAnim;
    private Animation sendButtonHideAnim;
    private Animation sendButtonShowAnim;
    private EditText editText;
    private ImageView moreButton;
    private Button sendButton;
    private View optionsLayout;
    private OperationDelegate delegate;

    private int savedState;


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ChatInputView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private ChatInputView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public ChatInputView(Context context) {
        this(context, null);
    }


    /**
     * Sends only a key-down DEL flagged as a soft-keyboard event, which makes the EditText delete
     * as the keyboard's backspace key does.
     */
    public static void sendBackspace(EditText editText) {
        editText.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
    }

    /**
     * Called from the two-argument constructor, which the one-argument constructor chains to. The
     * context must be an Activity, or the cast for the keyboard observer throws
     * ClassCastException.
     */
    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.view_chat_input, this);
        this.moreButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.chat_show_more_button);
        this.moreButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.chat_show_more_button);
        this.sendButtonShowAnim = AnimationUtils.loadAnimation(context, R.anim.chat_show_send_button);
        this.sendButtonHideAnim = AnimationUtils.loadAnimation(context, R.anim.chat_dismiss_send_button);

        this.editText = (EditText) findViewById(R.id.et_text);
        editText.addTextChangedListener(textWatcher);

        this.sendButton = (Button) findViewById(R.id.btn_send);
        this.sendButton.setOnClickListener(this);

        this.moreButton = (ImageView) findViewById(R.id.iv_more);
        this.moreButton.setOnClickListener(this);

        this.optionsLayout = findViewById(R.id.ly_opt);
        this.findViewById(R.id.photo).setOnClickListener(this);
        this.findViewById(R.id.outLink).setOnClickListener(this);

        this.keyboardHelper = new KeyboardHeightObserver(((Activity) getContext()).getWindow().getDecorView());
        this.keyboardHelper.addKeyboardListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_send: {
                if (delegate != null) {
                    // The text is read before clearInput empties it; with no delegate set, the
                    // input is left as it is.
                    delegate.onSendClick(editText.getText().toString());
                    //清空输入并隐藏软键盘
                    clearInput();
                    hideKeyboard();
                }
                break;
            }
            case R.id.iv_more: {
                //先判断输入框是否已经显示了其它选择
                if (optionsLayout.getVisibility() == View.GONE) {
                    this.optionsPending = true;
                    toggleOptions();
                } else {
                    // Panel visible: with no keyboard, showing the keyboard leads onKeyboardShown
                    // to hide the panel; with the keyboard up, the panel is simply hidden.
                    toggleKeyboard();
                }
                break;
            }
            case R.id.photo: {
                if (delegate != null) {
                    delegate.onPhotoClick();
                }
                hideOptions();
                break;
            }
            case R.id.outLink: {
                if (delegate != null) {
                    delegate.onOutLinkClick();
                }
                hideOptions();
                break;
            }
        }
    }

    /**
     * Makes the send button clickable on any text change; this class never turns it back off.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            sendButton.setClickable(true);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    };

    private void toggleKeyboard() {
        if (!keyboardShown) {
            showKeyboard();
        } else {
            hideOptions();
        }
    }

    private void showOptions() {
        optionsPending = false;
        optionsLayout.setVisibility(VISIBLE);
    }

    /**
     * Does nothing when the panel is already gone or invisible.
     */
    private void hideOptions() {
        if (optionsLayout.getVisibility() == VISIBLE) {
            optionsLayout.setVisibility(GONE);
        }
    }

    private void toggleOptions() {
        if (keyboardShown) {
            hideKeyboard();
        } else {
            showOptions();
        }
    }

    private void hideKeyboard() {
        DeviceInfoUtil.hideSoftKeyboard(editText);
    }

    /**
     * Requests focus first so the soft keyboard attaches to this field.
     */
    public void showKeyboard() {
        editText.requestFocus();
        DeviceInfoUtil.showSoftKeyboard(editText);
    }

    public void dismissInput() {
        hideOptions();
        DeviceInfoUtil.hideSoftKeyboard(editText);
    }

    public EditText getEditText() {
        return editText;
    }

    public Button getBtnSend() {
        return sendButton;
    }

    /**
     * Hiding the panel here keeps it from overlapping the keyboard, including when the keyboard
     * was opened from the more button.
     */
    @Override
    public void onKeyboardShown(int height) {
        final int statusBarHeight = DeviceInfoUtil.getStatusBarHeight();
        final int state = savedState;

        hideOptions();

        keyboardShown = true;
        final OperationDelegate delegate = this.delegate;
    }

    @Override
    public void onKeyboardHidden() {
        keyboardShown = false;

        //键盘关闭时，如果其它弹出框Pending状态则显示其它弹出框
        if (this.optionsPending) {
            showOptions();
        }
    }


    public void setOperationDelegate(OperationDelegate operationDelegate) {
        this.delegate = operationDelegate;
    }

    public interface OperationDelegate {
        void onPhotoClick();

        void onOutLinkClick();

        void onSendClick(String msgContent);
    }

    /**
     * Clears the hint as well as the text, so a hint set through setTextHint has to be set again.
     */
    public void clearInput() {
        if (editText != null) {
            editText.setText("");
            editText.setHint("");
        }
    }

    public void setText(String text) {
        if (editText != null) {
            editText.setText(text);
        }
    }

    public String getText() {
        // Returns an empty string rather than null when the field is missing or empty.
        return (editText == null || TextUtils.isEmpty(editText.getText())) ? "" : editText.getText().toString();
    }

    public void setTextHint(String hint) {
        if (editText != null) {
            editText.setHint(hint);
        }
    }

    /**
     * Adds the watcher alongside the internal one that enables the send button; earlier watchers
     * are not removed.
     */
    public void setTextChangedListener(TextWatcher textWatcher) {
        if (editText != null) {
            editText.addTextChangedListener(textWatcher);
        }
    }
}
