/*
 * Calls AlarmHelper.setupAlarm whenever this receiver fires, ignoring null intents, so the
 * scheduled checks resume after the device restarts.
 */
package ch.zalvotra.android.digitecdaily;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * setup alarm on system boot
 */
public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;

        AlarmHelper.setupAlarm(context);
    }
}
