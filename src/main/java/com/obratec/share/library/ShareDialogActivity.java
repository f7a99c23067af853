/*
 * Shows a dialog of the share channels that the extra_show_channel mask allows and that have
 * content in the intent. It hands the chosen channel to ShareHandlerActivity and forwards that
 * result to its own caller. Closing the dialog without a choice finishes with a cancel status.
 */
package com.obratec.share.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.obratec.share.library.bean.ShareInfo;
import com.obratec.share.library.util.ShareConfig;
import com.obratec.share.library.util.ShareLauncher;

import java.util.ArrayList;
import java.util.List;

/**
 * 分享渠道选择：列出 extra_show_channel 中的渠道（-1 为全部），选中后交给 ShareHandlerActivity 分享，
 * 分享结果（extra_show_channel、extra_share_status）原样返回给启动页面。
 * extra_share_data 为一个 ShareEntity，或一个 Bundle，其中同名的 SparseParcelableArray 按渠道存放分享内容。
 */
public class ShareDialogActivity extends Activity {

    private static final int REQUEST_SHARE = 1;

    private static final ShareInfo[] CHANNELS = {
            new ShareInfo(0, ShareConfig.CHANNEL_WEIXIN_FRIEND, "微信好友"),
            new ShareInfo(1, ShareConfig.CHANNEL_WEIXIN_CIRCLE, "微信朋友圈"),
    };

    /**
     * Stays -1 until a channel is picked, so a cancel before any choice reports channel -1.
     */
    private int selectedChannel = -1;
    /**
     * Set before the handler starts, so the dismiss that follows a choice does not report a
     * cancel.
     */
    private boolean sharing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int showChannel = getIntent().getIntExtra(ShareConfig.EXTRA_SHOW_CHANNEL, -1);

        final List<ShareInfo> channels = new ArrayList<>();
        for (ShareInfo info : CHANNELS) {
            // The mask is bitwise. -1 has every bit set and lets every channel through, while a
            // mask with no bits in common with a channel's value hides that channel. Channels
            // without content are also dropped, so the list can be empty.
            if ((showChannel & info.getChannel()) != 0 && ShareHandlerActivity.getShareEntity(getIntent(), info.getChannel()) != null) {
                channels.add(info);
            }
        }
        String[] labels = new String[channels.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = channels.get(i).getLabel();
        }

        new AlertDialog.Builder(this)
                .setTitle("分享到")
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        share(channels.get(which).getChannel());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // 没有选择渠道就关闭，视为取消
                        if (!sharing) {
                            ShareHandlerActivity.finishWithStatus(ShareDialogActivity.this, selectedChannel, ShareConfig.STATUS_CANCEL);
                        }
                    }
                })
                .show();
    }

    private void share(int channel) {
        sharing = true;
        selectedChannel = channel;
        ShareLauncher.startShareHandler(this, channel, ShareHandlerActivity.getShareEntity(getIntent(), channel), REQUEST_SHARE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SHARE) {
            // A missing result intent, for example when the handler closes without setting a
            // result, counts as a cancel.
            int status = data == null ? ShareConfig.STATUS_CANCEL
                    : data.getIntExtra(ShareConfig.EXTRA_SHARE_STATUS, ShareConfig.STATUS_CANCEL);
            ShareHandlerActivity.finishWithStatus(this, selectedChannel, status);
        }
    }
}
