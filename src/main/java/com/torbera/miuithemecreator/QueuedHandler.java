/*
 * Handler that, while paused, queues a copy of each delivered message, and on resume re-sends the
 * queued copies in arrival order to processMessage.
 */
package com.torbera.miuithemecreator;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.Queue;

abstract class QueuedHandler extends Handler {

    private final Queue<Message> pendingMessages = new LinkedList<>();

    private boolean paused = false;

    final void pause() {
        paused = true;
    }

    final void resume() {
        paused = false;
        while (pendingMessages.size() > 0)
            sendMessage(pendingMessages.poll());
    }

    @Override
    public final void handleMessage(Message msg) {
        if (paused) {
            Message m = new Message();
            // A copy is queued because the looper recycles the original Message once handleMessage
            // returns.
            m.copyFrom(msg);
            pendingMessages.add(m);
        } else
            processMessage(msg);
    }

    protected abstract void processMessage(Message msg);

}
