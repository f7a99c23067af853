/*
 * Hosts MainFragment for one document folder and passes it the intent's title, docId, type, chat
 * id and upload, delete and select flags as fragment arguments. While the screen is in front it
 * records title, docId and type through SysApplication.saveDocCache, and it clears them on back
 * press. The screen closes itself when "sendOutLinkMessageSuccess" is broadcast.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.fragment.MainFragment;

public class DocFileListActivity extends AppCompatActivity {
    private String title,docId,type;
    private boolean isUpload;
    private boolean isDelete;
    private boolean isSelect;
    private String chatId;
    private MainFragment mainFragment;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only acts while this activity
     * exists.
     */
    private BroadcastReceiver outLinkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("sendOutLinkMessageSuccess")) {
                finish();
            }
        }
    };
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_files);
        title=getIntent().getStringExtra("title");
        docId=getIntent().getStringExtra("docId");
        isUpload=getIntent().getBooleanExtra ("isUpload",false);
        isDelete=getIntent().getBooleanExtra ("isDelete",false);
        isSelect=getIntent().getBooleanExtra ("isSelect",false);
        chatId=getIntent().getStringExtra ("chatId");
        type=getIntent().getStringExtra("type");
        initFragment();
        IntentFilter intentFilter = new IntentFilter ("sendOutLinkMessageSuccess");
        registerReceiver (outLinkReceiver, intentFilter);

    }
    private void initFragment(){
        mainFragment = new MainFragment();

        Bundle bundle = new Bundle();
        bundle.putString ("title",title);
        bundle.putString ("docId",docId);
        bundle.putBoolean ("isUpload",isUpload);
        bundle.putBoolean ("isDelete",isDelete);
        bundle.putBoolean ("isSelect",isSelect);
        bundle.putString ("chatId",chatId);
        bundle.putString ("type",type);
        mainFragment.setArguments (bundle);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Replaces whatever the container holds; commitAllowingStateLoss lets the commit go ahead
        // even if the activity state has already been saved.
        ft.replace(R.id.container, mainFragment, "");
        ft.commitAllowingStateLoss();
    }
    @Override
    public void onActivityResult(int requestCode,int resultCode,@Nullable Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        // Forwards every result so MainFragment sees it, including results for requests started
        // through the activity.
        this.mainFragment.onActivityResult(requestCode,resultCode,data);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(outLinkReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the front, so the cache then points at this folder.
        SysApplication.saveDocCache (title,docId,type);
    }
    public void onBackPressed() {
        super.onBackPressed();
        // Empty strings clear the cache when the user leaves with the back key; closing through
        // the broadcast receiver's finish() does not clear it.
        SysApplication.saveDocCache ("","","");
    }
}
