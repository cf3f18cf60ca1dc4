/*
 * Checks what the main screen does on launch and what its buttons start, plus the About screen and
 * FileHelper's snackbars and toasts. Each test launches activities through Robolectric, idles the
 * main looper, and then reads the results Robolectric records: dialogs, started intents, log
 * lines, preferences and toasts. Started intents are taken off a queue one at a time, so the
 * assertions must follow the order of the clicks. onlyHandled turns on strict activity resolution,
 * which makes the app fall back from app-specific links to web links.
 */
package com.valvador.hidechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Main screen launch dialogs, bottom bar, video link, About screen and FileHelper messages. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenExtrasTest {
    /**
     * Store path shared by the market and web links, so each assertion adds only the scheme and
     * host.
     */
    private static final String STORE = "details?id=com.valvador.hidechat&rdid=com.valvador.hidechat";

    @Before
    public void setUp() throws Exception {
        // Clears MaskViewHandler's static instance by reflection, so this test's activity gets a
        // fresh handler instead of one left by an earlier test.
        TestSupport.resetCurtain();
        // The rating dialog (session(5)) shows when its own counter has reached 5.
        RuntimeEnvironment.getApplication().getSharedPreferences("RatingDialog", 0).edit().putInt("session_count", 5).commit();
    }

    /**
     * setup() drives the activity to resumed and visible; idling the main looper then runs tasks
     * the activity posted, before the test looks at dialogs or logs.
     */
    private static MainScreenActivity launch(Intent intent) {
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * Takes the next started intent off the recorded queue, so repeated calls return the intents
     * in the order they were started, and null once none are left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Used where the app starts a chooser: the real intent sits in EXTRA_INTENT, and its action is
     * checked before it is returned.
     */
    private static Intent chosen(String action) {
        Intent inner = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }

    /** Turns on activity checks, with one app that handles the given link. */
    private static void onlyHandled(String uri) {
        // The ResolveInfo registers an outside viewer for exactly this web link; with
        // checkActivities on, starting any intent with no matching activity (such as the market or
        // app scheme) throws, and the later assertions expect the web fallback.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Viewer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Reads the flag the app stores once the tooltip is done with.
     */
    private static boolean tooltipShown() {
        return new Preferences(RuntimeEnvironment.getApplication()).getBoolean("toolTipShown");
    }

    /**
     * findViewsWithText matches case-insensitive substrings of text or content description,
     * depending on the flags.
     */
    private static ArrayList<View> find(View root, String text, int flags) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, flags);
        return found;
    }

    @Test
    public void plainLaunchShowsRatingTooltipAndUpdateCheck() {
        // The rating dialog appears because setUp preset its session counter; the first AppUpdater
        // line ends with the stub's fixed "no update found".
        launch(null);
        assertTrue(ShadowDialog.getLatestDialog() instanceof RatingDialog);
        assertTrue(tooltipShown());
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").get(0).msg.endsWith("no update found"));
    }

    @Test
    public void actionLaunchShowsNoneAndTooltipShowsOnce() throws Exception {
        // A launch that carries an "action" extra shows no rating dialog or tooltip and runs no
        // update check.
        MainScreenActivity main = launch(new Intent().putExtra("action", "theme"));
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(tooltipShown());
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").isEmpty());

        main = launch(null);
        // Setting the flag back to false before dismissing proves that dismiss itself stores it as
        // true; after the reset, a fresh launch creates no tooltip.
        new Preferences(main).putBoolean("toolTipShown", false);
        main.tooltip.dismiss();
        assertTrue(tooltipShown());
        TestSupport.resetCurtain();
        assertNull(launch(null).tooltip);
    }

    @Test
    public void ratingOpensStoreOrWebOrFeedbackMail() {
        launch(null);
        RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
        // Five stars go straight to the market link; one star opens the feedback form, and
        // submitting it sends the typed text by mail through a chooser.
        dialog.getRatingBarView().setRating(5f);
        assertEquals("market://" + STORE, next().getDataString());
        dialog.getRatingBarView().setRating(1f);
        ((TextView) dialog.findViewById(R.id.dialog_rating_feedback)).setText("More colours");
        dialog.getFormSumbitTextView().performClick();
        assertEquals("More colours", chosen(Intent.ACTION_SENDTO).getStringExtra(Intent.EXTRA_TEXT));

        // Four stars also reach the store, and with the market scheme unresolved the web link is
        // started.
        onlyHandled("https://play.google.com/store/apps/" + STORE);
        dialog.getRatingBarView().setRating(4f);
        assertEquals("https://play.google.com/store/apps/" + STORE, next().getDataString());
    }

    @Test
    public void bottomBarItems() {
        MainScreenActivity main = launch(null);
        // The bottom bar's items carry their names as content descriptions, so they are found that
        // way rather than by visible text.
        View bar = main.findViewById(R.id.space);
        int byDescription = View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION;
        find(bar, "About App", byDescription).get(0).performClick();
        assertEquals(AboutUsActivity.class.getName(), next().getComponent().getClassName());
        find(bar, "Send Feedback", byDescription).get(0).performClick();
        Intent mail = chosen(Intent.ACTION_SENDTO);
        // The data string is decoded before comparing, because a mailto URI may be
        // percent-encoded.
        assertEquals("mailto:feedback@mail.example", Uri.decode(mail.getDataString()));
        assertEquals("Screen Curtain feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        find(bar, "Rate App", byDescription).get(0).performClick();
        assertEquals("market://" + STORE, next().getDataString());
        find(bar, "Share App", byDescription).get(0).performClick();
        assertTrue(chosen(Intent.ACTION_SEND).getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/" + STORE));

        // A long press shows the item's name in a styled toast, read through TestSupport.toast.
        find(bar, "Rate App", byDescription).get(0).performLongClick();
        assertEquals("Rate App", TestSupport.toast());
    }

    @Test
    public void videoButtonOpensYouTubeOrWeb() {
        MainScreenActivity main = launch(null);
        main.findViewById(R.id.playVideo).performClick();
        // The app-scheme video link comes first; with only a web viewer registered, the second
        // click falls back to the web watch link.
        assertEquals("vnd.youtube:EqohW_Gvlxk", next().getDataString());
        onlyHandled("https://www.youtube.com/watch?v=EqohW_Gvlxk");
        main.findViewById(R.id.playVideo).performClick();
        assertEquals("https://www.youtube.com/watch?v=EqohW_Gvlxk", next().getDataString());
    }

    @Test
    @Config(qualifiers = "night")
    public void aboutScreen() {
        // Exactly one view under mainView contains the version text.
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals(1, find(about.findViewById(R.id.mainView), "Version 1.0", View.FIND_VIEWS_WITH_TEXT).size());
        assertEquals("More Information", about.getSupportActionBar().getTitle());
        // Although the night qualifier is set, the screen leaves the default night mode at NO. The
        // default is static AppCompat state, so it is restored to FOLLOW_SYSTEM to keep it from
        // leaking into later tests.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        shadowOf(about).clickMenuItem(android.R.id.home);
        assertTrue(about.isFinishing());
    }

    private static int snackbarColour(AboutUsActivity about, String msg) {
        // The looper is idled so the queued snackbar is actually shown. Two parents up from its
        // text view is the snackbar view, whose background is a plain ColorDrawable holding the
        // colour.
        shadowOf(Looper.getMainLooper()).idle();
        View text = find(about.getWindow().getDecorView(), msg, View.FIND_VIEWS_WITH_TEXT).get(0);
        return ((ColorDrawable) ((View) text.getParent().getParent()).getBackground()).getColor();
    }

    @Test
    public void snackbarAndToastColours() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        FileHelper helper = new FileHelper(about);
        // An empty message shows no snackbar, so no snackbar_text view appears even after idling.
        helper.showSnackbar(about, "", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(about.findViewById(R.id.snackbar_text));
        helper.showSnackbar(about, "Done", true);
        // Success uses colorPrimary and failure uses red_bg.
        assertEquals(about.getColor(R.color.colorPrimary), snackbarColour(about, "Done"));
        helper.showSnackbar(about, "Failed", false);
        assertEquals(about.getColor(R.color.red_bg), snackbarColour(about, "Failed"));

        helper.showToast(about, "Hi", R.color.black);
        TextView toast = (TextView) ShadowToast.getLatestToast().getView();
        // The toast view is a TextView with white text on a rounded background in the requested
        // colour (black here).
        assertEquals(0xFFFFFFFF, toast.getCurrentTextColor());
        assertEquals(0xFF000000, ((GradientDrawable) toast.getBackground()).getColor().getDefaultColor());
    }
}
