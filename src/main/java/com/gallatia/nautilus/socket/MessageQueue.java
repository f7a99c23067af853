/*
 * Process-wide FIFO of SendTasks, created lazily through the holder class. Producers enqueue tasks
 * and the writer polls them without blocking.
 */
package com.gallatia.nautilus.socket;

import java.util.concurrent.LinkedBlockingQueue;

public class MessageQueue {
    LinkedBlockingQueue<SendTask> queue = new LinkedBlockingQueue<>();

    private MessageQueue() {

    }

    private static final class InstanceHolder {
        public static final MessageQueue INSTANCE = new MessageQueue();
    }

    public static MessageQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns null at once when the queue is empty, so callers must poll again later.
     */
    public SendTask nextMessage() {
        return queue != null ? queue.poll() : null;
    }

    public void enqueue(SendTask msg) {
        try {
            if (queue == null) {
                queue = new LinkedBlockingQueue<>();
            }
            queue.put(msg);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
