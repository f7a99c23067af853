/*
 * Shows a title, a message and a submit button from its own layout, all set together through
 * configure. Submit calls the MessageListener and leaves closing to it, while the close and cancel
 * views both just dismiss the dialog. On first creation the window is centred, narrowed by 60 dp,
 * and stops closing on outside taps.
 */
package com.gallatia.nautilus.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.util.ActivityUtil;

public class MessageDialog extends CommonDialog implements View.OnClickListener {

	private Context context;
	private TextView titleTextView;
	private TextView messageView;
	private TextView submitButton;

	private MessageListener listener;

	@SuppressLint("InflateParams")
	private MessageDialog(Context c, final int theme) {
		super(c, theme);
		this.context = c;
		View view = getLayoutInflater().inflate(R.layout.dialog_message, null);
		titleTextView = (TextView) view.findViewById(R.id.title);
		messageView = (TextView) view.findViewById(R.id.message);
		// Kept as a field so configure can relabel it; the click handler below is attached to the
		// same view.
		submitButton = (TextView) view.findViewById(R.id.submit);

		view.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Submit does nothing until configure has supplied a listener, and it
						// never dismisses on its own.
						if (listener != null) {
							listener.onSubmit();
						}
					}
				});
		view.findViewById(R.id.colse).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dismiss();
					}
				});

		view.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						dismiss();
					}
				});

		setContentWithPadding(view, 0);
		// Holds only until onCreate runs on first show, which turns off cancel-on-touch-outside.
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	@Override
	public void setOnDismissListener(@Nullable OnDismissListener listener) {

		super.setOnDismissListener(listener);

	}

	@Override
	public void setOnShowListener(@Nullable OnShowListener listener) {
		super.setOnShowListener(listener);
	}

	public MessageDialog(Context context) {
		this(context, R.style.common_dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setGravity(Gravity.CENTER);
		Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		// 60 dp is converted to pixels by ActivityUtil, so the margin scales with screen density.
		lp.width = d.getWidth() - ActivityUtil.dpToPx(context, 60);
		getWindow().setAttributes(lp);

		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	/**
	 * Each call overwrites all three texts and the listener, so a later call fully replaces an
	 * earlier configuration.
	 */
	public void configure(String title, String message, String submitText,
			MessageListener listener) {
		titleTextView.setText(title);
		messageView.setText(message);
		submitButton.setText(submitText);
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {

	}

	public interface MessageListener {

		void onSubmit();

	}

}
