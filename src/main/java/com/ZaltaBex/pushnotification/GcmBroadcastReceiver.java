package com.ZaltaBex.pushnotification;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * This {@code WakefulBroadcastReceiver} takes GCM messages and scheduled local
 * notifications and hands them, extras kept, to {@link GcmIntentService}
 * while holding a wake lock.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // The explicit component sends GCM and alarm intents alike to GcmIntentService, whatever
        // their action, with their extras kept.
        ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The wake lock is held until the service passes this same intent to
        // completeWakefulIntent.
        startWakefulService(context, intent.setComponent(comp));
        // Only an ordered broadcast carries a result; RESULT_OK reports the message as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
