/*
 * Checks that the application class starts crash reporting and analytics and that the manifest's
 * push services log what they receive. Services are found through the package manager by action
 * and run with Robolectric. Their output is read back from ShadowLog by tag, so each assertion
 * depends on the exact log text and order.
 */
package com.valvador.hidechat;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** The application's crash reporting and analytics, and the push services as the host starts them. */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {
    /**
     * Keeps only the message text of the log items for one tag, in logging order.
     */
    private static List<String> logs(String tag) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) lines.add(item.msg);
        return lines;
    }

    /** Starts the service the manifest registers for the action, with the given extras. */
    private static void deliver(String action, String... extras) throws Exception {
        // Limiting the intent to this package means the query matches only services this app's
        // manifest registers; exactly one is required.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        // Extras come as alternating key and value pairs; an odd count would run past the end of
        // the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Class<?> service = Class.forName(found.get(0).serviceInfo.name);
        // The service class named by the manifest is built and started with the intent; the stub
        // base classes dispatch on its action.
        Robolectric.buildService(service.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
    }

    @Test
    public void applicationStartsCrashReportingAndAnalytics() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MaskViewApplication);
        // The first Fabric line names the Crashlytics kit; opening the About screen then logs a
        // current_page event with its screen name.
        assertEquals("Started kit com.crashlytics.android.Crashlytics for com.valvador.hidechat", logs("Fabric").get(0));
        Robolectric.buildActivity(AboutUsActivity.class).setup();
        assertTrue(logs("FirebaseAnalytics").contains("current_page: screen_name=About Activity"));
    }

    @Test
    public void pushMessageIsLogged() throws Exception {
        // Expected order is sender, then data, then notification body. The data map holds only
        // "offer", because the stub message takes "from" and "notification_body" out of it.
        deliver("com.google.firebase.MESSAGING_EVENT", "from", "sender-1", "notification_body", "Hello", "offer", "10");
        assertEquals(List.of("From: sender-1", "Message data payload: {offer=10}", "Message Notification Body: Hello"),
                logs("MyFirebaseMsgService"));
    }

    @Test
    public void pushWithoutDataOrNotificationLogsOnlySender() throws Exception {
        // With no data and no notification, only the sender line is logged.
        deliver("com.google.firebase.MESSAGING_EVENT", "from", "sender-2");
        assertEquals(List.of("From: sender-2"), logs("MyFirebaseMsgService"));
    }

    @Test
    public void tokenRefreshIsLoggedWithoutTheToken() throws Exception {
        deliver("com.google.firebase.INSTANCE_ID_EVENT");
        assertEquals(List.of("Refreshed token received"), logs("MyFirebaseIIDService"));
        // The stub token is made once per process, so this is the same value the service could
        // have read; no log line may contain it.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            assertFalse(item.msg.contains(FirebaseInstanceId.getInstance().getToken()));
    }
}
