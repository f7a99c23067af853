/*
 * Receives WeChat payment results. It dismisses the shared waiting dialog, and for a successful
 * payment it sends a package-scoped "paySuccess" broadcast carrying the request's extData. The
 * activity closes after every response.
 */
package com.gallatia.nautilus.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.gallatia.nautilus.view.WaitingDialogManager;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";


    private IWXAPI wxApi;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
    	wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		// The dialog is dismissed for every response, including failed payments and responses that
		// are not payments.
		WaitingDialogManager.dismissDialog();

		if (resp instanceof PayResp) {
			PayResp payResp = (PayResp) resp;
			if (payResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
				// Zero is the success code; non-zero results send no broadcast and only close the
				// screen.
				if(payResp.errCode==0){
					// extData carries back the value attached to the payment request, so receivers
					// can match the payment.
					String extData = payResp.extData;
					Intent intent = new Intent("paySuccess");
					intent.setPackage(getPackageName());
					intent.putExtra("extData", extData);
					sendBroadcast(intent);
					finish();
				}
			}
		}

		finish();
	}
}
