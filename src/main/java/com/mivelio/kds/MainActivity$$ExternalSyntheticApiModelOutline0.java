/*
 * Calls the three-argument registerReceiver on the given activity, passing receiver, filter and
 * flags through and returning its result.
 */
package com.mivelio.kds;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static Intent m(MainActivity activity, BroadcastReceiver receiver, IntentFilter filter, int i) {
        return activity.registerReceiver(receiver, filter, i);
    }
}
