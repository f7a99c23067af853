/*
 * Drains the shared MessageQueue onto one socket. Each pass sleeps one second, polls one task,
 * writes its text content as raw bytes with no length or type prefix, flushes, and reports through
 * the task's callback. It stops when either half of the socket is shut down, or when getting the
 * stream fails.
 */
package com.gallatia.nautilus.socket;

import android.text.TextUtils;
import android.util.Log;

import com.gallatia.nautilus.socket.message.BaseMessage;
import com.gallatia.nautilus.socket.message.TextMessage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * 这个线程读取要发送的消息，然后发送到网络上。
 */
public class WriteThread extends Thread {

    private static final String TAG = "WriteThread";

    OutputStream output = null;
    DataOutputStream dataOutput = null;

    private Socket socket;

    public WriteThread(Socket socket) {
        this.socket = socket;
    }
    @Override
    public void run() {
        try {
            output = socket.getOutputStream();
            dataOutput = new DataOutputStream(new BufferedOutputStream(output));
            while (socket != null && (!socket.isInputShutdown()) && !socket.isOutputShutdown()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // A socket shut down while sleeping leaves the queue to the next connection's writer.
                if (socket.isOutputShutdown()) {
                    break;
                }

                // At most one task is taken per pass, so a burst of queued messages drains at
                // roughly one per second.
                SendTask sendTask = MessageQueue.getInstance().nextMessage();
                if (sendTask == null) {
                    continue;
                }
                SendTask.SendCallback callback = sendTask.getCallback();
                BaseMessage baseMsg = sendTask.getMessage().getMessage();
                if (baseMsg == null) {
                    // Invalid message.
                    continue;
                }

                // Every queued message must be a TextMessage. Any other BaseMessage subtype throws
                // ClassCastException here, which no catch in run handles, so the thread ends.
                TextMessage msg = (TextMessage) baseMsg;
                sendMessage(msg, callback);
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void sendMessage(TextMessage msg, SendTask.SendCallback callback) {
        // Empty content is dropped without calling either callback method.
        if (dataOutput == null || msg == null || TextUtils.isEmpty(msg.content)) {
            return;
        }
        Log.i(TAG, "send to client: " + msg.content);

        try {
            // getBytes uses the platform default charset and no delimiter is written, so the
            // receiver has to find message boundaries itself.
            byte[] buf = msg.content.getBytes();
            dataOutput.write(buf);
            dataOutput.flush();
            if (callback != null) {
                callback.onSent();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailed();
            }
        }

    }
}
