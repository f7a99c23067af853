/*
 * Shows the account balance and opens the recharge, contact and account-detail screens. The
 * balance is fetched again in every onResume, so coming back from another screen shows the current
 * value.
 */
package com.gallatia.nautilus.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.NautilusApi;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;

public class AccountActivty extends AppCompatActivity implements View.OnClickListener {

    /**
     * Bound in onCreate and written only by a successful loadBalance response.
     */
    private TextView balanceView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        initTitleBar("我的账户");
        findViewById(R.id.chongzhi).setOnClickListener(this);
        findViewById(R.id.contactus).setOnClickListener(this);
        findViewById(R.id.balance).setOnClickListener(this);
        balanceView = (TextView)findViewById(R.id.balanceTv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on each return to the foreground, not just the first start, so the shown balance
        // follows any change made on other screens.
        loadBalance();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chongzhi:
                ActivityLauncher.startRechargeActivity(this);
                break;

            case R.id.contactus:
                ActivityLauncher.startWebViewActivity(this, "http://www.vendor.example/contractus.htm");
                break;
            case R.id.balance:
                ActivityLauncher.startAccountDetailActivity(this);
                break;


        }
    }



    private void initTitleBar(String title){
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);//标题文字
        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);//返回按键

        if (mTvTitle != null)
            mTvTitle.setText(title);
        if (mTvBack != null){
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    finish();

                }
            });
        }
    }


    /**
     * Reads data.balance from an ApiResponse, turns it into text with String.valueOf, and parses
     * that with Float.parseFloat. A missing key gives the text "null", which throws
     * NumberFormatException; the catch only prints it and the view keeps its old value. A response
     * that is not a success shows the server message instead.
     */
    private void loadBalance() {
        NautilusApi.getAccountBalance(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    SysApplication.getInstance().dismissWaitingDialog();
                    String respStr = new String(responseBody);
                    ApiResponse apiResponse = JSONObject.parseObject(respStr, ApiResponse.class);
                    if(apiResponse.isSuccess()) {
                        // The "#.#" pattern keeps at most one decimal and drops a trailing zero,
                        // so 12.34 shows as "12.3" and 5.0 shows as "5".
                        DecimalFormat df = new DecimalFormat("#.#");
                        Float balance = Float.parseFloat(String.valueOf(apiResponse.getData().get("balance")));
                        String balanceStr = df.format(balance);
                        balanceView.setText(balanceStr);
                    } else {
                        SysApplication.showLongToastText(apiResponse.getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }
}
