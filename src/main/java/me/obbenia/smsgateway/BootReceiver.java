/*
 * Broadcast receiver that starts the gateway service only when the stored enabled flag is true and
 * a non-blank token is stored.
 */
package me.obbenia.smsgateway;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Re-arranca o serviço após um reboot, mas apenas se a gateway foi ativada
 * pelo utilizador e existe um token configurado.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        if (!Prefs.isEnabled(context)) return;
        // getToken trims, so a token made only of whitespace counts as empty here.
        if (Prefs.getToken(context).isEmpty()) return;
        SmsGatewayService.start(context);
    }
}
