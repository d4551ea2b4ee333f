/*
 * Checks that both the boot broadcast and RestartReceiver start the service only while the gateway
 * is enabled and a non-blank token is stored. Also checks that removing the task schedules an
 * alarm whose operation starts the service again.
 */
package me.obbenia.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the broadcast and idles the main looper so the receiver runs. Returns the class of the
     * next recorded service start, or null. Each read consumes the recorded start, so one call
     * sees only the start caused by its own broadcast.
     */
    private String startedBy(Intent broadcast) {
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bootAndRestartStartTheServiceOnlyWhileEnabledWithAToken() {
        // Both intents go through the same three cases: disabled with a token, enabled with a
        // blank token, and enabled with a token.
        for (Intent broadcast : new Intent[] {
                new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(app, RestartReceiver.class)}) {
            Prefs.setEnabled(app, false);
            Prefs.setToken(app, "tok");
            assertNull(startedBy(broadcast));
            Prefs.setEnabled(app, true);
            // A token of one space is expected to count as no token.
            Prefs.setToken(app, " ");
            assertNull(startedBy(broadcast));
            Prefs.setToken(app, "tok");
            assertEquals(SmsGatewayService.class.getName(), startedBy(broadcast));
        }
    }

    @Test
    public void removedTaskRestartsTheServiceThroughAnAlarm() throws Exception {
        Prefs.setEnabled(app, true);
        Prefs.setToken(app, "tok");
        // The service is only created, with no start command, before its task is reported removed.
        Robolectric.buildService(SmsGatewayService.class).create().get().onTaskRemoved(null);

        // Nothing advances time here, so sending the scheduled alarm's operation by hand stands
        // for the alarm going off.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SmsGatewayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
