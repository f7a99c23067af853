/*
 * Asks the user for a code in a single text field and hands any non-empty entry to a CodeListener.
 * The dialog does not close itself on submit, so the listener decides when to dismiss it. It is
 * centred and 120 pixels narrower than the display.
 */
package com.gallatia.nautilus.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.DeviceInfoUtil;

public class InputCodeDialog extends CommonDialog implements View.OnClickListener {

	private  EditText inputField;

	private  int pendingValue;

	private CodeListener listener ;



	public void setListener(CodeListener listener) {
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	private InputCodeDialog(Context context, final int theme){
		super(context, theme);
		View view  = getLayoutInflater().inflate(R.layout.input_message_code, null);
		inputField = (EditText) view.findViewById(R.id.editText);
		// Taps flagged by DeviceInfoUtil.isFastClick and empty input are both ignored silently,
		// with no message to the user.
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(DeviceInfoUtil.isFastClick()){
					return;
				}
				if(TextUtils.isEmpty(inputField.getText().toString())){
					return;
				}

				if(listener != null){
					listener.onCodeSubmitted(inputField.getText().toString());
				}
			}
		});

		setContentWithPadding(view,0);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}


	@Override
	public void setOnDismissListener(@Nullable OnDismissListener listener) {
		super.setOnDismissListener(listener);
		// The keyboard is hidden when this listener is registered, not when the dialog later
		// closes.
		DeviceInfoUtil.hideSoftKeyboard(inputField);
	}

	private InputCodeDialog(Context context, boolean cancelOnTouchOutside, OnCancelListener cancelListener) {
		super(context, cancelOnTouchOutside, cancelListener);
	}

	/**
	 * The only public constructor; it applies the common dialog style through the private themed
	 * constructor, which builds the views.
	 */
	public InputCodeDialog(Context context) {
		this(context, R.style.common_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.CENTER);
		Display d = getWindow().getWindowManager().getDefaultDisplay();  //获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For a 1080-pixel display this gives a 960-pixel dialog.
		lp.width = d.getWidth()- 120;
		getWindow().setAttributes(lp);

		// Overrides the true set in the constructor once the dialog is first created, so outside
		// taps stop closing it while Back still does.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}


	/**
	 * Required by View.OnClickListener, but the submit button uses its own anonymous listener, so
	 * this does nothing.
	 */
	@Override
	public void onClick(View view) {

	}

	public interface CodeListener {

		void onCodeSubmitted(String input);

	}

}
