/*
 * Receiver that recreates the gateway service after the same checks as the boot receiver: the
 * enabled flag must be set and the stored token must be non-blank.
 */
package me.obbenia.smsgateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Recria o serviço foreground se a gateway estiver ativa e existir um token.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (!Prefs.isEnabled(context)) return;
        if (Prefs.getToken(context).isEmpty()) return;
        // Reached only when both stored preferences allow it.
        SmsGatewayService.start(context);
    }
}
