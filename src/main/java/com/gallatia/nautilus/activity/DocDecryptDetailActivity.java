/*
 * Shows one decryption request and lets its assigned approver pass or refuse it. onCreate reads
 * the request id from the intent and starts two requests. loadRecord fetches the record, keeps it
 * in the record field and binds the detail views, while loadFiles adds one row per attached file.
 * onClick and submitAudit both read the record field and need it to be loaded. After a successful
 * decision the screen updates the local database copy, closes itself and broadcasts
 * "docDecryptRefresh".
 */
package com.gallatia.nautilus.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.dialog.InputCodeDialog;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.DecryptRecord;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ApiClient;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DatabaseHelper;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;

import java.util.HashMap;
import java.util.List;

public class DocDecryptDetailActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView statusView, applicantNameView, reasonView, reencryptionTimeView, createTimeView, resultView;
    private LinearLayout filesLayout;
    /**
     * Set only by a successful loadRecord and null until then; bindDetail, onClick and submitAudit
     * all read it.
     */
    private DecryptRecord record;
    /**
     * Request id from the "id" extra, 0 when the extra is absent; both loads send it.
     */
    private Integer id;
    /**
     * Status values sent with a decision and stored on the record; bindDetail shows a null or 0
     * status as pending.
     */
    public static final int STATUS_PASS = 1;
    public static final int STATUS_REFUSE = 2;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_decrydetail);
        SysApplication.getInstance().addActivity(this);
        id=getIntent().getIntExtra("id",0);
        initViews();

        // The two requests are independent and may complete in either order. Only loadRecord fills
        // the detail fields; loadFiles only appends file rows.
        loadRecord ();
        loadFiles();

    }

    private void initViews() {
        setTitleBar("解密审批");
        createTimeView = findViewById(R.id.createTime);
        applicantNameView = findViewById(R.id.applicantName);
        reasonView = findViewById(R.id.reason);
        resultView = findViewById(R.id.result);
        statusView = findViewById(R.id.status);
        reencryptionTimeView = findViewById(R.id.reencryptiontime);
        filesLayout=findViewById(R.id.files);

        findViewById(R.id.btn_refuse).setOnClickListener(this);
        findViewById(R.id.btn_pass).setOnClickListener(this);
    }

    /**
     * Fills the detail views from record and picks which rows and buttons show according to
     * status. A pending record (null or 0) hides the result row. A passed record (1) shows the
     * re-encryption time row, and any other non-zero status shows the result row. Both buttons are
     * hidden for every decided record.
     */
    private void bindDetail() {
        createTimeView.setText(record.getCreateTime());
        applicantNameView.setText(record.getApplicantName());
        reasonView.setText(record.getReason());
        if (record.getStatus()==null||record.getStatus()==0) {
            statusView.setText("待审批");
            statusView.setBackgroundResource(R.drawable.bg_decrydetail_red);

            findViewById(R.id.resultView).setVisibility(View.GONE);
            // only the assigned approver may pass or refuse
            if ((record.getApprover().intValue()!= Integer.parseInt (SysApplication.getUserInfo().getId()))) {
                // Reached when the ids differ, for example approver 7 and user id "12"; the user
                // id is held as a string and is parsed before the comparison.
                findViewById(R.id.btn_refuse).setVisibility(View.GONE);
                findViewById(R.id.btn_pass).setVisibility(View.GONE);
            }
        } else {
            // Any non-zero status other than STATUS_PASS gets the refused label, not only
            // STATUS_REFUSE.
            statusView.setText(record.getStatus().intValue()==STATUS_PASS ? "已通过" : "已拒绝");
            statusView.setBackgroundResource(R.drawable.bg_decrydetail_blue);
            reencryptionTimeView.setText(record.getReencryptiontime());
            if (record.getStatus().intValue()==STATUS_PASS) {
                findViewById(R.id.reencryptiontimeView).setVisibility(View.VISIBLE);
            }else {
                findViewById(R.id.resultView).setVisibility(View.VISIBLE);
            }
            resultView.setText(record.getResult());
            findViewById(R.id.btn_refuse).setVisibility(View.GONE);
            findViewById(R.id.btn_pass).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Both need the loaded record, so a tap before it arrives or after loading failed does
        // nothing.
        if (record == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_refuse:
                // Refusing needs text from the dialog, and that text becomes the result sent with
                // STATUS_REFUSE; passing sends an empty result at once.
                InputCodeDialog inputDialog = new InputCodeDialog(this);
                inputDialog.setListener(new InputCodeDialog.CodeListener() {
                    @Override
                    public void onCodeSubmitted(String code) {
                        submitAudit(STATUS_REFUSE,code);
                    }
                });
                inputDialog.show();
                break;
            case R.id.btn_pass:
                submitAudit(STATUS_PASS,"");
                break;
        }
    }

    private void setTitleBar(String title) {
        TextView mTvTitle = (TextView) findViewById(R.id.mTvTitle);

        TextView mTvBack = (TextView) findViewById(R.id.mTvBack);

        if (mTvTitle != null) {
            mTvTitle.setText(title);
        }

        if (mTvBack != null) {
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
     * Sends the decision for record with the result text and the re-encryption time currently
     * shown. On a success response it copies the decision into record, writes record to the local
     * database, closes the screen and broadcasts "docDecryptRefresh" so listening screens can
     * reload. An unsuccessful response shows the server message and leaves the screen open.
     */
    private void submitAudit(final Integer status, String result){
        NautilusApi.decryptAppr(record.getId(), result,status,reencryptionTimeView.getText ().toString(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                SysApplication.getInstance().dismissWaitingDialog();
                try {
                    ApiResponse apiResponse = JSONObject.parseObject(new String(response), ApiResponse.class);
                    if (apiResponse.isSuccess()) {
                        // An empty time is stored as "0", and any other text is stored unchanged.
                        record.setReencryptiontime ("".equals (reencryptionTimeView.getText ().toString())?"0":reencryptionTimeView.getText ().toString());

                        record.setStatus(status);
                        DatabaseHelper.getDb().update(record);
                        finish();
                        Intent intent=new Intent ("docDecryptRefresh");
                        sendBroadcast (intent);

                    } else {
                        SysApplication.showLongToastText(apiResponse.getMessage());
                    }
                } catch (Exception e) {
                    // A body that cannot be parsed ends here with a generic network error toast
                    // instead of closing the screen.
                    SysApplication.showLongToastText("网络请求异常");
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    public void clearState() {

    }

    /**
     * Requests the attached files for id and hands the list to showFiles. An error response shows
     * its message, while a transport failure or an unparsable body adds no rows and shows nothing.
     */
    private void loadFiles() {

        NautilusApi.getDecryptFilesInfo(id, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                SysApplication.getInstance().dismissWaitingDialog();
                try {
                    ApiListResponse apiResponse = JSONObject.parseObject(new String(response), ApiListResponse.class);
                    if (apiResponse.isSuccess()) {
                        showFiles(apiResponse.getData());
                    } else {
                        SysApplication.showLongToastText(apiResponse.getMessage());
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Requests the record for id, and only on success sets record and binds the views. After any
     * failure record stays null, so both buttons do nothing.
     */
    private void loadRecord () {

        NautilusApi.getDocDecryptDetail(id, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                SysApplication.getInstance().dismissWaitingDialog();
                try {
                    ApiResponse apiResponse = JSONObject.parseObject(new String(response), ApiResponse.class);

                    if (apiResponse.isSuccess()) {
                        // The server returns a map, which BeanConverter turns into a
                        // DecryptRecord before binding.
                        record = BeanConverter.toBean (apiResponse.getData(), DecryptRecord.class);
                        bindDetail();

                    } else {
                        SysApplication.showLongToastText(apiResponse.getMessage());
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

            }
        });
    }

    /**
     * Appends one inflated row per file map, using "fileName" for the label and the icon and "key"
     * for the link.
     */
    private void showFiles(final List<HashMap<String, Object>> files) {
        for(int i=0;i<files.size();i++){
            View convertView = LayoutInflater.from(this).inflate(R.layout.list_decrypt_file, null);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            name.setText(String.valueOf(files.get(i).get("fileName")));
            icon.setImageResource(FileTypeUtil.getFileIconResId(String.valueOf(files.get(i).get("fileName"))));
            // Copied into a final local so each click listener opens its own file rather than
            // reading the loop variable.
            final int position=i;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The key is formatted into ApiClient.docViewUrlPattern and opened in a web
                    // view; a map without "key" yields the text "null".
                    ActivityLauncher.startWebViewActivity(DocDecryptDetailActivity.this,String.format(ApiClient.docViewUrlPattern,String.valueOf(files.get(position).get("key"))));
                }
            });
            filesLayout.addView(convertView);
        }
        // An empty list gets a single placeholder row instead of file rows.
        if(files.size()==0){
            View convertView = LayoutInflater.from(this).inflate(R.layout.nofiles, null);
            filesLayout.addView (convertView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }




}
