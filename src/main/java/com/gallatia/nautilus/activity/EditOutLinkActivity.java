/*
 * Drives a screen that loads or creates a share link for a file, lets the user edit its time
 * window, open-count limit, password and permission flags, and sends the link out through a share
 * library, a picker screen or a chat message. onCreate reads the intent extras, builds the views
 * and then fetches the link; the response fills the shared outLink field, which updateViews pushes
 * into the form. Form edits flow back through collectFormValues into outLink before every save
 * request. Settings chosen at share time are kept as JSON in SysApplication so that a later "file"
 * load can copy them onto a freshly created link. A second tab lists the link's access logs with
 * pull-to-refresh.
 */
package com.gallatia.nautilus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.jzxiang.pickerview.TimePickerDialog;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.header.ClassicsHeader;
import com.obratec.share.library.bean.ShareEntity;
import com.obratec.share.library.util.ShareConfig;
import com.gallatia.nautilus.R;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.model.ApiResponse;
import com.gallatia.nautilus.model.ApiListResponse;
import com.gallatia.nautilus.model.OutLink;
import com.gallatia.nautilus.adapter.OutLinkLogsAdapter;
import com.gallatia.nautilus.fragment.MainFragment;
import com.gallatia.nautilus.util.ActivityLauncher;
import com.gallatia.nautilus.util.BeanConverter;
import com.gallatia.nautilus.util.DateFormatUtil;
import com.gallatia.nautilus.util.DivItemDecoration;
import com.gallatia.nautilus.util.FileTypeUtil;
import com.gallatia.nautilus.util.NautilusApi;
import com.gallatia.nautilus.util.SimpleTextWatcher;
import com.gallatia.nautilus.view.SmoothCheckBox;

import java.util.Date;

/**
 * Acts as its own click handler for every row and share button, and as the date callback for the
 * single shared timePicker.
 */
public class EditOutLinkActivity extends AppCompatActivity implements View.OnClickListener,com.jzxiang.pickerview.listener.OnDateSetListener{

    private TextView startTimeText,endTimeText,openTimesText,passwordText,openTimesTitleText;
    //复选框
    private SmoothCheckBox copyCheckBox,printCheckBox,watermarkCheckBox,download0Box,download1Box,download2Box;
    private TimePickerDialog timePicker;
    /**
     * Stays null until outLinkHandler succeeds, so the listeners and share actions that read it
     * depend on that first response; createAndShare replaces it with the server's copy after each
     * save.
     */
    private OutLink outLink;
    /**
     * Chooses the flow. "file" creates a new link from the file id and skips the log tab.
     * "outLink" edits an existing link and autosaves each change. Any other value edits by id but
     * only saves when sharing.
     */
    private String source;
    private String fileName;
    /**
     * chatId is the target of sendToChat; parentId comes from the "fid" extra and is passed along
     * with the chat message.
     */
    private String chatId,parentId;
    /**
     * True when the screen was opened to post the link into a chat: share buttons are swapped for
     * a confirm button and createAndShare ends in sendToChat instead of shareLink.
     */
    private boolean shareApp;
    private CheckBox bindWxCheckBox;
    private SmartTabLayout tabLayout;
    private View editContentView;
    private LinearLayoutManager layoutManager;
    private SuperRecyclerView recyclerView;
    private OutLinkLogsAdapter logsAdapter;
    private SmartRefreshLayout refreshLayout;
    /**
     * Id from the "id" extra, used both to load the link for editing and as the key for the log
     * query on every pull-to-refresh.
     */
    private String outLinkId;

