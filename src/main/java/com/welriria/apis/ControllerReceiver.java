package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

/** The track page's name for {@link ControllerBroadcastReceiver}: each broadcast goes to one of its type. */
public final class ControllerReceiver extends BroadcastReceiver {
    public final ControllerBroadcastReceiver receiver;

    public ControllerReceiver(Fragment target, int type) {
        this.receiver = new ControllerBroadcastReceiver(target, type);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        receiver.onReceive(context, intent);
    }
}
