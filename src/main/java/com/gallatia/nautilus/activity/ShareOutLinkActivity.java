/*
 * Lets the user pick a recipient and hands that person's user id back to the caller as the
 * "userId" extra with RESULT_OK. With the filter box empty, the list shows recent contacts fetched
 * from the server; typing switches it to phone contacts read after READ_CONTACTS is granted,
 * matched by name or number. A recent contact is returned at once; a phone contact is first
 * checked with the server, and an unregistered one can be registered after confirmation, with
 * either success ending the activity. One adapter holds UserInfo items or ContactInfo items
 * depending on whether the filter box is empty, and the confirm button reads its items as
 * whichever type that state implies.
 */
package com.gallatia.nautilus.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.adapter.ContactBeanAdapter;
import com.gallatia.nautilus.dialog.MessageDialog;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.UserInfo;
import com.gallatia.nautilus.util.ContactInfo;
import com.gallatia.nautilus.util.ContactReader;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.SimpleTextWatcher;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class ShareOutLinkActivity extends AppCompatActivity {

    private SuperRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Stays null until READ_CONTACTS is granted; filterContacts then finds no matches and shows an
     * empty list.
     */
    private List<ContactInfo> contacts;

    /** The recent contacts from loadRegisteredUsers, shown again when the filter is cleared. */
    private List<UserInfo> registeredUsers = new ArrayList<>();

    private TextView titleView;
    private EditText filterView;

    /**
     * A single adapter for both lists; setItems swaps its contents between UserInfo and
     * ContactInfo entries.
     */
    private ContactBeanAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        setupTitleBar("选择");

        initViews();

        // Runs after initViews because its callback fills the adapter that initViews creates.
        loadRegisteredUsers();
    }


    private void initViews() {

        titleView = (TextView) findViewById(R.id.title);

        filterView = (EditText) findViewById(R.id.filterKey);

        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerView);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        recyclerView.addItemDecoration(new DivItemDecoration(2, true));
        // The load-more progress view spans the full width.
        recyclerView.getMoreProgressView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

        adapter = new ContactBeanAdapter(this);
        recyclerView.setAdapter(adapter);

        //读取通讯录

        new RxPermissions(this).request(Manifest.permission.READ_CONTACTS).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean aBoolean) throws Exception {

                // Contacts are read only on a grant; a denial leaves contacts null.
                if (aBoolean) {

                    contacts = ContactReader.getContacts(ShareOutLinkActivity.this);
                }
            }
        });


        filterView.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty box puts the recent contacts from registeredUsers back; any text
                // searches phone contacts instead.
                if (TextUtils.isEmpty(s)) {
                    titleView.setText("最近联系人");
                    adapter.setItems(registeredUsers);
                } else {
                    titleView.setText("手机联系人");
                    filterContacts(s.toString());
                }

            }
        });

    }


    /**
     * Fetches the recent contacts. A "code" of the string "0" means success: "data" is parsed as a
     * UserInfo list, kept in registeredUsers so that clearing the filter can show it again, and
     * put into the adapter. Any other code shows the server's "message" and leaves the list as it
     * was.
     */
    private void loadRegisteredUsers() {
        NautilusApi.getFavoriteContacts(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {

                String response = new String(responseBody);

                JSONObject json = JSONObject.parseObject(response);

                if ("0".equals(json.getString("code"))) {

                    List<UserInfo> result = JSONArray.parseArray(json.getString("data"), UserInfo.class);
                    registeredUsers = result;

                    adapter.setItems(result);

                    adapter.notifyDataSetChanged();

                } else {
                    SysApplication.showLongToastText(json.getString("message"));
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }


    /**
     * Builds a fresh match list on each keystroke. Names match without regard to case, and phone
     * numbers by a plain substring test: "an" matches the name "Anna", and "138" matches any
     * number that contains those digits.
     */
    private void filterContacts(String part) {

        List<ContactInfo> matches = new ArrayList<>();

        if (contacts != null) {

            for (ContactInfo c : contacts) {
                if (c.getName().toLowerCase().contains(part.toLowerCase()) || c.getPhone().contains(part)) {
                    matches.add(c);
                }
            }
        }

        adapter.setItems(matches);

        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first selected entry among the adapter's current items, or null; it is called
     * only while the filter is non-empty, when those items are ContactInfo.
     */
    private ContactInfo getSelectedContact() {

        List<ContactInfo> items = adapter.getItems();

        for (ContactInfo c : items) {
            if (c.isSelected()) {
                return c;
            }
        }

        return null;
    }


    private void setupTitleBar(String title) {
        TextView titleView = (TextView) findViewById(R.id.mTvTitle);
        TextView backView = (TextView) findViewById(R.id.mTvBack);
        TextView rightView = (TextView) findViewById(R.id.mTvRight);
        if (titleView != null) {
            titleView.setText(title);
        }

        if (backView != null) {
            backView.setVisibility(View.VISIBLE);
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        if (rightView != null) {
            rightView.setText("确定");
            rightView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The filter text decides which item type the adapter holds, and so which
                    // confirm path runs.
                    if(TextUtils.isEmpty(filterView.getText())){

                        //没有输入筛选内容，选择的是最近联系人

                        List<UserInfo> users = adapter.getItems();

                        UserInfo user = null;

                        // The first checked user wins; with none checked, the user is told to
                        // choose a contact.
                        for(UserInfo u : users){
                            if(u.isChecked()) {
                                user = u;
                                break;
                            }
                        }

                        if (user == null) {
                            SysApplication.showLongToastText("请选择联系人");
                            return;
                        }

                        // UserInfo keeps the id as a string; a non-numeric id makes parseInt throw
                        // NumberFormatException.
                        Integer targetUserId = Integer.parseInt(user.getId());

                        Intent intent = new Intent();
                        intent.putExtra("userId", targetUserId);

                        setResult(RESULT_OK, intent);
                        finish();
                    }else{

                        ContactInfo contact = getSelectedContact();

                        if (contact != null) {

                            inviteContact(contact);

                        } else {

                            SysApplication.showLongToastText("请选择联系人");

                        }
                    }

                }
            });
        }
    }


    /**
     * Registers the phone contact by number and name, then returns the id found in the reply's
     * data under "userId", in the same way as inviteContact's success path.
     */
    private void registerContact(ContactInfo contact) {

        NautilusApi.register(contact.getPhone(), contact.getName(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    // A malformed body or missing data throws inside the try; the trace is printed
                    // and the screen stays open with no message.
                    ApiResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiResponse.class);

                    if (apiResponse.isSuccess()) {

                        // userId may arrive as a number or a string; String.valueOf followed by
                        // parseInt accepts either form, for example 42 or "42".
                        Integer targetUserId = Integer.parseInt(String.valueOf(apiResponse.getData().get("userId")));

                        Intent intent = new Intent();
                        intent.putExtra("userId", targetUserId);

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {

                        SysApplication.showLongToastText(apiResponse.getMessage());

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });

    }


    /**
     * Checks the contact's number with the server. Success means the number already belongs to a
     * user, whose id is returned at once; any other answer opens a confirmation, and
     * registerContact runs only if the user accepts.
     */
    private void inviteContact(ContactInfo contact) {

        NautilusApi.checkPhone(contact.getPhone(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {

                    ApiResponse apiResponse = JSONObject.parseObject(new String(responseBody), ApiResponse.class);

                    if (apiResponse.isSuccess()) {

                        Integer targetUserId = Integer.parseInt(String.valueOf(apiResponse.getData().get("userId")));

                        Intent intent = new Intent();
                        intent.putExtra("userId", targetUserId);

                        setResult(RESULT_OK, intent);
                        finish();
                    } else {

                        MessageDialog dialog = new MessageDialog(ShareOutLinkActivity.this);

                        dialog.configure("温馨提示", contact.getName() + "没有注册，发送后系统将通过短信通知下载APP后查看", "确定", new MessageDialog.MessageListener() {
                            @Override
                            public void onSubmit() {
                                // The dialog closes right away while the registration request is
                                // still running; its reply decides whether the activity finishes.
                                registerContact(contact);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });

    }

}
