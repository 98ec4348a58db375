/*
 * Starts BroadcastService whenever this receiver gets a broadcast; BroadcastService uses
 * REQUEST_CODE to rebuild the matching alarm PendingIntent so it can cancel it.
 */
package com.BelveTra.TeeGrizzley;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BackgroundReceiver extends BroadcastReceiver {
    public static final int REQUEST_CODE = 13371;

    @Override
    public void onReceive(Context context, Intent intent) {
        // start the lives service
        Intent livesIntent = new Intent(context, BroadcastService.class);
        context.startService(livesIntent);
    }
}
