/*
 * Shows one chat, chosen by the "chatId" intent extra, and lets the user send text, photos and
 * document links to it. loadMessages is the single refresh path: it runs on create, after each
 * successful text or image send, and whenever a "sendOutLinkMessageSuccess" broadcast arrives. It
 * replaces the whole message list and then scrolls to the newest item. The input view's delegate
 * routes the three send actions. Photos go through TakePhotoDialog, whose result returns via
 * onActivityResult and is uploaded there. Touching outside the input view collapses its panel.
 */
package com.gallatia.nautilus.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.ogh.library.photos.TakePhotoDialog;
import com.ogh.library.photos.OnPhotoResultListener;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.adapter.MessageAdapter;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.ContactInfo;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.view.ChatInputView;

import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.List;

public class ChatActivity extends AppCompatActivity {

    private List<ContactInfo> messages;
    private ChatInputView inputView;
    private MessageAdapter adapter;
    private LinearLayoutManager layoutManager;
    private SuperRecyclerView recyclerView;
    /**
     * Both are read from intent extras in onCreate, and chatId is passed to every request this
     * screen makes.
     */
    private String title,chatId;
    /**
     * Created only after storage permission is granted; until then onActivityResult skips photo
     * handling entirely.
     */
    private TakePhotoDialog photoDialog;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it reloads messages only
     * while the activity is created.
     */
    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("sendOutLinkMessageSuccess")) {
                loadMessages();
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        title=getIntent().getStringExtra("title");
        chatId=getIntent().getStringExtra("chatId");
        initTitleBar(title);
        initViews();
        loadMessages();
        // Registered after initViews, so the adapter that loadMessages fills already exists when
        // the first broadcast can arrive.
        IntentFilter filter = new IntentFilter("sendOutLinkMessageSuccess");
        registerReceiver(sendReceiver, filter);
    }

    private void initViews(){
        inputView=findViewById(R.id.inputView);//inputView用于输入聊天的内容
        recyclerView=findViewById(R.id.recyclerView);
        layoutManager=new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        // Anchors items to the bottom, so a short conversation sits just above the input view
        // instead of at the top of the list.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2,true));
        // Stretches the list's load-more progress view to the full width.
        recyclerView.getMoreProgressView().getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
        adapter=new MessageAdapter(this);
        recyclerView.setAdapter(adapter);
      // The input view reports three actions here: send typed text, pick a photo, or pick a
      // document link.
      inputView.setOperationDelegate(new ChatInputView.OperationDelegate() {
          @Override
          public void onSendClick(String content) {
              // On a successful send the list is reloaded and a "docDecryptRefresh" broadcast goes
              // out for any listening screen; a server-side failure shows the server's message
              // instead.
              NautilusApi.sendTextMessage(chatId, content, new AsyncHttpResponseHandler() {
                  @Override
                  public void onSuccess(int i, Header[] headers, byte[] bytes) {
                      try {

                          // The dialog is dismissed before parsing, so it still closes if the
                          // parse below throws and the catch swallows the error.
                          SysApplication.getInstance().dismissWaitingDialog();
                          String json = new String(bytes);
                          // Only isSuccess and getMessage are read from this response.
                          ApiListResponse response = JSONObject.parseObject(json,ApiListResponse.class);
                          if (response.isSuccess()) {
                              loadMessages();
                              Intent intent = new Intent("docDecryptRefresh");
                              sendBroadcast(intent);
                          }else{
                              SysApplication.showLongToastText(response.getMessage());
                          }
                      }catch(Exception e){
                          e.printStackTrace();
                      }
                  }

                  @Override
                  public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                      // Transport failures show a fixed toast and close the waiting dialog;
                      // nothing is retried.
                      SysApplication.showLongToastText("网络请求异常");
                      SysApplication.getInstance().dismissWaitingDialog();
                  }
              });

          }

          @Override
          public void onPhotoClick() {
              // With several permissions requested together, RxPermissions emits one Boolean that
              // is true only when every requested permission is granted.
              new RxPermissions(ChatActivity.this).request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(new Consumer() {
                  @Override
                  public void accept(Object o) throws Exception {
                      handlePermission((Boolean) o);
                  }

                  public void handlePermission(Boolean granted) throws Exception {
                      // A denial does nothing: no dialog and no message.
                      if(granted) {
                          photoDialog = new TakePhotoDialog(ChatActivity.this);
                          // Photos are taken uncropped and compressed before onActivityResult
                          // receives the file path.
                          photoDialog.setCrop(false);
                          photoDialog.setCompress(true);
                          photoDialog.show();

                      }
                  }
              });

          }

          @Override
          public void onOutLinkClick() {
              // Opens the document list for a result with request code 100, passing chatId and the
              // other arguments unchanged.
              ActivityLauncher.startDocFileListForResult(ChatActivity.this,"选择文件","0",true,100,chatId, "0");

          }

      });
    }

    /**
     * Tests whether a touch lies outside the input view by comparing the event's coordinates with
     * the view's window bounds. It returns false for null or any other view type, so only a
     * ChatInputView can trigger a dismissal. The bounds are strict. Example: with a view at left
     * 0, top 1500, width 1080 and height 200, a touch at y 1400 is outside (true), y 1600 is
     * inside, and y exactly 1500 also counts as outside.
     */
    private boolean isTouchOutside(View view,MotionEvent event){
        if (view == null || !(view instanceof ChatInputView)) {
            return false;
        }
        int[] l = { 0, 0 };
        view.getLocationInWindow(l);
        int left = l[0], top = l[1], bottom = top + view.getHeight(), right = left
                + view.getWidth();
        boolean isInner = event.getX() > left && event.getX() < right
                && event.getY() > top && event.getY() < bottom;
        return !isInner;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The event is dispatched to the views first, so the touched control acts before the panel
        // closes. The method reports the event as handled whatever the views did.
        super.dispatchTouchEvent(ev);
        // Close the input panel when touching outside of it
        if(ev.getAction() == MotionEvent.ACTION_DOWN && isTouchOutside(inputView,ev)){
            inputView.dismissInput();

        }

        return true;
    }

    /**
     * Fetches the full message list for chatId and replaces the adapter's items. The scroll to the
     * last position is posted 100 ms later on the main thread rather than run immediately.
     */
    private void loadMessages() {
        NautilusApi.getChatMessage(chatId, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {

                    // Also closes any waiting dialog left open by a send that triggered this
                    // reload.
                    SysApplication.getInstance().dismissWaitingDialog();
                    String json = new String(responseBody);
                    ApiListResponse response = JSONObject.parseObject(json,ApiListResponse.class);
                    if (response.isSuccess()) {
                        adapter.setItems(response.getData());
                        Handler handler = new Handler();
                        handler.postDelayed(() -> {
                            recyclerView.getRecyclerView().scrollToPosition(adapter.getItemCount()-1);
                        }, 100);
                    }else{
                        SysApplication.showLongToastText(response.getMessage());
                    }
                }catch(Exception e){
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
     * Sets the title text and makes the back view finish the activity. Each view is optional and
     * is skipped when the layout lacks it.
     */
    private void initTitleBar(String title){
        TextView mTvTitle= findViewById(R.id.mTvTitle);

        TextView mTvBack= findViewById(R.id.mTvBack);

        TextView mTvRight= findViewById(R.id.mTvRight);

        if(mTvTitle != null){
            mTvTitle.setText(title);
        }
        if(mTvBack != null){
            mTvBack.setVisibility(View.VISIBLE);
            mTvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(sendReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the photo dialog, which supplies the chosen file's path. An
        // empty path sends nothing.
        if (photoDialog != null) {
            photoDialog.onActivityResult(requestCode, resultCode, data, new OnPhotoResultListener() {
                @Override
                public void onPhotoResult(File file, String filePath) {
                    if (!TextUtils.isEmpty(filePath)) {
                        // The upload uses a fresh File built from the path, and its response runs
                        // through the same reload-and-broadcast steps as a text send.
                        NautilusApi.sendImgMessage(chatId, new File(filePath), new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                try {
                                    SysApplication.getInstance().dismissWaitingDialog();
                                    String json = new String(bytes);
                                    // This response is parsed as ApiResponse, not ApiListResponse as
                                    // for text messages.
                                    ApiResponse apiResponse = JSONObject.parseObject(json,ApiResponse.class);
                                    if (apiResponse.isSuccess()) {
                                        loadMessages();
                                        Intent intent = new Intent("docDecryptRefresh");
                                        sendBroadcast(intent);
                                    }else{
                                        SysApplication.showLongToastText(apiResponse.getMessage());
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }


                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                SysApplication.showLongToastText("网络请求异常");
                                SysApplication.getInstance().dismissWaitingDialog();
                            }
                        });
                    }
                }
            });
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
