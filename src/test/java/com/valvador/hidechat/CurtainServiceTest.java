/*
 * Robolectric tests that drive the floating curtain service through real touch events, clicks and
 * configuration changes, then read back the window parameters and view states it leaves. Each test
 * first opens MainScreenActivity, which makes the MaskViewHandler singleton, and then creates and
 * starts FloatHeadService. It then takes the head window's root (the parent of topView) and the
 * bottom window's root from that handler. The screen qualifier gives a 720 × 1280 px display
 * (360dp × 640dp at xhdpi's 2×), and the drag and resize numbers below are measured against that
 * size.
 */
package com.valvador.hidechat;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.res.Configuration;
import android.os.*;
import android.view.*;
import android.view.WindowManager.LayoutParams;

import com.valvador.hidechat.MaskViewHandler.FloatHeadService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/** The floating curtain service: notification, windows, gestures, bar buttons, options panel, rotation. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CurtainServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<FloatHeadService> service;
    private MaskViewHandler h;
    private View root, bottom;

    /**
     * Each test begins from the state TestSupport.resetCurtain leaves, because the handler is a
     * shared singleton.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetCurtain();
    }

    /** Opens the main screen (which makes the handler) and runs the service as the host would. */
    private void start() {
        // The activity must be set up before the service starts, because the service reads the
        // handler that this screen creates.
        Robolectric.buildActivity(MainScreenActivity.class).setup();
        service = Robolectric.buildService(FloatHeadService.class).create().startCommand(0, 1);
        h = MaskViewHandler.getInstance();
        // The head and bottom views each sit inside their own window, so their parents are the
        // roots whose window attributes the tests inspect.
        root = (View) h.topView.getParent();
        bottom = (View) h.bottomView.getParent();
    }

    @Test
    public void serviceRunsInForegroundWithHeadAndBottomWindows() throws Exception {
        // getServiceInfo throws NameNotFoundException when the service is not declared in the
        // manifest, so this line fails the test in that case.
        app.getPackageManager().getServiceInfo(new ComponentName(app, FloatHeadService.class), 0);
        start();
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(R.layout.notification_custom_content, notification.contentView.getLayoutId());
        // The notification's remote view is inflated and its image_end view clicked, and the click
        // must open the launcher screen.
        notification.contentView.apply(app, null).findViewById(R.id.image_end).performClick();
        assertLaunched("com.valvador.hidechat.intro.SplashActivity");

        assertTrue(root.isAttachedToWindow() && bottom.isAttachedToWindow());
        // On start only the collapsed head is shown; the curtain body stays GONE until the head is
        // tapped.
        assertEquals(View.GONE, h.curtainView.getVisibility());
    }

    @Test
    public void headDragMovesItAndReleaseOrFlingSnapsToNearerSide() {
        start();
        // Starting at x 0 and y 0, a drag 360 px left with a hold before release ends on the left
        // edge. The 50 px vertical move is kept as the window's y.
        assertEquals(0, drag(600, 240, false));
        assertEquals(50, window(root).y);
        // From x 0, a 360 px move lands exactly on the 360 px midpoint and is expected to snap
        // left. One more pixel, 361, snaps to the right edge at 720.
        assertEquals(0, drag(100, 460, true));
        assertEquals(720, drag(100, 461, false));
        // A fling 100 px further right from 720 still settles at 720, so the head never rests off
        // the right edge.
        assertEquals(720, drag(100, 200, true));
    }

    @Test
    public void doubleTapOnHeadStopsService() {
        start();
        long t = SystemClock.uptimeMillis();
        // A down, an up 10 ms later and a second down 100 ms after the first count as a double
        // tap. That alone must stop the service and show the "Curtain off" toast.
        touch(h.topView, ACTION_DOWN, t, 0, 100, 100);
        touch(h.topView, ACTION_UP, t, 10, 100, 100);
        touch(h.topView, ACTION_DOWN, t + 100, 0, 100, 100);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Curtain off", TestSupport.toast());
    }

    @Test
    public void singleTapOpensCurtainFullWidthScrollResizesItWithinBoundsAndMinimizeClosesIt() {
        start();
        open();
        assertEquals(View.VISIBLE, h.curtainView.getVisibility());
        // An open curtain widens the head window to full width and keeps it touchable.
        // NOT_TOUCH_MODAL lets touches outside it reach the app underneath.
        assertEquals(LayoutParams.MATCH_PARENT, window(root).width);
        assertEquals(0, window(root).flags & LayoutParams.FLAG_NOT_TOUCHABLE);
        assertTrue((window(root).flags & LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0);
        assertEquals("Curtain open", TestSupport.toast());

        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 600 on the body image and then moves. The expected heights
        // show it following the finger between 400 and the 1280 px screen height: 100 gives 400,
        // 5000 gives 1280 and 900 gives 900.
        touch(h.bodyImage, ACTION_DOWN, t, 0, 100, 600);
        for (int[] yAndHeight : new int[][]{{100, 400}, {5000, 1280}, {900, 900}}) {
            touch(h.bodyImage, ACTION_MOVE, t, 10, 100, yAndHeight[0]);
            // The resize is applied through posted work, so the main looper is idled before the
            // height is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(yAndHeight[1], h.bodyImage.getLayoutParams().height);
        }
        h.minimizeButton.performClick();
        assertCollapsed("Curtain closed");
    }

    @Test
    public void clickThroughSwitchMakesTheOpenCurtainUntouchableButNotTheBarAndSettingCollapses() {
        start();
        open();
        h.toggleSwitch.performClick();
        // Click-through makes the open curtain's window ignore touches and hides the minimize
        // button, which could no longer be pressed.
        assertTrue((window(root).flags & LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(View.GONE, h.minimizeButton.getVisibility());

        h.settingButton.performClick();
        // The settings button both collapses the curtain and opens the launcher screen.
        assertCollapsed("Customize curtain");
        assertLaunched("com.valvador.hidechat.intro.SplashActivity");
        open();
        // Click-through outlives the collapse and comes back on reopen. The bottom bar window
        // stays touchable, so its buttons still work.
        assertTrue((window(root).flags & LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertEquals(0, window(bottom).flags & LayoutParams.FLAG_NOT_TOUCHABLE);

        h.toggleSwitch.performClick();
        assertEquals(0, window(root).flags & LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(View.VISIBLE, h.minimizeButton.getVisibility());
    }

    @Test
    public void exitShowsOptionsPanelWhoseOptionsDoWhatTheySay() {
        start();
        open();
        h.exitButton.performClick();
        assertEquals(View.VISIBLE, h.bottomOptions.getVisibility());
        // The options panel stretches the bottom window to full height while it shows.
        assertEquals(LayoutParams.MATCH_PARENT, window(bottom).height);

        h.openCameraButton.performClick();
        // The camera option hands off to the main screen with action "camera" and closes both the
        // panel and the curtain.
        assertEquals("camera", assertLaunched(MainScreenActivity.class.getName()).getStringExtra("action"));
        assertEquals(View.GONE, h.bottomOptions.getVisibility());
        assertEquals(View.GONE, h.curtainView.getVisibility());

        // Each press flips the snow preference and the snow view together: first on, then off.
        for (boolean on : new boolean[]{true, false}) {
            h.snowToggleButton.performClick();
            assertEquals(on, new Preferences(app).getBoolean("snow_enabled"));
            assertEquals(on ? View.VISIBLE : View.GONE, h.snowView.getVisibility());
        }

        h.exitButton.performClick();
        h.closeBottomOptionsButton.performClick();
        assertEquals(View.GONE, h.bottomOptions.getVisibility());
        assertEquals(LayoutParams.WRAP_CONTENT, window(bottom).height);
    }

    @Test
    public void opacitySeekBarIgnoresTenOrLess() {
        start();
        h.alphaSeekBar.setProgress(50);
        // The seek bar maps progress onto the body's alpha as a fraction of 100, so 50 gives 0.5.
        // Setting 10 leaves the alpha at 0.5, because progress of 10 or less is not applied.
        assertEquals(0.5f, h.bodyImage.getAlpha(), 0.001f);
        h.alphaSeekBar.setProgress(10);
        assertEquals(0.5f, h.bodyImage.getAlpha(), 0.001f);
    }

    @Test
    public void rotationRestartsServiceBetweenDetachedAndAttachedAndKeepsThePlace() {
        ShadowApplication host = shadowOf(app);
        List<String> calls = new ArrayList<>();
        LayoutInflater inflater = LayoutInflater.from(app);
        // The handler is built directly here rather than by the main screen, so that a listener
        // can record each attach and detach.
        MaskViewHandler.createInstance(app, inflater.inflate(R.layout.float_options, null), inflater.inflate(R.layout.float_head, null),
                inflater.inflate(R.layout.float_body, null), 1, null, new MaskViewListener() {
                    public void onHandlerAttached(MaskViewHandler handler) {
                        // Each callback records whether the host has, at that moment, seen a
                        // service stop (consumed by getNextStoppedService) and a service start
                        // (only peeked, so it stays queued).
                        calls.add("attached " + (host.getNextStoppedService() != null) + (host.peekNextStartedService() != null));
                    }

                    public void onHandlerDetached(MaskViewHandler handler) {
                        calls.add("detached " + (host.getNextStoppedService() != null) + (host.peekNextStartedService() != null));
                    }
                });
        // The service is created but given no start command; the drag below then places the head
        // at (0, 50).
        service = Robolectric.buildService(FloatHeadService.class).create();
        h = MaskViewHandler.getInstance();
        root = (View) h.topView.getParent();
        assertEquals(0, drag(600, 240, false));
        Configuration landscape = new Configuration();
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        service.get().onConfigurationChanged(landscape);
        // A landscape change is expected to detach with nothing stopped or started yet. It then
        // re-attaches only after the service has stopped itself and queued a new start.
        assertEquals(Arrays.asList("detached falsefalse", "attached truetrue"), calls);

        service.destroy();
        // The queued start intent is consumed here to run the replacement service, as the host
        // would after the old one is destroyed.
        Robolectric.buildService(FloatHeadService.class, host.getNextStartedService()).create();
        root = (View) h.topView.getParent();
        assertTrue(root.isAttachedToWindow());
        // The new window must come back at the position the head had before rotation.
        assertEquals(0, window(root).x);
        assertEquals(50, window(root).y);
    }

    private void open() {
        long t = SystemClock.uptimeMillis();
        touch(h.topView, ACTION_DOWN, t, 0, 100, 100);
        touch(h.topView, ACTION_UP, t, 10, 100, 100);
        // Half a second of idle time lets the single-tap response run after the double-tap window
        // has passed. It also lets the curtain open before the test reads it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Flings, or holds still before the release; returns the head window's x. */
    private int drag(int fromX, int toX, boolean fling) {
        // Both moves land on toX. With fling, the release follows 10 ms after the last move, which
        // gives a high velocity. Otherwise the finger rests 290 ms at the same spot and 100 ms
        // more before release, which leaves no velocity, and the head snaps by position.
        long t = SystemClock.uptimeMillis();
        touch(h.topView, ACTION_DOWN, t, 0, fromX, 300);
        touch(h.topView, ACTION_MOVE, t, 10, toX, 350);
        touch(h.topView, ACTION_MOVE, t, fling ? 20 : 300, toX, 350);
        touch(h.topView, ACTION_UP, t, fling ? 30 : 400, toX, 350);
        // One second of idle time lets the snap animation finish before x is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return window(root).x;
    }

    private void assertCollapsed(String toast) {
        assertEquals(View.VISIBLE, h.topView.getVisibility());
        assertEquals(View.GONE, h.curtainView.getVisibility());
        assertEquals(LayoutParams.WRAP_CONTENT, window(root).width);
        // Apart from hardware acceleration, FLAG_NOT_FOCUSABLE must be the only flag left, so
        // collapsing clears both the touch-modal and the click-through flags.
        assertEquals(LayoutParams.FLAG_NOT_FOCUSABLE, window(root).flags & ~LayoutParams.FLAG_HARDWARE_ACCELERATED);
        assertEquals(toast, TestSupport.toast());
    }

    private Intent assertLaunched(String className) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(className, intent.getComponent().getClassName());
        return intent;
    }

    private static LayoutParams window(View view) {
        // Reads the layout parameters held by the view's window root, which reflect the last
        // window update.
        return view.getViewRootImpl().mWindowAttributes;
    }

    private static void touch(View view, int action, long downTime, long after, float x, float y) {
        // The event time is downTime plus after. Several events can share one downTime, so they
        // read as one gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + after, action, x, y, 0));
    }
}