    /**
     * These values double as share-channel codes passed to the share library and, for
     * SHARE_FRIENDS, as the request code checked in onActivityResult for a user picked to receive
     * the link.
     */
    public static final int SHARE_WECHAT=1;
    public static final int SHARE_FRIENDS=2;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setoutlink);
        SysApplication.getInstance().addActivity(this);
        //接收用户数据并处理
        chatId=getIntent().getStringExtra("chatId");
        // The extras must be read before initViews, which already branches on shareApp.
        shareApp=getIntent().getBooleanExtra("isShareApp",false);
        source=getIntent().getStringExtra("source");
        fileName=getIntent().getStringExtra("fileName");
        parentId=getIntent().getStringExtra("fid");
        // Views have to exist before loadOutLink, because it touches tabLayout and its response
        // handler fills the form fields.
        initViews();
        loadOutLink();
        initTitleBar("外链");

        // The receiver lets another component cancel this link; it is unregistered in onDestroy.
        IntentFilter intentFilter = new IntentFilter("outLinkCannel");
        registerReceiver(cancelReceiver, intentFilter);
    }

    /**
     * Both tabs are backed by placeholder fragments; the actual page swap is done by toggling this
     * activity's own editContentView and refreshLayout in onPageSelected.
     */
    private void initViews(){
        tabLayout = (SmartTabLayout)findViewById(R.id.tab);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        final FragmentPagerItems pages = new FragmentPagerItems(this);
        pages.add(FragmentPagerItem.of("编辑",MainFragment.class));
        pages.add(FragmentPagerItem.of("日志",MainFragment.class));
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(getSupportFragmentManager(),pages);
        viewPager.setAdapter(adapter);
        tabLayout.setViewPager(viewPager);
        // With the limit equal to the page count (2), neither page fragment is torn down while
        // swiping.
        viewPager.setOffscreenPageLimit(pages.size());

        tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is the edit tab; any other position shows the log list.
                if(position==0){
                    editContentView.setVisibility(View.VISIBLE);
                    refreshLayout.setVisibility(View.GONE);
                }else{
                    editContentView.setVisibility(View.GONE);
                    refreshLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        startTimeText=(TextView)findViewById(R.id.startTime);
        endTimeText=(TextView)findViewById(R.id.endTime);
        openTimesText=(TextView)findViewById(R.id.openTimes);
        passwordText=(TextView)findViewById(R.id.password);
        openTimesTitleText=(TextView)findViewById(R.id.openTimesTitle);

        copyCheckBox=(SmoothCheckBox)findViewById(R.id.ifcopy);
        printCheckBox=(SmoothCheckBox)findViewById(R.id.ifprint);
        watermarkCheckBox=(SmoothCheckBox)findViewById(R.id.ifwatermark);
        download0Box=(SmoothCheckBox)findViewById(R.id.download0);
        download1Box=(SmoothCheckBox)findViewById(R.id.download1);
        download2Box=(SmoothCheckBox)findViewById(R.id.download2);

        // The download boxes only change through the row clicks in onClick, which keep them
        // mutually exclusive, so direct taps on the boxes are turned off.
        download0Box.setEnabled(false);
        download1Box.setEnabled(false);
        download2Box.setEnabled(false);

        // Each listener restyles the row background and label of its own box whenever that box's
        // checked state changes.
        copyCheckBox.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.ifcopyView),(TextView)findViewById(R.id.ifcopytxt)));
        printCheckBox.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.ifprintView),(TextView)findViewById(R.id.ifprinttxt)));
        watermarkCheckBox.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.ifwatermarkView),(TextView)findViewById(R.id.ifwatermarktxt)));
        download0Box.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.download0View),(TextView)findViewById(R.id.download0txt)));
        download1Box.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.download1View),(TextView)findViewById(R.id.download1txt)));
        download2Box.setOnCheckedChangeListener(new CheckBoxStateListener(findViewById(R.id.download2View),(TextView)findViewById(R.id.download2txt)));

        //监听各种事件
        findViewById(R.id.startTimeView).setOnClickListener(this);
        findViewById(R.id.endTimeView).setOnClickListener(this);
        findViewById(R.id.ifcopyView).setOnClickListener(this);
        findViewById(R.id.ifprintView).setOnClickListener(this);
        findViewById(R.id.ifwatermarkView).setOnClickListener(this);
        findViewById(R.id.download0View).setOnClickListener(this);
        findViewById(R.id.download1View).setOnClickListener(this);
        findViewById(R.id.download2View).setOnClickListener(this);
        findViewById(R.id.shareWechat).setOnClickListener(this);
        findViewById(R.id.shareFriends).setOnClickListener(this);
        findViewById(R.id.shareApp).setOnClickListener(this);
        //分享到会话时隐藏部分分享按钮，显示确定按钮
        if(shareApp){
            // In chat mode only the friends share button remains next to the confirm button, whose
            // handler saves and posts the link to the chat.
            findViewById(R.id.shareWechat).setVisibility(View.GONE);
            findViewById(R.id.shareApp).setVisibility(View.GONE);
            findViewById(R.id.sureBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.sureBtn).setOnClickListener(this);
        }

        bindWxCheckBox=(CheckBox)findViewById(R.id.bindwx);
        bindWxCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the save only when the model already says "T" and the box is checked,
                // which is the case when updateViews or the video lock re-checks an already bound
                // link. Example: model "T", user unchecks, isChecked is false, so the model
                // becomes "F" and a save is attempted.
                if(!("T".equals(outLink.getBindWx())&&isChecked)){
                    outLink.setBindWx(isChecked?"T":"F");
                    saveOutLink(true);
                }
            }
        });

        // One picker serves both time fields; the tag given to show tells onDateSet which field to
        // fill.
        timePicker = new TimePickerDialog.Builder()
                .setThemeColor(getResources().getColor(R.color.timepicker_dialog_bg))
                .setTitleStringId("选择日期时间")
                .setType(com.jzxiang.pickerview.data.Type.ALL)
                .setWheelItemTextNormalColor(getResources().getColor(R.color.timetimepicker_default_text_color))
                .setWheelItemTextSelectorColor(getResources().getColor(R.color.colorPrimary))
                .setCallBack(this)
                .build();

        editContentView=findViewById(R.id.editContent);
        refreshLayout = (SmartRefreshLayout)findViewById(R.id.mRefreshLayout);
        recyclerView = (SuperRecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DivItemDecoration(2,true));
        recyclerView.getMoreProgressView().getLayoutParams().width= ViewGroup.LayoutParams.MATCH_PARENT;
        logsAdapter = new OutLinkLogsAdapter(this);
        recyclerView.setAdapter(logsAdapter);

        // The header may be absent, so the timestamp update is guarded while the log reload still
        // runs.
        final ClassicsHeader header = (ClassicsHeader)refreshLayout.getRefreshHeader();
        refreshLayout.setEnableLoadMore(true);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(final RefreshLayout refreshlayout) {
                if(header!=null)header.setLastUpdateTime(new Date(System.currentTimeMillis()));
                loadLogs(outLinkId);
            }
        });
    }

    /**
     * Maps the string flags to the form: "T" checks a flag box, and ifDownload "0", "1" or "2"
     * checks the matching download box, so a null or other value leaves all three unchecked.
     */
    private void updateViews(){
        startTimeText.setText(outLink.getStartTime());
        endTimeText.setText(outLink.getEndTime());
        passwordText.setText(outLink.getPassword());
        // A null limit shows as an empty field rather than the text "null".
        openTimesText.setText(outLink.getOpenTimes()==null?"":""+outLink.getOpenTimes());
        passwordText.setText(outLink.getPassword());

        copyCheckBox.setChecked("T".equals(outLink.getIfCopy()));
        watermarkCheckBox.setChecked("T".equals(outLink.getIfWatermark()));
        printCheckBox.setChecked("T".equals(outLink.getIfPrint()));
        download0Box.setChecked("0".equals(outLink.getIfDownload()));
        download1Box.setChecked("1".equals(outLink.getIfDownload()));
        download2Box.setChecked("2".equals(outLink.getIfDownload()));
        bindWxCheckBox.setChecked("T".equals(outLink.getBindWx()));

        // The watchers are attached only after the texts are filled, so loading the values does
        // not itself trigger a save.
        openTimesText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                saveOutLink(true);
            }
        });

        passwordText.addTextChangedListener(new SimpleTextWatcher(){
            @Override
            public void afterTextChanged(Editable editable) {
                saveOutLink(true);
            }
        });

        // A positive view count is appended to the title in parentheses, for example 3 views gives
        // the base label followed by the suffix with 3; null or 0 shows the plain label.
        if(outLink.getViewTimes()!=null&&outLink.getViewTimes()>0){
            openTimesTitleText.setText(getString(R.string.outlink_opentimes)+"(已打开"+outLink.getViewTimes()+")");
        }else{
            openTimesTitleText.setText(getString(R.string.outlink_opentimes));
        }
    }

    @Override
    public void onDateSet(TimePickerDialog timePickerView, long millseconds) {
        // The tag is the one passed to timePicker.show, so any tag other than "startTime" writes
        // the end time. The chosen instant is formatted to minutes, dropping seconds, before the
        // save reads it back from the text.
        if("startTime".equals(timePickerView.getTag())){
            startTimeText.setText(DateFormatUtil.formatDate(new Date(millseconds),"yyyy-MM-dd HH:mm"));
        }else{
            endTimeText.setText(DateFormatUtil.formatDate(new Date(millseconds),"yyyy-MM-dd HH:mm"));
        }
        saveOutLink(true);
    }

    @Override
    public void onClick(View v) {
        // Every settings row toggles its box and then calls saveOutLink, which only reaches the
        // server in "outLink" mode.
        switch (v.getId()){
            case R.id.startTimeView:
                //打开开始日期时间选择器
                timePicker.show(getSupportFragmentManager(), "startTime");
                break;
            case R.id.endTimeView:
                //打开结束日期时间选择器
                timePicker.show(getSupportFragmentManager(), "endTime");
                break;
            case R.id.ifcopyView:
                // Flag rows flip the box on each tap.
                if(copyCheckBox.isChecked()){
                    copyCheckBox.setChecked(false,true);
                }else{
                    copyCheckBox.setChecked(true,true);
                }
                saveOutLink(true);
                break;
            case R.id.ifprintView:
                if(printCheckBox.isChecked()){
                    printCheckBox.setChecked(false,true);
                }else{
                    printCheckBox.setChecked(true,true);
                }
                saveOutLink(true);
                break;
            case R.id.ifwatermarkView:
                if(watermarkCheckBox.isChecked()){
                    watermarkCheckBox.setChecked(false,true);
                }else{
                    watermarkCheckBox.setChecked(true,true);
                }
                saveOutLink(true);
                break;
            case R.id.download0View:
                // The download rows act as a radio group: a tap on an unchecked row checks it and
                // clears the other two, while a tap on the checked row leaves it as is but still
                // saves.
                if(!download0Box.isChecked()){
                    download0Box.setChecked(true,true);
                    download1Box.setChecked(false);
                    download2Box.setChecked(false);
                }
                saveOutLink(true);
                break;
            case R.id.download1View:
                if(!download1Box.isChecked()){
                    download1Box.setChecked(true,true);
                    download0Box.setChecked(false);
                    download2Box.setChecked(false);
                }
                saveOutLink(true);
                break;
            case R.id.download2View:
                if(!download2Box.isChecked()){
                    download2Box.setChecked(true,true);
                    download1Box.setChecked(false);
                    download0Box.setChecked(false);
                }
                saveOutLink(true);
                break;
            case R.id.shareWechat:
                // For an existing link the stored URL is shared as it is; otherwise the form is
                // saved first and sharing waits for the server reply in createAndShare.
                if("outLink".equals(source)){
                    shareLink(fileName,getString(R.string.shareContent),outLink.getLink(),SHARE_WECHAT);
                }else{
                    outLink.setMemo("分享到微信");
                    createAndShare(SHARE_WECHAT);
                    SysApplication.setOutLink(JSONObject.toJSONString(outLink));
                }
                break;
            case R.id.shareFriends:
                if("outLink".equals(source)){
                    shareLink(fileName,getString(R.string.shareContent),outLink.getLink(),SHARE_FRIENDS);
                }else{
                    outLink.setMemo("分享到朋友圈");
                    createAndShare(SHARE_FRIENDS);
                    SysApplication.setOutLink(JSONObject.toJSONString(outLink));
                }
                break;
            case R.id.shareQQ:
                if("outLink".equals(source)){
                    shareLink(fileName,getString(R.string.shareContent),outLink.getLink(),8);
                }else{
                    outLink.setMemo("分享到QQ");
                    createAndShare(8);
                    SysApplication.setOutLink(JSONObject.toJSONString(outLink));
                }
                break;
            // setOutLink stores the outLink JSON right after collectFormValues has run inside
            // createAndShare, so it carries the current form settings even before the save reply
            // arrives.
            case R.id.shareApp:
                if("outLink".equals(source)){
                    outLink.setMemo("分享到鹦鹉螺");
                    createAndShare(0);
                    SysApplication.setOutLink(JSONObject.toJSONString(outLink));
                }else{
                    //保存一次用户输入，以便发送url
                    outLink.setMemo("分享到鹦鹉螺");
                    createAndShare(0);
                    SysApplication.setOutLink(JSONObject.toJSONString(outLink));
                }
                break;
            // Chat mode confirm: saves the form and, since shareApp is true, the reply leads to
            // sendToChat, which closes the screen on success.
            case R.id.sureBtn:
                outLink.setMemo("分享到鹦鹉螺");
                createAndShare(0);
                break;
            default:break;
        }

    }

    /**
     * Both views are null-checked so layouts without a title bar still work.
     */
    private void initTitleBar(final String title){
        TextView titleTextView = (TextView) findViewById(R.id.mTvTitle);
        TextView backTextView = (TextView) findViewById(R.id.mTvBack);
        if(titleTextView != null){
            titleTextView.setText(title);
        }
        if(backTextView != null){
            backTextView.setVisibility(View.VISIBLE);
            backTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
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
    /**
     * 载入outLink数据
     */
    private void loadOutLink(){
        // "file" asks the server for a new link on this file id; the other sources load the link
        // by id, show the tabs and fetch its logs at once.
        String fid=getIntent().getStringExtra("fid");
        outLinkId=getIntent().getStringExtra("id");
        if("file".equals(source)){
            NautilusApi.addOutLink(fid,outLinkHandler);
        }else{
            NautilusApi.editLink(outLinkId,outLinkHandler);
            tabLayout.setVisibility(View.VISIBLE);
            loadLogs(outLinkId);
        }
    }

    /**
     * Handles both the create and the load reply and is the only place where outLink is first set.
     */
    AsyncHttpResponseHandler outLinkHandler=new AsyncHttpResponseHandler(){
        @Override
        public void onSuccess(int code, Header[] headers, byte[] bytes) {
            try{
                ApiResponse resp=JSONObject.parseObject(new String(bytes), ApiResponse.class);
                if(resp.isSuccess()){
                    outLink=BeanConverter.toBean(resp.getData(),OutLink.class);
                    // A newly created link takes the settings last stored by a share action, so
                    // the user's previous choices carry over; time fields are not copied.
                    if("file".equals(source)){
                        String outLinkJson=SysApplication.getOutLink();
                        if(outLinkJson!=null){
                            OutLink sourceOutLink=JSONObject.parseObject(outLinkJson,OutLink.class);
                            outLink.setBindWx(sourceOutLink.getBindWx());
                            outLink.setOpenTimes(sourceOutLink.getOpenTimes());
                            outLink.setIfDownload(sourceOutLink.getIfDownload());
                            outLink.setIfPrint(sourceOutLink.getIfPrint());
                            outLink.setIfCopy(sourceOutLink.getIfCopy());
                            outLink.setPassword(sourceOutLink.getPassword());
                            outLink.setIfWatermark(sourceOutLink.getIfWatermark());
                        }

                    }
                    // Video files always get bindWx "T" and a locked checkbox. Setting the field
                    // is needed because updateViews re-checks the box from outLink
                    // and would otherwise uncheck it.
                    if(FileTypeUtil.isVideo(fileName)){
                        bindWxCheckBox.setEnabled(false);
                        bindWxCheckBox.setChecked(true);
                        outLink.setBindWx("T");
                    }
                    // outLink must be complete here, including the video lock, because updateViews
                    // reads every field from it.
                    updateViews();
                    // Tells listening screens that a link was created or loaded so they can
                    // reload.
                    Intent intent = new Intent("outLinkRefresh");
                    sendBroadcast(intent);
                }else{
                    SysApplication.showLongToastText(resp.getMessage());
                    // Without a link there is nothing to edit or share.
                    finish();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
            // Without a loaded link the screen cannot work, so it closes after the error toast.
            SysApplication.showLongToastText("网络请求异常");
            SysApplication.getInstance().dismissWaitingDialog();
            finish();
        }
    };

    /**
     * 收集页面表单，设置outLink对象
     */
    public void collectFormValues(){
        // Empty time fields keep the times already in outLink, while an empty limit or password is
        // sent as null. The limit text is read with Integer.parseInt, so it must hold digits only.
        if(!TextUtils.isEmpty(startTimeText.getText())){
            outLink.setStartTime(startTimeText.getText().toString());
        }
        if(!TextUtils.isEmpty(endTimeText.getText())){
            outLink.setEndTime(endTimeText.getText().toString());
        }
        if(!TextUtils.isEmpty(openTimesText.getText())){
            outLink.setOpenTimes(Integer.parseInt(openTimesText.getText().toString()));
        }else{
            outLink.setOpenTimes(null);
        }
        if(!TextUtils.isEmpty(passwordText.getText())){
            outLink.setPassword(passwordText.getText().toString());
        }else{
            outLink.setPassword(null);
        }
        outLink.setIfCopy(copyCheckBox.isChecked()?"T":"F");
        outLink.setIfPrint(printCheckBox.isChecked()?"T":"F");
        outLink.setIfWatermark(watermarkCheckBox.isChecked()?"T":"F");
        // Falls through to "2" when neither of the first two boxes is checked, so a form with no
        // download box checked saves as "2".
        outLink.setIfDownload(download0Box.isChecked()?"0":(download1Box.isChecked()?"1":"2"));
    }

    /**
     * Saves only when called with true and the screen edits an existing link; in the other modes
     * the form is saved only by createAndShare.
     */
    private void saveOutLink(final boolean isFileEdit){
        if(isFileEdit&&"outLink".equals(source)){
            collectFormValues();
            NautilusApi.saveOutLink(outLink,new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    try{
                        ApiResponse resp=JSONObject.parseObject(new String(bytes),ApiResponse.class);
                        if(resp.isSuccess()){
                            Intent intent = new Intent("outLinkRefresh");
                            sendBroadcast(intent);
                        }else{
                            SysApplication.showLongToastText(resp.getMessage());
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    System.out.println("error");
                    SysApplication.showLongToastText("网络请求异常");
                    SysApplication.getInstance().dismissWaitingDialog();
                }
            });
        }
    }

    private void createAndShare(final int shareType){
        collectFormValues();
        // Saves, then on success swaps in the server's copy so the link URL used for sharing is
        // the one the server returns.
        NautilusApi.saveOutLink(outLink,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                try{
                    ApiResponse resp=JSONObject.parseObject(new String(bytes),ApiResponse.class);
                    if(resp.isSuccess()){
                        outLink=BeanConverter.toBean(resp.getData(),OutLink.class);
                        // shareApp decides between posting to the chat and the share channel given
                        // by shareType.
                        if(!shareApp){
                            shareLink(fileName,getString(R.string.shareContent),outLink.getLink(),shareType);
                        }else{
                            sendToChat();
                        }
                    }else{
                        SysApplication.showLongToastText(resp.getMessage());
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                System.out.println("error");
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
            }
        });
    }

    /**
     * 对话框方式分享外链
     * @param title
     * @param content
     * @param imgUrl
     * @param shareType
     */
    public void shareLink(String title,String content,String imgUrl,int shareType){
        // Type 0 opens the in-app share screen; its result comes back in onActivityResult under
        // SHARE_FRIENDS as a picked userId.
        if(shareType==0){
            ActivityLauncher.startShareOutLinkActivity(this,EditOutLinkActivity.SHARE_FRIENDS);
        }else{
            ShareEntity shareEntity = new ShareEntity(title,content);
            shareEntity.setTargetUrl(imgUrl);
            // The thumbnail is a fixed remote image; imgUrl, despite its name, is the link URL the
            // share opens.
            shareEntity.setImageUrl("https://mmbiz.qlogo.cn/mmbiz/sUtuTVnkKWyvMONSKtC5Enr3XCTibQ02g5P0vfW9rmrcazyW2ykO6o5ib8h8OtNIm2XM4BqustQOqqVUlVXGLNwQ/0");
            // Request code 20112 is matched in onActivityResult to read the share status.
            com.obratec.share.library.util.ShareLauncher.startShareHandler(this, shareType, shareEntity, 20112);
        }
    }

    /**
     * Only a link created on this screen (source "file") is deleted; edited links are left
     * untouched.
     */
    public void onCancelOutLink(){
        if("file".equals(source)){
            NautilusApi.deleteOutLink(""+outLink.getId(),new AsyncHttpResponseHandler(){
                @Override
                public void onSuccess(int code, Header[] headers, byte[] bytes) {
                    // The id is cleared whenever the request succeeds at HTTP level, without
                    // reading the response body.
                    outLink.setId(null);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                }
            });
        }
    }

    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data){
        // Missing extras default to -1, which onShareResult treats as not complete for the handled
        // channels.
        if(requestCode==20112){
            //分享返回的处理
            if(data!=null){
                onShareResult(data.getIntExtra("extra_show_channel", -1), data.getIntExtra("extra_share_status", -1));
            }
        }else if(requestCode==EditOutLinkActivity.SHARE_FRIENDS&&data!=null){
            int userId=data.getIntExtra("userId",-1);
            sendToUser(userId);
        }

    }

    /**
     * Only channel 8 and SHARE_WECHAT are handled: completion broadcasts a refresh, any other
     * status deletes a newly created link through onCancelOutLink. Other channels, SHARE_FRIENDS
     * included, do nothing.
     */
    public void onShareResult(int shareType,int resultCode){
        switch (shareType){
            case 8:
                if(resultCode==ShareConfig.STATUS_COMPLETE){
                    sendBroadcast(new Intent("outLinkRefresh"));
                }else{
                    onCancelOutLink();
                }
                break;
            case SHARE_WECHAT:
                if(resultCode==ShareConfig.STATUS_COMPLETE){
                    sendBroadcast(new Intent("outLinkRefresh"));
                }else{
                    onCancelOutLink();
                }
                break;
            default:break;
        }
    }

    /**
     * 把外链发送给用户
     * @param userId
     */
    public void sendToUser(Integer userId){
        // Sends the link together with the file name and file id to one user; on success it
        // broadcasts "sendOutLinkMessageSuccess" and stays on the screen.
        NautilusApi.sendOutLink(userId, fileName, outLink.getLink(), outLink.getFileId(), new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                try{
                    ApiResponse resp=JSONObject.parseObject(new String(bytes),ApiResponse.class);
                    if(resp.isSuccess()){
                        Intent intent = new Intent("sendOutLinkMessageSuccess");
                        sendBroadcast(intent);
                        SysApplication.showLongToastText("发送成功");
                    }else{
                        SysApplication.showLongToastText(resp.getMessage());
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

    /**
     * 分享到当前会话
     */
    public void sendToChat(){
        // Posts the link to chatId together with the file name and parentId.
        NautilusApi.sendOutLinkMessage(chatId, fileName, outLink.getLink(), parentId,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                try{
                    ApiResponse resp=JSONObject.parseObject(new String(bytes),ApiResponse.class);
                    if(resp.isSuccess()){
                        Intent intent = new Intent("sendOutLinkMessageSuccess");
                        sendBroadcast(intent);
                        SysApplication.showLongToastText("发送成功");
                        // Closing after a successful post ends the chat share flow; on failure the
                        // screen stays open so the user can retry.
                        finish();
                    }else{
                        SysApplication.showLongToastText(resp.getMessage());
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

    //加载日志
    public void loadLogs(final String authId){
        // Every path, success, server error, parse error and network failure, calls finishRefresh
        // so the pull-to-refresh spinner always stops.
        NautilusApi.queryOutLinkByAuthId(authId,new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(int code, Header[] headers, byte[] bytes) {
                try{
                    ApiListResponse resp=JSONObject.parseObject(new String(bytes), ApiListResponse.class);
                    if(resp.isSuccess()) {
                        logsAdapter.setItems(resp.getData());
                        refreshLayout.finishRefresh();
                    }else{
                        SysApplication.showLongToastText(resp.getMessage());
                        refreshLayout.finishRefresh();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    SysApplication.showLongToastText("网络请求异常");
                    refreshLayout.finishRefresh();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                SysApplication.showLongToastText("网络请求异常");
                SysApplication.getInstance().dismissWaitingDialog();
                refreshLayout.finishRefresh();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(cancelReceiver);
    }

    /**
     * Reacts to the "outLinkCannel" broadcast by deleting a link created on this screen.
     */
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCancelOutLink();
        }
    };

    /**
     * Keeps the background and label of one settings row in step with its box; one instance per
     * box, created in initViews.
     */
    class CheckBoxStateListener implements SmoothCheckBox.OnCheckedChangeListener{
        View background;
        TextView label;

        public CheckBoxStateListener(View _background,TextView _label){
            background=_background;
            label=_label;
        }
        @Override
        public void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked) {
            // Checked rows use the pressed background and label colour, unchecked rows the normal
            // ones.
            if(isChecked){
                background.setBackgroundResource(R.drawable.bg_checkbox_p);
                label.setTextColor(getResources().getColor(R.color.color_label_press));
            }else{
                background.setBackgroundResource(R.drawable.bg_checkbox);
                label.setTextColor(getResources().getColor(R.color.color_label_normal));
            }
        }
    };
}
