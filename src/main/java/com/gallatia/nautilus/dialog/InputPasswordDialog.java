/*
 * Asks for a password in one text field and passes any non-empty entry to a PasswordListener
 * without closing the dialog. It follows InputCodeDialog's structure, but it warns about empty
 * input with a toast and leaves a wider margin. Only the no-argument constructor is public, and it
 * applies the common dialog style.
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
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.util.DeviceInfoUtil;

public class InputPasswordDialog extends CommonDialog implements View.OnClickListener {

	private  EditText inputField;


	private PasswordListener listener ;



	public void setListener(PasswordListener listener) {
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	private InputPasswordDialog(Context context, final int theme){
		super(context, theme);
		View view  = getLayoutInflater().inflate(R.layout.input_password_code, null);
		inputField = (EditText) view.findViewById(R.id.editText);
		view.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(DeviceInfoUtil.isFastClick()){
					return;
				}
				if(TextUtils.isEmpty(inputField.getText().toString())){
					// The prompt is shown and the dialog stays open, so the user can type and
					// submit again.
					SysApplication.showLongToastText("请输入密码");
					return;
				}

				// Nothing dismisses the dialog here; the listener closes it once it has handled
				// the password.
				if(listener != null){
					listener.onPasswordSubmitted(inputField.getText().toString());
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

	private InputPasswordDialog(Context context, boolean cancelOnTouchOutside, OnCancelListener cancelListener) {
		super(context, cancelOnTouchOutside, cancelListener);
	}

	public InputPasswordDialog(Context context) {
		this(context, R.style.common_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.CENTER);
		Display d = getWindow().getWindowManager().getDefaultDisplay();  //获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// For a 1080-pixel display this gives a 920-pixel dialog.
		lp.width = d.getWidth()- 160;
		getWindow().setAttributes(lp);

		// Replaces the constructor's setting on first creation, so only Back or an explicit
		// dismiss closes the dialog.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}


	/**
	 * Required by View.OnClickListener; the submit button has its own listener, so this does
	 * nothing.
	 */
	@Override
	public void onClick(View view) {

	}

	public interface PasswordListener {

		void onPasswordSubmitted(String password);

	}

}
