/*
 * Tests of SmsGatewayService against a FakeServer on a free local port. They cover single and
 * multipart sends with their sent, delivered and failed reports, a rejected token, other HTTP
 * errors, a missing SEND_SMS and the preferred SIM. Each test queues jobs, starts the service and
 * waits with FakeServer.await while the main looper runs. It then plays the radio with
 * FakeServer.radio and reads the reports in arrival order.
 */
package me.obbenia.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.os.Looper;
import android.telephony.SmsManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class SmsGatewayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeServer server;
    private ServiceController<SmsGatewayService> service;

    @Before
    public void setUp() throws Exception {
        // A fresh server per test, so jobs, reports and pollStatus never carry over.
        server = new FakeServer();
        Prefs.setServerUrl(app, server.url());
        Prefs.setToken(app, "tok");
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Gives the phone subscription 1 in slot 0, whose SmsManager radio() observes.
        FakeServer.phoneWithSim(app);
    }

    @After
    public void tearDown() {
        // The service is destroyed before the server closes, so it is not left polling a closed
        // port.
        if (service != null) service.destroy();
        server.close();
    }

    private void startService() {
        // startCommand passes flags 0 and start id 1.
        service = Robolectric.buildService(SmsGatewayService.class).create().startCommand(0, 1);
    }

    private ShadowSmsManager radio() {
        // Every job uses sim_slot 0, and without a preferred SIM the tests expect it to go out on
        // subscription 1, the SIM in slot 0.
        return shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(1));
    }

    private static String job(String id, String message) {
        // The message is inserted into the JSON unescaped, so test texts must not contain quotes
        // or backslashes.
        return "{\"id\":\"" + id + "\",\"to\":\"+351910000000\",\"message\":\"" + message + "\",\"sim_slot\":0}";
    }

    private void assertReport(String id, String status, String error) throws Exception {
        // nextReport waits up to ten seconds for each report, and reports are checked in the order
        // they arrived.
        JSONObject report = new JSONObject(server.nextReport());
        assertEquals(id, report.getString("id"));
        assertEquals(status, report.getString("status"));
        assertEquals(error, report.getString("error"));
    }

    @Test
    public void polledJobIsSentAndReportedSent() throws Exception {
        server.jobs.add(job("j1", "Olá"));
        startService();

        assertTrue(FakeServer.await(() -> radio().getLastSentTextMessageParams() != null));
        ShadowSmsManager.TextSmsParams sms = radio().getLastSentTextMessageParams();
        assertEquals("+351910000000", sms.getDestinationAddress());
        assertEquals("Olá", sms.getText());
        // The query must begin with the long-poll timeout of 25 followed by a battery parameter.
        assertTrue(server.lastQuery, server.lastQuery.startsWith("timeout=25&battery="));

        FakeServer.radio(app, sms.getSentIntent(), Activity.RESULT_OK);
        assertReport("j1", "sent", "");
        assertEquals(1, Prefs.getSentCount(app));
        assertEquals("Telefone 1", Prefs.getDeviceName(app));
        assertEquals("ONLINE", SmsGatewayService.currentState);
    }

    @Test
    public void longJobGoesInPartsAndIsReportedSentOnceThenDeliveredOnce() throws Exception {
        // 25 characters repeated 8 times gives 200, more than one SMS holds, and the test expects
        // 2 parts.
        String text = "Mensagem longa de teste. ".repeat(8);
        server.jobs.add(job("j2", text));
        startService();

        assertTrue(FakeServer.await(() -> radio().getLastSentMultipartTextMessageParams() != null));
        ShadowSmsManager.TextMultipartParams sms = radio().getLastSentMultipartTextMessageParams();
        assertEquals(text, String.join("", sms.getParts()));
        List<PendingIntent> sent = sms.getSentIntents();
        List<PendingIntent> delivered = sms.getDeliveryIntents();
        assertEquals(2, sent.size());

        FakeServer.radio(app, sent.get(0), Activity.RESULT_OK);
        // After only the first part is confirmed, nothing is counted or reported yet; a job counts
        // as sent once all its parts are.
        assertEquals(0, Prefs.getSentCount(app));
        FakeServer.radio(app, sent.get(1), Activity.RESULT_OK);
        assertReport("j2", "sent", "");
        // Only the last part carries a delivery intent, so exactly one delivered report follows.
        assertNull(delivered.get(0));
        FakeServer.radio(app, delivered.get(1), Activity.RESULT_OK);
        assertReport("j2", "delivered", "");
        // The delivered report does not raise the sent count a second time.
        assertEquals(1, Prefs.getSentCount(app));
    }

    @Test
    public void failedPartIsReportedFailedWithItsReasonAndLaterPartsDoNotCountAsSent() throws Exception {
        server.jobs.add(job("j3", "Mensagem longa de teste. ".repeat(8)));
        startService();

        assertTrue(FakeServer.await(() -> radio().getLastSentMultipartTextMessageParams() != null));
        List<PendingIntent> sent = radio().getLastSentMultipartTextMessageParams().getSentIntents();
        // The first part fails and the second succeeds. The job must still be reported failed,
        // with the first part's reason, counted once as failed and never as sent.
        FakeServer.radio(app, sent.get(0), SmsManager.RESULT_ERROR_RADIO_OFF);
        FakeServer.radio(app, sent.get(1), Activity.RESULT_OK);
        assertReport("j3", "failed", "Modo avião / rádio desligado");
        assertEquals(1, Prefs.getFailedCount(app));
        assertEquals(0, Prefs.getSentCount(app));
    }

    @Test
    public void rejectedTokenDisablesAndStopsTheGateway() throws Exception {
        // Every poll is answered 401 with an empty body.
        server.pollStatus = 401;
        startService();

        assertTrue(FakeServer.await(() -> shadowOf(service.get()).isStoppedBySelf()));
        assertEquals("Token inválido ou revogado (HTTP 401)", SmsGatewayService.lastError);
        assertEquals(false, Prefs.isEnabled(app));
    }

    @Test
    public void otherHttpStatusShowsErrorInTheNotificationAndPollsAgain() throws Exception {
        server.pollStatus = 500;
        startService();

        // An HTTP 500 sets the state to ERROR and shows the error in the notification. Once polls
        // succeed again the notification returns to online, which shows the service kept polling.
        assertTrue(FakeServer.await(() -> FakeServer.notificationText(app).equals("Erro: Servidor respondeu HTTP 500")));
        assertEquals("ERROR", SmsGatewayService.currentState);
        server.pollStatus = 200;
        assertTrue(FakeServer.await(() -> FakeServer.notificationText(app).startsWith("Online • Pronto a enviar SMS")));

        // Tapping the notification must open the screen.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(701).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutSendSmsPermissionTheJobIsReportedFailed() throws Exception {
        // Revokes the SEND_SMS grant that setUp gave.
        shadowOf(app).denyPermissions(Manifest.permission.SEND_SMS);
        server.jobs.add(job("j4", "Olá"));
        startService();

        assertReport("j4", "failed", "Permissão SEND_SMS não concedida na app Android.");
        assertEquals(1, Prefs.getFailedCount(app));
        // The job fails before anything reaches the radio.
        assertNull(radio().getLastSentTextMessageParams());
    }

    @Test
    public void preferredSimIsUsedInsteadOfTheJobsSlot() throws Exception {
        // Sub id 2 in slot 1 does not match the job's sim_slot 0. The text must still go out on
        // subscription 2, and nothing may reach subscription 1.
        Prefs.setPreferredSim(app, 2, 1, "SIM 2");
        server.jobs.add(job("j5", "Olá"));
        startService();

        ShadowSmsManager sim2 = shadowOf(app.getSystemService(SmsManager.class).createForSubscriptionId(2));
        assertTrue(FakeServer.await(() -> sim2.getLastSentTextMessageParams() != null));
        assertNull(radio().getLastSentTextMessageParams());
    }
}
