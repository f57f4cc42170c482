package com.zenvinex.dcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the terminating result of background Termux commands. */
public final class TermuxCommandResultReceiver extends BroadcastReceiver {
    /**
     * Only records the result and releases the waiting caller; no work is done here.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        TermuxCommandBridge.deliver(intent);
    }
}
