/*
 * Shows a document folder tree fetched from the server and sends a move or copy request for one
 * item to the folder the user picks. loadTree should run first: it stores the operation type and
 * the source and parent ids that the submit button sends, sets the heading and fills the adapter.
 * The adapter reports taps through a Handler, which keeps selectedId and passes it back so the
 * adapter can mark that folder. A response with code 0 closes the dialog and calls the
 * TreeCallback. Any other code shows the server's message.
 */
package com.gallatia.nautilus.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.adapter.DocTreeAdapter;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.WaitingDialogManager;

public class DocTreeDialog extends CommonDialog {

	private RecyclerView recyclerView;
	private DocTreeAdapter treeAdapter;
	/**
	 * -1 means no folder has been picked; submit refuses to send while it holds this value.
	 */
	private int selectedId = -1;
	private Integer sourceId, parentId, operationType;
	private Context context;
	private TreeCallback resultListener;
	private TextView headerView;

	public void setResultListener(TreeCallback resultListener) {
		this.resultListener = resultListener;
	}

	public DocTreeDialog(Context c) {
		super(c);
		context = c;
		View view = getLayoutInflater().inflate(R.layout.doc_tree_view, null);
		recyclerView = (RecyclerView) view.findViewById(R.id.mRecyclerView);
		// This is the heading in this dialog's own layout, not CommonDialog's title view, so
		// setTitle does not change it.
		headerView = (TextView) view.findViewById(R.id.dialog_header);
		recyclerView.setLayoutManager(new LinearLayoutManager(context));
		// The Handler is bound to the looper of the thread that builds the dialog. msg.arg1
		// carries the tapped folder id, which is stored and handed back to the adapter. selectedId
		// is already -1 when passed below, since field initializers run before this constructor
		// body.
		treeAdapter = new DocTreeAdapter(context, new Handler() {
			public void handleMessage(Message msg) {

				selectedId = msg.arg1;
				treeAdapter.setSelectedId(selectedId);
			}
		}, selectedId);
		recyclerView.setAdapter(treeAdapter);
		view.findViewById(R.id.submit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (DeviceInfoUtil.isFastClick()) {
							return;
						}
						if (selectedId == -1) {
							SysApplication.showLongToastText("请选择一个目录");
							return;
						}
						// The waiting dialog is dismissed in both onSuccess and onFailure.
						WaitingDialogManager.show(context, "");
						NautilusApi.moveOrCopyFile(sourceId, selectedId,
								operationType, parentId,
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(int statusCode,
											Header[] headers,
											byte[] responseBody) {
										try {
											WaitingDialogManager.dismissDialog();
											JSONObject json = JSONObject
													.parseObject(new String(
															responseBody));
											// A missing code unboxes null and throws, which lands
											// in the catch with no message shown. A non-zero code
											// shows the server's message and leaves the dialog
											// open for another try.
											if (json.getInteger("code") == 0) {
												dismiss();
												// resultListener is called without a null check, so
												// set it before the user can submit.
												resultListener.onComplete();
											} else {

												SysApplication
														.showLongToastText(json
																.getString("message"));
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
									
									@Override
									public void onFailure(int statusCode,
											Header[] headers, byte[] responseBody,
											Throwable error) {
										WaitingDialogManager.dismissDialog();
										SysApplication.showLongToastText("网络请求异常");
									}
								});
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
		// These values hold only until the first show; onCreate then turns off
		// cancel-on-touch-outside.
		setCanceledOnTouchOutside(true);
		setCancelable(true);
	}

	public DocTreeDialog(Context context, int theme) {
		super(context, theme);
	}

	protected DocTreeDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setGravity(Gravity.CENTER);
		Display d = getWindow().getWindowManager().getDefaultDisplay(); // 获取屏幕宽高
		android.view.WindowManager.LayoutParams lp = getWindow()
				.getAttributes();
		// The width is in raw pixels: a 1080-pixel display gives a 960-pixel dialog.
		lp.width = d.getWidth() - 120;

		getWindow().setAttributes(lp);

		setCanceledOnTouchOutside(false);
		setCancelable(true);
	}

	public interface TreeCallback {
		public void onComplete();
	}

	/**
	 * 加载数据
	 */
	public void loadTree(int operationType, int sourceId, int parentId, int type) {
		this.operationType = operationType ;
		this.sourceId = sourceId;
		this.parentId = parentId;
		// Operation type 0 selects the move heading and any other value selects the copy heading.
		// The value itself is sent unchanged with the submit request.
		if (operationType == 0) {
			headerView.setText("移动到");
		} else {
			headerView.setText("复制到");
		}
		NautilusApi.docTree(type, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					SysApplication.getInstance().dismissWaitingDialog();
					// The data object is the tree root. It is wrapped in a one-element array
					// because setItems takes an array of top-level nodes.
					JSONObject json = JSONObject.parseObject(new String(responseBody))
							.getJSONObject("data");
					JSONArray datas = new JSONArray();
					datas.add(json);
					treeAdapter.setItems(datas);
				} catch (Exception e) {
					// Parse errors are only printed, and the tree keeps whatever items it had
					// before.
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				SysApplication.getInstance().dismissWaitingDialog();
				SysApplication.showLongToastText("网络请求异常");
			}
		});
	}
}
