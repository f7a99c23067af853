/*
 * Constants for the sharing library: the WeChat App ID, bit-flag channel selectors, the result
 * codes sent back, and the Intent extra keys that carry them.
 */
package com.obratec.share.library.util;

/**
 * 分享配置：微信 App ID、分享渠道与分享结果
 */
public class ShareConfig {

    /**
     * 微信开放平台的 App ID（与 wxapi.WXPayEntryActivity 注册的相同）
     */
    public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * 分享渠道，按位组合；-1 表示全部渠道
     */
    public static final int CHANNEL_WEIXIN_FRIEND = 1;
    /**
     * Flags combine with OR: 1 | 2 = 3 selects both channels, and -1 has every bit set, so it
     * includes all of them.
     */
    public static final int CHANNEL_WEIXIN_CIRCLE = 2;

    /**
     * 分享结果（extra_share_status）
     */
    public static final int STATUS_COMPLETE = 1;
    /**
     * Sent under EXTRA_SHARE_STATUS.
     */
    public static final int STATUS_FAILED = 2;
    public static final int STATUS_CANCEL = 3;

    public static final String EXTRA_SHARE_DATA = "extra_share_data";
    public static final String EXTRA_SHOW_CHANNEL = "extra_show_channel";
    public static final String EXTRA_SHARE_STATUS = "extra_share_status";
}
