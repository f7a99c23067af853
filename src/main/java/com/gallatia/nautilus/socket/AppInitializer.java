package com.gallatia.nautilus.socket;

/**
 * 长连接模块的初始化，在 SysApplication.onCreate 中调用（此时 SysApplication 实例已可用）。
 * 先在主线程创建各单例：ServerPreferences 创建时要取 SysApplication 实例，
 * 发送队列和 SocketClient 之后由连接、读写、心跳线程共用。
 */
public class AppInitializer {

    public static void init() {
        ServerPreferences.getInstance();
        MessageQueue.getInstance();
        SocketClient.getInstance();
    }
}
