/*
 * Pairs one outgoing MessageHolder with an optional SendCallback. WriteThread takes the callback
 * from it and calls onSent after a flush, or onFailed on an IOException.
 */
package com.gallatia.nautilus.socket;

public class SendTask {
    private MessageHolder message;
    /**
     * May be null; the heartbeat and login tasks pass null.
     */
    private SendCallback callback;

    public SendTask(MessageHolder message, SendCallback callback) {
        this.message = message;
        this.callback = callback;
    }

    public SendCallback getCallback() {
        return callback;
    }

    public void setCallback(SendCallback callback) {
        this.callback = callback;
    }

    public void setMessage(MessageHolder message) {
        this.message = message;
    }

    public MessageHolder getMessage() {
        return message;
    }

    /**
     * 消息发送完毕的回调通知。
     */
    public interface SendCallback {
        void onSent();
        void onFailed();
    }
}
