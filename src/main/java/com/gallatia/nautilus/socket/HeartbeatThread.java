package com.gallatia.nautilus.socket;

import com.gallatia.nautilus.socket.message.TextMessage;

import java.net.Socket;

/**
 * Queues a "beat" text message every 30 seconds (30 * 1000 ms), with no callback, until its
 * socket is closed.
 */
public class HeartbeatThread extends Thread {

    private Socket socket;

    public HeartbeatThread(Socket socket) {
        this.socket = socket;
    }

    @Override
    public void run() {
        while (true) {
            try {
                Thread.sleep(30 * 1000);
            } catch (InterruptedException e) {
                // An interrupted sleep does not end the loop; a closed socket or an exception
                // while queueing does.
                e.printStackTrace();
            }
            if (socket.isClosed()) {
                return;
            }
            try {
                TextMessage textMessage = new TextMessage();
                textMessage.content = "beat";
                MessageHolder message = new MessageHolder();
                message.setMessage(textMessage);
                SendTask sender = new SendTask(message, null);
                MessageQueue.getInstance().enqueue(sender);
            } catch (Exception e) {
                return;
            }
        }
    }
}
