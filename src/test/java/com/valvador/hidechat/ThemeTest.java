/*
 * Checks the theme chooser: picking and applying a theme, how the stored choice preselects a page,
 * how cards scale and rise while paging, and how the applied theme reaches the main screen and the
 * open curtain. Images load asynchronously, so colourOf polls the looper and real time until a
 * bitmap arrives and then samples its centre. The tests share state through Preferences and the
 * MaskViewHandler singleton, which setUp clears.
 */
package com.valvador.hidechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Job 5: the theme screen, its apply button, card scaling and the main screen's theme. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThemeTest {
    // Centre colours of theme 1 and theme 3 (thumbnail and full image share them).
    static final int THEME_1 = 0xff1565c0, THEME_3 = 0xff6a1b9a;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCurtain();
    }

    /**
     * Polls up to 100 times, each time advancing the looper 50 ms and sleeping 20 ms in real time,
     * so background image loading can deliver. If no bitmap arrives, the cast throws. The centre
     * pixel is compared with the theme constants.
     */
    static int colourOf(ImageView view) throws InterruptedException {
        for (int i = 0; i < 100 && !(view.getDrawable() instanceof BitmapDrawable); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    static ThemeActivity openTheme() {
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return theme;
    }

    static CardView card(ViewPager pager, int position) {
        // Cards come from the adapter, not from the pager's children, so pages that are not
        // attached can still be read.
        return ((ThemeAdapter) pager.getAdapter()).getCard(position);
    }

    @Test
    public void appliedThemeReachesMainScreenAndOpenCurtain() throws Exception {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        // All three other sources start as true, so the apply step can be shown to clear them.
        for (String source : new String[]{"isColor", "isCamera", "isGallery"}) prefs.putBoolean(source, true);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class).setup().get();
        Robolectric.buildService(MaskViewHandler.FloatHeadService.class).create();
        View head = MaskViewHandler.getInstance().topView;
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point form a tap on the curtain's head view.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // single tap opens the curtain

        main.findViewById(R.id.chooseTheme).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // Choosing a theme starts the theme screen for a result with request code 102.
        assertEquals(102, started.requestCode);
        ThemeActivity theme = Robolectric.buildActivity(ThemeActivity.class, started.intent).setup().get();
        assertEquals("Select a Theme", ((Toolbar) theme.findViewById(R.id.toolbar)).getTitle());
        assertTrue((theme.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ViewPager pager = theme.findViewById(R.id.viewPager);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(THEME_1, colourOf(card(pager, 0).findViewById(R.id.themeImage)));

        // Page index 2 is the third theme, so it is stored as 2 and THEME_3 is expected on the
        // open curtain.
        pager.setCurrentItem(2);
        theme.findViewById(R.id.applyButton).performClick();
        assertTrue(prefs.getBoolean("isTheme"));
        assertEquals(2, prefs.getInt("selected"));
        assertEquals(false, prefs.getBoolean("isColor") || prefs.getBoolean("isCamera") || prefs.getBoolean("isGallery"));
        assertEquals(THEME_3, colourOf(MaskViewHandler.getInstance().bodyImage));
        shadowOf(theme).clickMenuItem(android.R.id.home);
        assertTrue(theme.isFinishing());
        // Leaving through home finishes the screen with result code 100.
        assertEquals(100, shadowOf(theme).getResultCode());

        // The result is fed back with the original request intent; the main screen then shows the
        // theme tick and the same colour as its backdrop.
        shadowOf(main).receiveResult(started.intent, 100, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.themeCheck).getVisibility());
        assertEquals(THEME_3, colourOf(main.findViewById(R.id.backdrop)));
    }

    @Test
    public void buttonSaysAppliedOnlyOnTheAppliedPage() {
        ThemeActivity theme = openTheme();
        ViewPager pager = theme.findViewById(R.id.viewPager);
        Button apply = theme.findViewById(R.id.applyButton);
        // The label follows the current page: "Applied" only on the page that was applied.
        assertEquals("Apply", apply.getText().toString());
        pager.setCurrentItem(1);
        apply.performClick();
        assertEquals("Applied", apply.getText().toString());
        pager.setCurrentItem(4);
        assertEquals("Apply", apply.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("Applied", apply.getText().toString());
        apply.performClick(); // already applied: nothing is stored or logged again
        // Exactly one theme_event is logged, from the first apply.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(l -> l.msg.startsWith("theme_event")).count());
    }

    @Test
    public void storedThemeIsPreselectedUntilAnotherSourceIsChosen() {
        Preferences prefs = new Preferences(RuntimeEnvironment.getApplication());
        prefs.putBoolean("isTheme", true);
        prefs.putInt("selected", 5); // the last page: the scale listener must not reach past it
        ThemeActivity theme = openTheme();
        assertEquals(5, ((ViewPager) theme.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Applied", ((Button) theme.findViewById(R.id.applyButton)).getText().toString());

        // as a colour choice stores it
        prefs.putBoolean("isTheme", false);
        prefs.putBoolean("isColor", true);
        prefs.putInt("selected", -1);
        theme = openTheme();
        // With a colour as the stored source and selected -1, the pager opens on page 0 and
        // nothing counts as applied.
        assertEquals(0, ((ViewPager) theme.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("Apply", ((Button) theme.findViewById(R.id.applyButton)).getText().toString());
    }

    @Test
    public void pagingScalesAndRaisesCurrentAndNextCard() {
        ViewPager pager = openTheme().findViewById(R.id.viewPager);
        CardView first = card(pager, 0), second = card(pager, 1);
        // base elevation 2 (first card's 2dp at mdpi); the page at rest is enlarged and raised 8x
        assertEquals(1.1f, first.getScaleX(), 1e-4);
        assertEquals(16f, first.getCardElevation(), 1e-4);
        assertEquals(2f, second.getCardElevation(), 1e-4);
        assertEquals(16f, card(pager, 5).getMaxCardElevation(), 1e-4);

        // ViewPager measures page offset against its width minus padding, so a quarter of that
        // width gives offset exactly 0.25; the negative drag moves toward the next page.
        int width = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        pager.beginFakeDrag();
        pager.fakeDragBy(-width / 4f); // to offset 0.25
        // Scale moves linearly by 0.1 per page: 1.1 − 0.025 = 1.075 and 1 + 0.025 = 1.025.
        // Elevation moves by 14: 16 − 3.5 = 12.5 and 2 + 3.5 = 5.5.
        assertEquals(1.075f, first.getScaleY(), 1e-4);
        assertEquals(1.025f, second.getScaleY(), 1e-4);
        assertEquals(12.5f, first.getCardElevation(), 1e-4);
        assertEquals(5.5f, second.getCardElevation(), 1e-4);
    }
}
