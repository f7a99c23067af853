/*
 * Receives callback intents from the WeChat SDK and finishes the WeChat login or account-binding
 * flow against the app's backend. Both onCreate and onNewIntent pass their intent to one IWXAPI,
 * which calls onResp. For a successful auth response, the state string picks between a login
 * request and a bind request. Each parsed result is stored through SysApplication, and a
 * package-scoped broadcast tells the app's own receivers what happened. Other successful
 * responses, and all error codes, show a toast and close the activity.
 */
package com.gallatia.nautilus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obratec.share.library.util.ShareConfig;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.socket.SocketClient;
import com.gallatia.nautilus.dialog.CompanySelectDialog;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private String state;
	private IWXAPI wxApi;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The third argument, false, turns off the SDK's signature check.
		wxApi = WXAPIFactory.createWXAPI(this, ShareConfig.WECHAT_APP_ID, false);
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Replacing the stored intent keeps getIntent() in step with the intent being handled.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Holds a string resource id for the toast; the login callback declares its own local of
		// the same name.
		int result = 0;

		switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				if (baseResp instanceof SendAuth.Resp) {
					SendAuth.Resp sendResp = (SendAuth.Resp) baseResp;
					String code = sendResp.code;
					// The state echoes the value sent with the auth request and tells login apart
					// from account binding.
					state = sendResp.state;

					if ("wechat_sdk_login".equals(state)) {
						NautilusApi.wxLogin(code,new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									// The waiting dialog is dismissed before parsing, so it also
									// closes if parsing throws.
									SysApplication.getInstance().dismissWaitingDialog();
									ApiListResponse result = JSONObject.parseObject(new String(responseBody), ApiListResponse.class);

									if(result.isSuccess()){
										// All returned accounts are saved before one is chosen;
										// each entry is read as a map below.
										final List users = result.getData();
										SysApplication.saveUsers(users);

										// Exactly one account logs in at once; any other count,
										// including zero, goes to the company picker.
										if(users.size()==1){
											UserInfo userInfo = BeanConverter.toBean(users.get(0), UserInfo.class);
											SysApplication.saveUserInfo(userInfo);
											SocketClient.getInstance().fetchServerAndConnect();

											ActivityLauncher.startMainActivity(WXEntryActivity.this);
											// setPackage limits the broadcast to receivers inside
											// this app.
											Intent intent = new Intent("loginSucess");
											intent.setPackage(getPackageName());
											sendBroadcast(intent);
											finish();
										} else {
											// Names are added in the same order as the users list,
											// so the index the dialog returns maps straight back
											// to users.get(index).
											final List<String> companys = new ArrayList<String>();
											for(int i = 0 ; i < users.size(); i++){
												HashMap user = (HashMap) users.get(i);
												// String.valueOf turns a missing companyName into
												// the text "null" instead of throwing.
												companys.add(String.valueOf(user.get("companyName")));
											}
											final CompanySelectDialog dialog = new CompanySelectDialog(WXEntryActivity.this);
											dialog.setItems(companys);
											dialog.setItemListener(new CompanySelectDialog.ItemListener() {
												@Override
												public void onSelected(int index) {
													UserInfo userInfo = BeanConverter.toBean(users.get(index), UserInfo.class);
													// Only the exact string "true" allows login; any
													// other value shows the server's message and closes
													// the screen.
													if("true".equals(userInfo.getLoginFlag())){
														dialog.dismiss();
														SysApplication.saveUserInfo(userInfo);
														SocketClient.getInstance().fetchServerAndConnect();

														ActivityLauncher.startMainActivity(WXEntryActivity.this);
														Intent intent = new Intent("loginSucess");
														intent.setPackage(getPackageName());
														sendBroadcast(intent);
														finish();
													} else {
														SysApplication.showLongToastText(userInfo.getMessage());
														finish();
													}
												}
											});
											dialog.show();
										}
									} else {
										finish();
										SysApplication.showLongToastText(result.getMessage());
									}
								} catch (Exception e) {
									e.printStackTrace();
									finish();
								}
							}
							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								finish();
							}
						});

					} else if ("wechat_sdk_bind".equals(state)) {
						NautilusApi.wxBind(code,new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
								try {
									SysApplication.getInstance().dismissWaitingDialog();
									// A bind returns a single object, which replaces the stored
									// user info.
									ApiResponse result = JSONObject.parseObject(new String(responseBody), ApiResponse.class);

									if(result.isSuccess()){
										SysApplication.saveUserInfo(BeanConverter.toBean(result.getData(), UserInfo.class));
										Intent intent = new Intent("bindSucess");
										intent.setPackage(getPackageName());
										sendBroadcast(intent);
										finish();
									} else {
										finish();
										SysApplication.showLongToastText(result.getMessage());
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
								finish();
							}
						});
					}
				} else {
					// Reached by successful responses that are not auth responses.
					result = R.string.errcode_success;
					Toast.makeText(this, result, Toast.LENGTH_LONG).show();
					finish();
				}
				break;
			// Each error code maps to its own toast text before the activity closes.
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result = R.string.errcode_cancel;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				result = R.string.errcode_deny;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
			default:
				result = R.string.errcode_unknown;
				Toast.makeText(this, result, Toast.LENGTH_LONG).show();
				finish();
				break;
		}
	}
}
