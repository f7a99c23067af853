/*
 * Collects a line of text through a layout with its own title, a submit button and a close button,
 * and asks for the soft keyboard shortly after construction. Submit hides the keyboard, ignores
 * empty input and otherwise passes the text to a TextListener without closing the dialog. Close
 * hides the keyboard and dismisses. setInputText pre-fills the field with the cursor at the end,
 * and setTitleText writes to the layout's own title.
 */
package com.gallatia.nautilus.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Selection;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.ActivityUtil;
import com.gallatia.nautilus.util.DeviceInfoUtil;

public class InputTextDialog extends CommonDialog implements View.OnClickListener {

	private EditText inputField;
	private Context context;
	private TextView titleTextView;
	private TextListener listener;

	public void setListener(TextListener listener) {
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	private InputTextDialog(Context c, final int theme) {
		super(c, theme);
		this.context = c;
		View view = getLayoutInflater().inflate(R.layout.input_txt, null);
		inputField = (EditText) view.findViewById(R.id.editText);
		titleTextView = (TextView) view.findViewById(R.id.title);
		view.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The keyboard is hidden before the empty check, so it closes even when
						// the tap is ignored.
						DeviceInfoUtil.hideSoftKeyboard(inputField);
						if (TextUtils.isEmpty(inputField.getText().toString())) {
							return;
						}

						if (listener != null) {
							listener.onTextSubmitted(inputField.getText()
									.toString());
						}
					}
				});
		view.findViewById(R.id.colse).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DeviceInfoUtil.hideSoftKeyboard(inputField);
						dismiss();
					}
				});

		setContentWithPadding(view, 0);
		setCanceledOnTouchOutside(true);
		setCancelable(true);
		// Requests the keyboard 100 ms after construction rather than at once. The Handler posts
		// to the looper of the thread that built the dialog.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				DeviceInfoUtil.showSoftKeyboard(inputField);
			}
		}, 100);
	}

	@Override
	public void setOnDismissListener(@Nullable OnDismissListener listener) {

		super.setOnDismissListener(listener);

	}

	@Override
	public void setOnShowListener(@Nullable OnShowListener listener) {
		super.setOnShowListener(listener);
	}

	private InputTextDialog(Context context, boolean cancelOnTouchOutside,
			OnCancelListener cancelListener) {
		super(context, cancelOnTouchOutside, cancelListener);
	}

	public InputTextDialog(Context context) {
		this(context, R.style.common_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setGravity(Gravity.CENTER);
		Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Subtracts 70 dp, converted to pixels by ActivityUtil, so the margin follows screen
		// density instead of being a fixed pixel count.
		lp.width = d.getWidth() - ActivityUtil.dpToPx(context, 70);
		getWindow().setAttributes(lp);

		// Takes over from the constructor's setting on first creation, so outside taps no longer
		// close the dialog.
		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	public void setInputText(String content) {
		inputField.setText(content);
		inputField.requestFocus();
		// Places the cursor after the last character; for "notes" the selection goes to index 5.
		Selection.setSelection(inputField.getText(), inputField.getText()
				.toString().length());

		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks for the keyboard; one already up stays open.
		imm.showSoftInput(inputField,
				InputMethodManager.SHOW_IMPLICIT);
	}

	public void setTitleText(String text) {
		// Writes to the title view inside this dialog's layout, not to CommonDialog's header.
		titleTextView.setText(text);

	}

	@Override
	public void onClick(View view) {

	}

	public interface TextListener {

		void onTextSubmitted(String text);

	}

}
