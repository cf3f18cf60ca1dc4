/*
 * Robolectric tests for starting and stopping the curtain from the main screen's centre button,
 * which is found by its "centre" content description. With overlay permission the button starts
 * FloatHeadService, shows a toast, adds a hint view once and records that the hint was shown.
 * Without the permission a confirmation dialog leads to a permission screen for result, and the
 * result handler checks the permission again. A build.prop file under ANDROID_ROOT decides which
 * permission screen applies, and a long press stops a running curtain.
 */
package com.valvador.hidechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.valvador.hidechat.MaskViewHandler.FloatHeadService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

/** The main screen's centre button starts the curtain through the permission paths; a long press stops it. */
@RunWith(RobolectricTestRunner.class)
public class CurtainStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * popupDevice writes this file so the device reads as one that needs the popup-window
     * permission. It is deleted after each test so that other tests see an ordinary device.
     */
    private final File buildProp = new File(System.getenv("ANDROID_ROOT"), "build.prop");
    private MainScreenActivity main;
    private View centre;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCurtain();
        main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // The centre button is looked up by its content description rather than by an id,
        // searching only within the space view.
        main.findViewById(R.id.space).findViewsWithText(found, "centre", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        centre = found.get(0);
    }

    @After
    public void removeBuildProp() {
        buildProp.delete();
    }

    @Test
    public void withOverlayPermissionCentreStartsServiceWithToastAndOneTimeHint() {
        ShadowSettings.setCanDrawOverlays(true);
        // Idling after the click lets the hint view be added to the window before its parent is
        // checked.
        centre.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceStarted());
        assertEquals("Curtain on. Tap floating icon to open it.", TestSupport.toast());
        // The tap-target hint is attached straight to the activity's decor view, and the hintShown
        // preference keeps it from being shown again.
        assertEquals(main.getWindow().getDecorView(), main.tapTargetView.getParent());
        assertTrue(new Preferences(main).getBoolean("hintShown"));

        TestSupport.markCurtainRunning(app);
        centre.performClick();
        // Once the curtain counts as running, another click starts nothing and only repeats the
        // instruction in a different toast.
        assertFalse(serviceStarted());
        assertEquals("Curtain already on. Tap floating icon to open it.", TestSupport.toast());
    }

    @Test
    public void longPressStopsTheCurtainOnlyWhileItRuns() {
        centre.performLongClick();
        // A long press while the curtain is off stops nothing and returns quietly.
        assertNull(shadowOf(app).getNextStoppedService());
        TestSupport.markCurtainRunning(app);
        centre.performLongClick();
        assertEquals(FloatHeadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("Curtain closed", TestSupport.toast());
    }

    @Test
    public void withoutOverlayPermissionConfirmOpensOverlaySettingsAndResultRechecks() {
        ShadowActivity.IntentForResult request = confirm("System overlay permission");
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The overlay settings screen is opened for this package only, through a package: Uri.
        assertEquals(Uri.parse("package:" + app.getPackageName()), request.intent.getData());
        assertEquals(16, request.requestCode);

        // The result code plays no part. A cancel is rechecked against the real permission, so
        // nothing starts while it is still missing and the curtain starts once it has been
        // granted.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(serviceStarted());
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(serviceStarted());
    }

    @Test
    public void popupPermissionDeviceConfirmOpensPermissionEditorAndResultRechecks() throws Exception {
        // MODE_ERRORED makes the app-op check fail, so this MIUI-marked device has to ask for the
        // popup permission.
        popupDevice(AppOpsManager.MODE_ERRORED);
        ShadowActivity.IntentForResult request = confirm("Display popup window permission");
        assertEquals("miui.intent.action.APP_PERM_EDITOR", request.intent.getAction());
        assertEquals(app.getPackageName(), request.intent.getStringExtra("extra_pkgname"));
        assertEquals(16, request.requestCode);

        // RESULT_OK alone does not start the curtain. Only the app-op mode turning to MODE_ALLOWED
        // does.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(serviceStarted());
        popupDevice(AppOpsManager.MODE_ALLOWED);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(serviceStarted());
    }

    @Test
    public void popupPermissionDeviceWithoutEditorOpensAppDetails() throws Exception {
        popupDevice(AppOpsManager.MODE_ERRORED);
        // With activity checking on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. Here only the app-details intent is registered, so the
        // permission editor intent cannot be started.
        shadowOf(app).checkActivities(true);
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", app.getPackageName(), null));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());

        confirm("Display popup window permission");
        // filterEquals compares action and data, so this checks that the fallback opens this
        // package's app-details screen.
        assertTrue(details.filterEquals(shadowOf(main).getNextStartedActivity()));
    }

    private ShadowActivity.IntentForResult confirm(String message) {
        centre.performClick();
        // The dialog is the support-library AlertDialog, so the cast and its message view come
        // from that class rather than the framework one.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains(message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the next activity started for result, or null if the confirmation started none.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** A device whose build.prop names the popup permission, with that app op in the given mode. */
    private void popupDevice(int mode) throws Exception {
        buildProp.getParentFile().mkdirs();
        // A single MIUI version-name key is enough for the device to count as needing the special
        // permission.
        Files.write(buildProp.toPath(), "ro.miui.ui.version.name=V12\n".getBytes());
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), app.getPackageName(), mode);
    }

    private boolean serviceStarted() {
        // getNextStartedService consumes the intent, so a second call only sees later starts.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent != null && intent.getComponent().getClassName().equals(FloatHeadService.class.getName());
    }
}
