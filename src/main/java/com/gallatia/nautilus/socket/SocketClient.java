package com.gallatia.nautilus.socket;

import cz.msebera.android.httpclient.Header;

import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.gallatia.nautilus.SysApplication;
import com.gallatia.nautilus.socket.message.TextMessage;
import com.gallatia.nautilus.util.DeviceInfoUtil;
import com.gallatia.nautilus.util.NautilusApi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient {
    private Socket socket; // 唯一会被用到的 socket 对象
    // 单例
    private static final SocketClient INSTANCE = new SocketClient();

    private SocketClient() {
    }

    public static SocketClient getInstance() {
        return INSTANCE;
    }

    /**
     * 连接服务器主函数。
     */
    public void fetchServerAndConnect() {
        // Only fetches and connects when there is no socket or it is closed.
        if (socket == null || socket.isClosed()) {
            NautilusApi.getSocketInfo(new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        // Expects {code, data: {hostname, port}}. Any nonzero code does nothing. A
                        // missing field throws, and the catch below logs it.
                        JSONObject object = JSONObject.parseObject(new String(responseBody));
                        int code = object.getInteger("code");
                        // Checked again here: a second call made while this request was in flight
                        // must not open a second connection.
                        if (code == 0 && (socket == null || socket.isClosed())) {
                            socket = new Socket();
                            ConnectThread connectThread = new ConnectThread(object.getJSONObject("data").getString("hostname"), object.getJSONObject("data").getInteger("port"));
                            connectThread.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }

    /**
     * Shuts down both directions so the writer loop exits and the reader hits end of stream. Then
     * polls in 1 ms steps until both flags report shutdown before closing.
     */
    public void disconnect() {
        if (socket == null) {
            return;
        }
        try {
            socket.shutdownInput();
            socket.shutdownOutput();
            do {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (!socket.isInputShutdown() || !socket.isOutputShutdown());
            socket.close();
            socket = null;
        } catch (Exception e) {
            e.printStackTrace();
            // A socket still connecting cannot be shut down: it is closed and cleared as well, so
            // its connect fails and the next fetchServerAndConnect starts a new connection.
            try {
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            socket = null;
        }
    }

    /**
     * 连接服务器的线程。
     */
    class ConnectThread extends Thread {
        String host;
        int port;
        // The socket assigned for this attempt, kept even if disconnect clears the field meanwhile.
        Socket socket = SocketClient.this.socket;

        public ConnectThread(String host, int port) {
            this.host = host;
            this.port = port;
        }
        @Override
        public void run() {
            try {
                // The socket was assigned when the server answered, so fetchServerAndConnect sees a
                // non-null, not-closed socket during the attempt.
                // Gives up after 5 seconds (5 * 1000 ms).
                socket.connect(new InetSocketAddress(host, port), 5 * 1000);
                socket.setKeepAlive(true);

                // These threads start only after the connect succeeds.
                new ReadThread(socket).start();
                new WriteThread(socket).start();
                new HeartbeatThread(socket).start();

                // Login is queued after the writer has started, and it is sent on the writer's
                // next poll.
                sendLoginMessage();

            } catch (SocketException e) {
                e.printStackTrace();
                close();
            } catch (IOException e) {
                e.printStackTrace();
                close();
            }
        }

        /** Releases a socket whose connect failed, so the next fetchServerAndConnect connects again. */
        private void close() {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds login JSON with userId, device, action and hardId. Any failure, such as missing user
     * info, is logged and nothing is queued.
     */
    private void sendLoginMessage() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", SysApplication.getUserInfo().getId());
            jsonObject.put("device", "android");
            jsonObject.put("action", "login");
            jsonObject.put("hardId", DeviceInfoUtil.getDeviceId(SysApplication.getInstance()));
            String login = jsonObject.toString();
            TextMessage textMessage = new TextMessage();
            textMessage.content = login;
            MessageHolder message = new MessageHolder();
            message.setMessage(textMessage);
            SendTask sender = new SendTask(message, null);
            MessageQueue.getInstance().enqueue(sender);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
