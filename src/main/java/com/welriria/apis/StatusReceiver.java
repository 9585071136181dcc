package com.welriria.apis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** The track detail page's name for {@link StravaReceiver}: each broadcast goes to one of its kind. */
public final class StatusReceiver extends BroadcastReceiver {
    public final StravaReceiver receiver;

    public StatusReceiver(int kind) {
        this.receiver = new StravaReceiver(kind);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        receiver.onReceive(context, intent);
    }
}
