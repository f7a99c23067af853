/*
 * Builds a general-purpose dialog from one inflated layout that holds a title, a subtitle, a
 * swappable content area and a two-button footer, and lets callers fill each part. Construction
 * inflates the layout and installs it as the window content once. Every later content call,
 * whether a plain view, a list or an HTML or spanned message, clears the content container and
 * puts the new view in it, so only the latest content shows. Title, subtitle and button setters
 * hide their part when given null or empty text. The divider between the buttons shows only while
 * both buttons are visible.
 */
package com.gallatia.nautilus.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gallatia.nautilus.R;

public class CommonDialog extends Dialog {

	protected View rootView;
	protected TextView titleView;
	protected TextView subtitleView;
	protected View headerDivider;
	protected FrameLayout contentContainer;
	protected View footer;
	protected View buttonDivider;
	protected TextView positiveButton;
	protected TextView negativeButton;
	public DialogInterface.OnClickListener clickListener;

	/**
	 * Field initializers run after Dialog's constructor returns and before initViews, so
	 * getContext() is already set here. This value is the default padding for setContent and for
	 * message text.
	 */
	private final int padding = (int) getContext().getResources().getDimension(
			R.dimen.px_to_dip_10);
	/**
	 * Fallback click action for the footer buttons when no listener is given; it only dismisses
	 * the dialog.
	 */
	protected DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public CommonDialog(Context context) {
		this(context, R.style.common_dialog);
	}

	public CommonDialog(Context context, int theme) {
		super(context, theme);
		initViews(context);
	}

	protected CommonDialog(Context context, boolean canceledOnTouchOutside,
			OnCancelListener cancelListener) {
		super(context, canceledOnTouchOutside, cancelListener);
		initViews(context);
	}

	/**
	 * Runs from the constructors, so every view field is bound before any setter can be called.
	 * Field initializers of a subclass have not run yet at this point.
	 */
	protected void initViews(Context context) {
		setCancelable(true);

		rootView = LayoutInflater.from(context).inflate(
				R.layout.a_dialog_common, null);
		titleView = (TextView) rootView.findViewById(R.id.dialog_header);
		subtitleView = (TextView) rootView.findViewById(R.id.dialog_sub_header);
		headerDivider = rootView.findViewById(R.id.header_divider);
		contentContainer = (FrameLayout) rootView
				.findViewById(R.id.content_container);
		buttonDivider = rootView.findViewById(R.id.button_divder);

		positiveButton = (TextView) rootView.findViewById(R.id.positive_bt);

		negativeButton = (TextView) rootView.findViewById(R.id.negative_bt);
		// The footer is the row that holds the two buttons.
		footer = (View) positiveButton.getParent();
		// Calls Dialog's own setContentView because this class overrides setContentView(View) to
		// put views into contentContainer, which lives inside rootView. Routing rootView through
		// the override would try to add it into itself.
		super.setContentView(rootView);
	}

	public TextView getTitleView() {
		return titleView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		// The width is in raw pixels: a 1080-pixel-wide display gives a 1020-pixel dialog.
		lp.width = d.getWidth() - 60;
		getWindow().setAttributes(lp);
	}

	/**
	 * 设置内容，附带默认内边距
	 * 
	 * @param view
	 */
	public void setContent(View view) {
		setContentWithPadding(view, padding);
	}

	/**
	 * 设置内容，并指定内边距
	 * 
	 * @param view
	 */
	public void setContentWithPadding(View view, int padding) {
		// Removing the old children makes each content setter replace the previous content rather
		// than stack on it.
		contentContainer.removeAllViews();
		// The padding goes on the container, so it frames whatever view is added; setListContent
		// and setMessage pass 0 here.
		contentContainer.setPadding(padding, padding, padding, padding);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		contentContainer.addView(view, layoutParams);
	}

	/**
	 * 设置内容，内边距为2
	 */
	@Override
	public void setContentView(View view) {
		// Keeps Dialog's standard entry point working, but routes the view into the content area
		// with a 2-pixel padding instead of replacing the whole layout.
		setContentWithPadding(view, 2);
	}

	/**
	 * 不要使用这个接口，该接口无效
	 */
	@Override
	public void setContentView(View view, android.view.ViewGroup.LayoutParams params) {
		// An Error is not caught by ordinary catch (Exception) blocks, so callers must use
		// setContent or setContentWithPadding instead.
		throw new Error("Dialog: User setContent (View view) instead!");
	}

	public void setListContent(BaseAdapter adapter,
			AdapterView.OnItemClickListener onItemClickListener) {
		ListView listView = new ListView(rootView.getContext());
		ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		listView.setLayoutParams(layoutParams);
		// A null divider drops the separator lines between rows.
		listView.setDivider(null);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(onItemClickListener);
		setContentWithPadding(listView, 0);
	}

