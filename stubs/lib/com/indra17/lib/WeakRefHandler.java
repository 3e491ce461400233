// Small stand-in written for this project for the maker's com.indra17.lib library, which is served nowhere.
package com.indra17.lib;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly and hands it each message.
 */
public class WeakRefHandler extends Handler {
    public interface IOnHandlerMessage {
        void handleMessage(Message msg);
    }

    final WeakReference<IOnHandlerMessage> owner;

    public WeakRefHandler(IOnHandlerMessage owner) {
        super(Looper.getMainLooper());
        this.owner = new WeakReference<IOnHandlerMessage>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        IOnHandlerMessage o = owner.get();
        if (o != null) o.handleMessage(msg);
    }
}
