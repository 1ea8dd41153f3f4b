package com.google.android.vending.expansion.downloader;

/*
 * Stand-in for the store's expansion downloader library: the client's end of the connection to
 * the download service.
 */

import android.content.Context;
import android.os.Messenger;

public interface IStub {
    /** Binds to the download service. */
    void connect(Context c);

    /** Unbinds from the download service. */
    void disconnect(Context c);

    /** The messenger the service sends this client's callbacks to. */
    Messenger getMessenger();
}