	/**
	 * 设置HTML格式的消息内容（字符串资源）
	 * 
	 * @param messageRes
	 */
	public void setMessageRes(int messageRes) {
		// The resource string is parsed as HTML, so tags in it render as styling.
		setMessageHtml(getContext().getResources().getString(messageRes));
	}

	/**
	 * 设置消息内容
	 * 
	 * @param message
	 */
	public void setMessage(Spanned message) {
		// The ScrollView lets a long message scroll inside the dialog instead of growing past the
		// screen.
		ScrollView scrollView = new ScrollView(getContext());
		ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		scrollView.setLayoutParams(layoutParams);

		TextView textView = new TextView(getContext());
		ViewGroup.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(textLayoutParams);
		// The padding sits on the text inside the scroll view, so it scrolls with the text. The
		// container gets 0 below so the padding is not applied twice.
		textView.setPadding(padding, padding, padding, padding);
		// Adds 0 pixels and multiplies the line height by 1.3, so a 20-pixel line becomes 26
		// pixels.
		textView.setLineSpacing(0, 1.3f);
		textView.setText(message);
		textView.setTextColor(getContext().getResources().getColor(
				R.color.black));
		scrollView.addView(textView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentWithPadding(scrollView, 0);
	}

	/**
	 * 设置HTML格式的消息内容
	 * 
	 * @param message
	 */
	public void setMessageHtml(String message) {
		setMessage(Html.fromHtml(message));
	}

	public void setNegativeButtonRes(int negativeButtonRes,
			DialogInterface.OnClickListener onClickListener) {
		setNegativeButton(getContext().getString(negativeButtonRes),
				onClickListener);
	}

	public void setNegativeButton(String text,
			final DialogInterface.OnClickListener listener) {
		// Null or empty text hides this button and the divider. Otherwise the button is shown with
		// the new text and click action.
		if (!TextUtils.isEmpty(text)) {
			negativeButton.setText(text);
			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						// A given listener replaces the default dismissal, so it must call dismiss
						// itself if the dialog should close. Both buttons report which as 0, so a
						// shared listener cannot tell them apart by that argument.
						listener.onClick(CommonDialog.this, 0);
					} else {
						dismissListener.onClick(CommonDialog.this, 0);
					}
				}
			});
			negativeButton.setVisibility(View.VISIBLE);
			// The divider appears only if the positive button is visible at this moment, so the
			// final two-button look depends on the order of the setter calls.
			if (positiveButton.getVisibility() == View.VISIBLE) {
				buttonDivider.setVisibility(View.VISIBLE);
			}
		} else {
			negativeButton.setVisibility(View.GONE);
			buttonDivider.setVisibility(View.GONE);
		}
	}

	/**
	 * Hides or shows the whole button row, which is the parent of both buttons.
	 */
	public void setFooterVisible(boolean visible) {
		if (visible) {
			footer.setVisibility(View.VISIBLE);
		} else {
			footer.setVisibility(View.GONE);
		}
	}

	public void setPositiveButtonRes(int positiveButtonRes,
			DialogInterface.OnClickListener onClickListener) {
		setPositiveButton(getContext().getString(positiveButtonRes),
				onClickListener);
	}

	public void setPositiveButton(String text,
			final DialogInterface.OnClickListener listener) {
		// Mirrors setNegativeButton: empty text hides this button and the shared divider, which
		// comes back only once both buttons are visible.
		if (!TextUtils.isEmpty(text)) {
			positiveButton.setText(text);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(CommonDialog.this, 0);
					} else {
						dismissListener.onClick(CommonDialog.this, 0);
					}
				}
			});
			positiveButton.setVisibility(View.VISIBLE);
			if (negativeButton.getVisibility() == View.VISIBLE) {
				buttonDivider.setVisibility(View.VISIBLE);
			}
		} else {
			positiveButton.setVisibility(View.GONE);
			buttonDivider.setVisibility(View.GONE);
		}
	}

	public void setSubtitleRes(int titleId) {
		setSubtitle(getContext().getResources().getString(titleId));
	}

	public void setSubtitle(CharSequence subTitle) {
		// A null or zero-length subtitle hides the view so it takes no space.
		if (subTitle != null && subTitle.length() > 0) {
			this.subtitleView.setText(subTitle);
			this.subtitleView.setVisibility(View.VISIBLE);
		} else {
			this.subtitleView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(int titleId) {
		// Resolves the resource and goes through setTitle(CharSequence), so the custom header
		// changes instead of the window title.
		setTitle(getContext().getResources().getString(titleId));
	}

	@Override
	public void setTitle(CharSequence title) {
		// The header divider follows the title, so an untitled dialog shows no line under the
		// missing header.
		if (title != null && title.length() > 0) {
			this.titleView.setText(title);
			this.titleView.setVisibility(View.VISIBLE);
			this.headerDivider.setVisibility(View.VISIBLE);
		} else {
			this.titleView.setVisibility(View.GONE);
			this.headerDivider.setVisibility(View.GONE);
		}
	}
}
