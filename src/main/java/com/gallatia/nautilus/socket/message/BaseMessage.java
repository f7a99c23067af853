/*
 * Common fields for socket messages; the two TYPE values are plain int flags, and WriteThread
 * sends only TextMessage content.
 */
package com.gallatia.nautilus.socket.message;

public class BaseMessage {

    // 请求标志
    public static final int TYPE_REQUEST = 1;
    // 响应标志
    public static final int TYPE_RESPONSE = 2;

    // 发送的命令
    public String command;

    // 发送者
    public String sender;

    // 时间戳
    public long timestamp;

    // 用于在客户端来标记发送的情况
    public boolean sent;
}
