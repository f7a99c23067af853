/*
 * Reads from one socket until it closes or a read fails. Each pass sleeps one second, reads a
 * four-byte type, then takes the bytes already available as the body. The type is only logged. A
 * body that is not blank is logged and sends a sendOutLinkMessageSuccess broadcast through the
 * application instance.
 */
package com.gallatia.nautilus.socket;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.socket.message.TextMessage;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;

/**
 * 这个线程会持续读入网络传过来的数据。
 */
public class ReadThread extends Thread {

    private static final String TAG = "ReadThread";

    InputStream input = null;
    DataInputStream dataInput = null;

    private Socket socket;

    public ReadThread(Socket socket) {
        this.socket = socket;
    }
    @Override
    public void run() {
        try {
            input = socket.getInputStream();
            dataInput = new DataInputStream(new BufferedInputStream(input));
            while (socket != null && !socket.isClosed()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (socket == null || dataInput == null) {
                    return;
                }
                Log.i(TAG, "before readInt");

                // readInt blocks until four bytes arrive and throws EOFException at end of stream.
                // That exception lands in the IOException catch and ends the thread.
                int type = dataInput.readInt();

                Log.i(TAG, "run() -> type: " + type);

                Log.i(TAG, "after readInt");

                // 处理消息
                handleBytes(dataInput);
            }

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Waits for the body's first byte, then consumes the bytes available after the type int.
     */
    private void handleBytes(DataInputStream dataInput) throws IOException {
        try {
            // A body not buffered yet is waited for, so the next readInt does not take it as a type.
            dataInput.mark(1);
            if (dataInput.read() < 0) {
                return;
            }
            dataInput.reset();
            // The body length is whatever available reports once the first byte has arrived,
            // because the stream itself carries no length field.
            int length = dataInput.available();

            byte[] bytes = new byte[length];
            dataInput.read(bytes);

            // Decoded with the platform default charset.
            String text = new String(bytes);

            if (!TextUtils.isEmpty(text.trim())) {
                TextMessage msg = new TextMessage();
                msg.content = text;
                Log.i(TAG, text);

                // A blank or whitespace-only body sends no broadcast.
                Intent intent = new Intent("sendOutLinkMessageSuccess");
                SysApplication.getInstance().sendBroadcast(intent);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    private void discard(DataInputStream dataInput) {
    }
}
