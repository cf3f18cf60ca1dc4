/*
 * Keeps one shared set of overlay views and state, and runs a foreground service that floats them
 * over other apps as a draggable header that drops down into a full-width curtain with a bottom
 * control bar. createInstance must be called first: it captures the three views, the notification
 * and a listener, and getInstance then returns that same object. FloatHeadService reads the
 * singleton in onCreate. It puts the header and curtain in one window and the bottom bar in a
 * second window, and both windows are driven by one shared WindowManager.LayoutParams object.
 * Touches go through a gesture detector that drags, snaps, opens or resizes the curtain. On
 * rotation the service saves the header position into the singleton and restarts itself so that
 * onCreate can put the header back.
 */
package com.valvador.hidechat;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;

import com.github.zagum.switchicon.SwitchIconView;
import com.jetradarmobile.snowfall.SnowfallView;
import com.valvador.hidechat.intro.SplashActivity;

/**
 * Process-wide holder for the overlay views and for the position state that must outlive one run
 * of FloatHeadService.
 */
public class MaskViewHandler {
    /**
     * Told around the restart in onConfigurationChanged: onHandlerDetached runs before the service
     * stops and onHandlerAttached runs after it starts again.
     */
    private final MaskViewListener callback;
    // Values about the screen height, width
    private static MaskViewHandler instance;
    /**
     * Vertical position saved as a fraction of screen height so that it survives a size change: y
     * 480 on a 1920-pixel-tall screen gives 0.25, which onCreate restores on a 1080-pixel-tall
     * screen as 270.
     */
    private float curtainRatioY = 0;
    private float screenWidth = 0;
    /**
     * Horizontal offset saved before a restart. onCreate restores it as is, without scaling.
     */
    private float curtainX = 0;
    /**
     * Set true only in onConfigurationChanged, just before the restart. The next onCreate consumes
     * it and clears it, so any later plain start parks the header at the right edge again.
     */
    private boolean repositionPending = false;
    private final Context context;
    /**
     * Filled by the service's onCreate from the display metrics. It is the upper limit when the
     * curtain is dragged to a new height, and the starting height of the image and snow views.
     */
    private int screenHeight;
    /**
     * Created in the service's onCreate. Scroll events post resize work to it, and resizing is
     * skipped while it is null.
     */
    Handler handler;
    /**
     * Read from a dimension resource in createInstance. It is the lower limit when dragging the
     * curtain height.
     */
    private int curtainHeight = 0;
    final View topView;
    final View curtainView;
    final View bottomView;
    private final int notificationId;
    private final Notification notification;
    /**
     * Mirrors the toggle switch. When the curtain opens, it decides whether FLAG_NOT_TOUCHABLE is
     * added, which lets touches pass through the curtain to the app below.
     */
    boolean clickThrough = false;
    long delayMillis = 60 * 1000;
    final ImageView bodyImage;
    final ImageView settingButton;
    FrameLayout bottomOptions;
    final SeekBar alphaSeekBar;
    final ImageView exitButton;
    final SwitchIconView toggleSwitch;
    SnowfallView snowView;
    LinearLayout rateUsButton;
    LinearLayout shareAppButton;
    LinearLayout moreAppsButton;
    LinearLayout openCameraButton;
    LinearLayout selectFromGalleryButton;
    LinearLayout chooseColorButton;
    LinearLayout chooseThemeButton;
    LinearLayout snowToggleButton;
    LinearLayout minimizeCurtainButton;
    ImageView minimizeButton;
    LinearLayout closeBottomOptionsButton;

    /**
     * Private, so only createInstance builds it. bodyImage, snowView and minimizeButton are looked
     * up inside curtainView, and every other control inside bottomView. findViewById gives null
     * for an id that is missing from that view tree, and the listener setup in onCreate would then
     * fail.
     */
    private MaskViewHandler(Context context, View bottomView,View topView, View curtainView, int notificationId, Notification notification, MaskViewListener callback) {
        this.topView = topView;
        this.curtainView = curtainView;
        this.bottomView = bottomView;
        this.context = context;
        this.notification = notification;
        this.notificationId = notificationId;
        this.callback = callback;
        bodyImage = (ImageView) curtainView.findViewById(R.id.bodyImg);
        settingButton = (ImageView) bottomView.findViewById(R.id.setting);
        bottomOptions = (FrameLayout) bottomView.findViewById(R.id.bottomOptions);
        alphaSeekBar = (SeekBar) bottomView.findViewById(R.id.alphaSeekBar);
        exitButton = (ImageView) bottomView.findViewById(R.id.exit);
        toggleSwitch = (SwitchIconView) bottomView.findViewById(R.id.toggleSwitch);
        snowView = (SnowfallView) curtainView.findViewById(R.id.snowView);
        rateUsButton = (LinearLayout) bottomView.findViewById(R.id.rateUs);
        shareAppButton = (LinearLayout) bottomView.findViewById(R.id.shareApp);
        moreAppsButton = (LinearLayout) bottomView.findViewById(R.id.moreApps);
        openCameraButton = (LinearLayout) bottomView.findViewById(R.id.openCamera);
        selectFromGalleryButton = (LinearLayout) bottomView.findViewById(R.id.selectFromGallery);
        chooseColorButton = (LinearLayout) bottomView.findViewById(R.id.chooseColor);
        chooseThemeButton = (LinearLayout) bottomView.findViewById(R.id.chooseTheme);
        // Uses the same id name as snowView, but the search runs inside bottomView, so it resolves
        // to a different view from the snow animation found in curtainView.
        snowToggleButton = (LinearLayout) bottomView.findViewById(R.id.snowView);
        minimizeCurtainButton = (LinearLayout) bottomView.findViewById(R.id.minimizeCurtain);
        minimizeButton = (ImageView) curtainView.findViewById(R.id.minimize);
        closeBottomOptionsButton = (LinearLayout) bottomView.findViewById(R.id.closeBottomOptions);
    }

    /**
     * Reads the static singleton rather than this object's field. Both refer to the same view
     * because createInstance builds only one instance.
     */
    public View getBodyView() {
        return instance.curtainView;
    }

    /**
     * Only the first call constructs the object. Later calls return the existing instance and
     * ignore every argument, including new views and a new callback. The method is synchronized so
     * two threads cannot both see null and each build one.
     */
    public static synchronized MaskViewHandler createInstance(Context context, View bottomView, View topView, View imageView, int notificationId, Notification notification, MaskViewListener callback) {
        if (instance == null) {
            instance = new MaskViewHandler(context, bottomView, topView, imageView, notificationId, notification, callback);
            instance.curtainHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.curtain_height);
        }
        return instance;
    }

    /**
     * Throws instead of returning null, so callers fail loudly if they run before createInstance.
     */
    public static synchronized MaskViewHandler getInstance() {
        if (instance == null)
            throw new NullPointerException("MaskViewHandler not initialized! First call createInstance method, then to access MaskViewHandler in any other class call getInstance()");
        return instance;
    }

    /**
     * If the service is already running, Android delivers another onStartCommand to it and
     * onCreate does not run again, so the windows are not rebuilt.
     */
    public void startFloatService() {
        Intent intent = new Intent(context, FloatHeadService.class);
        context.startService(intent);
    }

    /**
     * Stopping the service runs its onDestroy, which removes both overlay windows.
     */
    public void stopFloatService() {
        Intent intent = new Intent(context, FloatHeadService.class);
        context.stopService(intent);
    }

    /**
     * Scans the services the ActivityManager reports and compares each one with the nested
     * service's fully qualified class name. It returns true on the first match and false after the
     * list runs out.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (FloatHeadService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static so that the notification can be built before createInstance, which takes it as an
     * argument. Devices newer than KitKat get the first custom layout and older ones the second.
     * Tapping the end image opens SplashActivity, while tapping the rest of the notification fires
     * the given pendingIntent.
     */
    static Notification buildNotification(Context context, String title, String contentText, int smallIconResourceId, PendingIntent pendingIntent) {
        RemoteViews normalNotif;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            normalNotif = createRemoteViews(context, com.valvador.hidechat.R.layout.notification_custom_content, com.valvador.hidechat.R.drawable.ic_stat_mc, title, contentText, com.valvador.hidechat.R.drawable.ic_settings_black_24dp);
        } else {
            normalNotif = createRemoteViews(context, com.valvador.hidechat.R.layout.notification_custom_content1, com.valvador.hidechat.R.drawable.ic_stat_mc, title, contentText, com.valvador.hidechat.R.drawable.ic_settings_black_24dp);
        }

        // The end image gets its own PendingIntent with request code 100. This is separate from
        // the content intent that is set on the builder.
        normalNotif.setOnClickPendingIntent(com.valvador.hidechat.R.id.image_end, PendingIntent.getActivity(context, 100, new Intent(context, SplashActivity.class), 0));
        NotificationCompat.Builder builder = createNotificationBuilder(context, smallIconResourceId, pendingIntent);
        builder.setContent(normalNotif);
        return builder.build();
    }

    /**
     * Fills the icon, title, message and end image of the given layout, so that layout must
     * contain all four ids.
     */
    private static RemoteViews createRemoteViews(Context context, int layout, int iconId, String title, String text, int buttonId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
        rv.setImageViewResource(com.valvador.hidechat.R.id.image_icon, iconId);
        rv.setTextViewText(com.valvador.hidechat.R.id.text_title, title);
        rv.setTextViewText(com.valvador.hidechat.R.id.text_message, text);
        rv.setImageViewResource(com.valvador.hidechat.R.id.image_end, buttonId);

        return rv;
    }

    /**
     * Sets only the small icon and the content intent. The caller supplies the custom content
     * view.
     */
    private static NotificationCompat.Builder createNotificationBuilder(Context context, int smallIconResourceId, PendingIntent pendingIntent) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setSmallIcon(smallIconResourceId);
        builder.setContentIntent(pendingIntent);

        return builder;
    }

    /**
     * Started service that owns the two overlay windows. onBind returns null, so it can only be
     * started, not bound. Every handler here reads and writes the singleton's views and flags.
     */
    public static class FloatHeadService extends Service {
        android.support.v4.view.GestureDetectorCompat gestureDetector;
        DisplayMetrics displayMetrics;
        /**
         * Last clamped curtain height computed by PressYRunnable and applied by updateBodyHeight.
         */
        float bodyHeight;
        FileHelper statusHelper;
        private WindowManager windowManager;
        /**
         * A single object shared by both windows. Every updateViewLayout call copies its current
         * values, so a size or flag change made for one window carries into the next update of the
         * other.
         */
        private WindowManager.LayoutParams layoutParams;
        private LinearLayout rootLayout;
        private FrameLayout bottomLayout;
        /**
         * Set by onFling and cleared by onDown. It stops the ACTION_UP handler from snapping the
         * header a second time after a fling has already snapped it.
         */
        private boolean flinging;
        boolean headerShown=false;
        boolean bodyShown = false;
        boolean bottomShown=false;

        private int[] location = new int[2];

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Acts only on landscape or portrait changes. It logs the change, saves the header
         * position into the singleton and then restarts the service. If the curtain is visible,
         * the position comes from the location array; otherwise it comes from the root window's
         * current place on screen. Y is divided by the height in the metrics held before the
         * restart.
         */
        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                Bundle bundle=new Bundle();
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    bundle.putString("config_name","landscape");
                } else{
                    bundle.putString("config_name","portrait");
                }
                MaskViewApplication.getAnalytics().logEvent("configuration_changed",bundle);
                // The root window's position is read here because the restart removes that window
                // in onDestroy.
                int[] mLocationOnScreen = new int[2];
                rootLayout.getLocationOnScreen(mLocationOnScreen);
                if (instance != null) {
                    instance.screenWidth = displayMetrics.widthPixels;
                    // Tells the new service's onCreate to restore the saved position instead of
                    // parking the header at the right edge.
                    instance.repositionPending = true;
                    if (instance.getBodyView().getVisibility() == View.VISIBLE) {
                        instance.curtainX = location[0];
                        instance.curtainRatioY = (float) location[1] / displayMetrics.heightPixels;
                    } else {
                        instance.curtainX = mLocationOnScreen[0];
                        instance.curtainRatioY = (float) mLocationOnScreen[1] / displayMetrics.heightPixels;
                    }
                    // Order matters: stopping runs onDestroy, which detaches the shared views from
                    // the old windows, and only then can the new onCreate add them to new windows.
                    instance.callback.onHandlerDetached(instance);
                    instance.stopFloatService();
                    instance.startFloatService();
                    instance.callback.onHandlerAttached(instance);
                }
            }
        }


        /**
         * Refreshes the metrics only when a window manager exists, which happens only after
         * onCreate has found a singleton. It promotes the service to the foreground with the
         * singleton's notification. START_STICKY asks the system to recreate the service after it
         * is killed, and onCreate then runs again.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.d("MaskViewHandler", "onStartCommand");
            displayMetrics = new DisplayMetrics();
            if (windowManager != null)
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            if (instance != null) {
                startForeground(instance.notificationId, instance.notification);
            }
            return START_STICKY;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Log.d("MaskViewHandler", "onCreate");
            if (instance != null)
                instance.handler = new Handler();
            statusHelper = new FileHelper(getApplicationContext());
            // The root layout consumes BACK and HOME key events by returning true and re-applying
            // its current layout. IllegalArgumentException is ignored for the case where the
            // window is no longer attached.
            rootLayout = new LinearLayout(getApplicationContext()) {
                @Override
                public boolean dispatchKeyEvent(KeyEvent event) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK ||
                            event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                        try {
                            if (windowManager != null)
                                windowManager.updateViewLayout(rootLayout, layoutParams);
                        } catch (IllegalArgumentException ignored) {
                        }
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
            };
            // A separate window for the bottom bar, so it can grow to full screen for the options
            // panel without resizing the header and curtain window.
            bottomLayout=new FrameLayout(getApplicationContext());
            if (instance != null) {

                // One detector is fed by both the header and the curtain image touch listeners, so
                // gestures on either view reach the same callbacks.
                gestureDetector = new  android.support.v4.view.GestureDetectorCompat(instance.context, new GestureDetector.SimpleOnGestureListener() {
                    // The window position and the raw pointer position at finger-down. Drags are
                    // measured from these fixed points instead of summing the deltas of each
                    // event.
                    private int startX, startY;
                    private float downRawX, downRawY;

                    @Override
                    public boolean onDown(MotionEvent e) {
                        startX = layoutParams.x;
                        startY = layoutParams.y;
                        downRawX = e.getRawX();
                        downRawY = e.getRawY();
                        flinging = false;
                        return false;
                    }

                    @Override
                    public void onShowPress(MotionEvent e) {
                        instance.topView.findViewById(R.id.imageView).setAlpha(0.8f);
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (instance.curtainView.getVisibility() == View.GONE) {
                            layoutParams.x = startX + (int) (e2.getRawX() - downRawX);
                            layoutParams.y = startY + (int) (e2.getRawY() - downRawY);
                            try {
                                if (windowManager != null)
                                    windowManager.updateViewLayout(rootLayout, layoutParams);
                            } catch (IllegalArgumentException ignored) {
                            }
                        } else {
                            if (instance.handler != null) {
                                // MotionEvent.obtain makes a copy because the system may recycle
                                // the original event after dispatch. A delay of 0 still runs the
                                // resize later on the handler's thread, after the current event
                                // finishes.
                                instance.handler.postDelayed(new PressYRunnable(MotionEvent.obtain(e2)), 0);

                            }
                        }
                        return false;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (instance.curtainView.getVisibility() == View.GONE) {
                            stopSelf();
                            statusHelper.showToast(getApplicationContext(),"Curtain off", R.color.black);
                            Bundle bundle=new Bundle();
                            bundle.putString("is_curtain_off","Yes");
                            MaskViewApplication.getAnalytics().logEvent("curtain_off",bundle);
                        }
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        Log.d("MaskViewHandler", "onSingleTapConfirmed");
                        Bundle bundle=new Bundle();
                        bundle.putString("is_curtain_open","Yes");
                        MaskViewApplication.getAnalytics().logEvent("curtain_open",bundle);
                        if (instance.curtainView.getVisibility() == View.GONE) {
                            // Moves the window to the top with x at the screen width, and the
                            // full-width size set below spreads it across the screen.
                            layoutParams.x = displayMetrics.widthPixels;
                            layoutParams.y = 0;
                            // Flags are OR'ed onto the existing ones. Click-through mode adds
                            // FLAG_NOT_TOUCHABLE so the open curtain lets touches reach the app
                            // underneath.
                            if (instance.clickThrough) {
                                layoutParams.flags = layoutParams.flags
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                            } else {
                                layoutParams.flags = layoutParams.flags
                                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                            }
                            layoutParams.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
                            layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
                            statusHelper.fadeOut(getApplicationContext(),instance.topView);
                            statusHelper.slideInFromTop(getApplicationContext(),instance.curtainView);
                            statusHelper.slideInFromTop(getApplicationContext(),instance.bottomView);
                            statusHelper.showToast(getApplicationContext(),"Curtain open", R.color.first_slide_background);
                            ((MainScreenActivity) instance.context).dismissHintView();
                            // Snow visibility is re-read from the stored preference every time the
                            // curtain opens.
                            if(!statusHelper.getBoolean("snow_enabled")){
                                instance.snowView.setVisibility(View.GONE);
                            }else{
                                instance.snowView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Runs even when the curtain was already open, re-applying the params. The
                        // root window is updated first with the click-through flags. The flags are
                        // then reset before the bottom window is updated, so the bottom bar stays
                        // touchable, and the shared object keeps the reset flags afterward.
                        try {
                            windowManager.updateViewLayout(rootLayout, layoutParams);
                            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                            windowManager.updateViewLayout(bottomLayout, layoutParams);
                        } catch (IllegalArgumentException ignored) {
                        }
                        return false;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                        Log.d("MaskViewHandler", "onFling");
                        if (instance.curtainView.getVisibility() == View.GONE) {
                            flinging = true;
                            if (layoutParams.x > (displayMetrics.widthPixels / 2)) {
                                layoutParams.x = (displayMetrics.widthPixels);
                            } else {
                                layoutParams.x = 0;
                            }
                            try {
                                windowManager.updateViewLayout(rootLayout, layoutParams);
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                        return false;
                    }

                    // Clamps the touch y into [curtainHeight, screenHeight]: with 200 and 1920, y
                    // 150 becomes 200, y 2000 becomes 1920 and y 800 stays 800. getY is measured
                    // from the top of the view that received the touch.
                    class PressYRunnable implements Runnable {
                        final MotionEvent event;

                        PressYRunnable(MotionEvent event) {
                            this.event = event;
                        }

                        @Override
                        public void run() {
                            int y = (int) event.getY();
                            if (y < instance.curtainHeight) {
                                bodyHeight = instance.curtainHeight;
                            } else if (y > instance.screenHeight) {
                                bodyHeight = instance.screenHeight;
                            } else {
                                bodyHeight = y;
                            }
                            try {
                                updateBodyHeight();
                            } catch (IllegalArgumentException ignored) {
                            }
                        }
                    }
                });
                // Opens SplashActivity in a new task, which a Service context requires. It then
                // collapses both windows the same way closeCurtain does, except that here the
                // bottom window is updated before the root window.
                instance.settingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle bundle=new Bundle();
                        bundle.putString("option_name","setting");
                        MaskViewApplication.getAnalytics().logEvent("header_option_event",bundle);
                        Intent i = new Intent(getApplicationContext(), SplashActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                        rootLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                        try {
                            windowManager.updateViewLayout(bottomLayout,layoutParams);
                            windowManager.updateViewLayout(rootLayout, layoutParams);
                        } catch (IllegalArgumentException ignored) {
                        }
                        statusHelper.fadeIn(getApplicationContext(),instance.topView);
                        statusHelper.slideOutToTop(getApplicationContext(),instance.bottomView);
                        statusHelper.slideOutToTop(getApplicationContext(),instance.curtainView);
                        statusHelper.showToast(getApplicationContext(),"Customize curtain", R.color.colorPrimary);
                    }
                });
                // Opens the options panel rather than stopping the service.
                instance.exitButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showBottomOptions();
                    }
                });
                // switchState runs first so that isIconEnabled already reports the new state.
                // Turning it on adds FLAG_NOT_TOUCHABLE and hides the curtain's minimize button.
                // Turning it off replaces the flags instead of OR'ing them, which drops
                // FLAG_NOT_TOUCHABLE.
                instance.toggleSwitch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        instance.toggleSwitch.switchState();
                        Bundle bundle=new Bundle();
                        bundle.putString("option_name","switch enabled "+instance.toggleSwitch.isIconEnabled() );
                        MaskViewApplication.getAnalytics().logEvent("header_option_event",bundle);
                        if (instance.toggleSwitch.isIconEnabled()) {
                            instance.clickThrough = true;
                            layoutParams.flags = layoutParams.flags
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                            try {
                                windowManager.updateViewLayout(rootLayout, layoutParams);
                            } catch (IllegalArgumentException ignored) {
                            }
                            instance.minimizeButton.setVisibility(View.GONE);
                            statusHelper.showToast(getApplicationContext(),"Click through curtain activated",R.color.first_slide_background);

                        } else {
                            instance.clickThrough = false;
                            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                            try {
                                windowManager.updateViewLayout(rootLayout, layoutParams);
                            } catch (IllegalArgumentException ignored) {
                            }
                            statusHelper.showToast(getApplicationContext(),"Click through curtain De-activated",R.color.black);
                            instance.minimizeButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
                // Progress values above 10 become the image alpha, so 55 gives 0.55, and values of
                // 10 or less leave the alpha unchanged. Every change is logged, including the
                // programmatic setProgress(100) made in onCreate, because fromUser is not checked.
                instance.alphaSeekBar
                        .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                Bundle bundle=new Bundle();
                                bundle.putString("option_name","seekbar opacity "+progress);
                                MaskViewApplication.getAnalytics().logEvent("header_option_event",bundle);
                                if (progress > 10) {
                                    instance.bodyImage.setAlpha((float) progress / 100f);
                                }

                            }
                        });
                // Forwards every event to the detector. On ACTION_UP it restores the icon's
                // opacity and, unless a fling has already moved the header, snaps it to the nearer
                // edge. Returning true keeps the rest of the gesture on the header.
                instance.topView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        gestureDetector.onTouchEvent(motionEvent);
                        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                            instance.topView.findViewById(R.id.imageView).setAlpha(1f);
                            if (!flinging) {
                                Log.d("MaskViewHandler", "ACTION_UP");
                                if (layoutParams.x > (displayMetrics.widthPixels / 2)) {
                                    layoutParams.x = (displayMetrics.widthPixels);
                                } else {
                                    layoutParams.x = 0;
                                }

                                try {
                                    windowManager.updateViewLayout(rootLayout, layoutParams);
                                } catch (IllegalArgumentException ignored) {
                                }
                            }

                        }
                        return true;
                    }
                });
                // Forwarding the curtain image's touches lets a drag on it reach onScroll, which
                // resizes the curtain.
                instance.bodyImage.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        gestureDetector.onTouchEvent(motionEvent);
                        return true;
                    }
                });
                // Hides the panel and closes the curtain before leaving. It first tries the
                // store's market URI and falls back to the store web page when no app handles that
                // URI.
                instance.rateUsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        String appPackageName = instance.context.getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName + "&rdid=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&rdid=" + appPackageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                });
                // Sends a plain-text share containing the store link through a chooser. Both the
                // share intent and the chooser carry FLAG_ACTIVITY_NEW_TASK because they start
                // from a Service.
                instance.shareAppButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        String appPackageName = instance.context.getPackageName(); // getPackageName() from Context or Activity object
                        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&rdid=" + appPackageName);
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                        shareIntent.putExtra(Intent.EXTRA_TEXT, "Hide your mobile screen and chats behind the curtain. Decorate your mobile with beautiful curtains. Install now from playstore: " + uri.toString());
                        startActivity(Intent.createChooser(shareIntent, "Share  " + getString(R.string.app_name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        Bundle bundle=new Bundle();
                        bundle.putString("is_share_click","Yes");
                        MaskViewApplication.getAnalytics().logEvent("app_share",bundle);
                    }
                });
                // Hides the panel, closes the curtain, then opens the developer's page in the
                // store.
                instance.moreAppsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (android.content.ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                });
                // This button and the next three each close everything and then start
                // MainScreenActivity, passing the chosen source in the "action" extra.
                instance.openCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        Intent i = new Intent(getApplicationContext(), MainScreenActivity.class);
                        i.putExtra("action","camera");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                instance.selectFromGalleryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        Intent i = new Intent(getApplicationContext(), MainScreenActivity.class);
                        i.putExtra("action","gallery");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                instance.chooseColorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        Intent i = new Intent(getApplicationContext(), MainScreenActivity.class);
                        i.putExtra("action","color");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                instance.chooseThemeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                        Intent i = new Intent(getApplicationContext(), MainScreenActivity.class);
                        i.putExtra("action","theme");
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(i);
                    }
                });
                // Flips the stored snow_enabled flag and the snow view's visibility together.
                // Unlike the other options, it leaves the panel and the curtain open.
                instance.snowToggleButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!statusHelper.getBoolean("snow_enabled")){
                            statusHelper.setBoolean("snow_enabled",true);
                            instance.snowView.setVisibility(View.VISIBLE);
                        }else{
                            statusHelper.setBoolean("snow_enabled",false);
                            instance.snowView.setVisibility(View.GONE);
                        }
                    }
                });
                // Hides the panel first, so the bottom window shrinks back, and then collapses the
                // curtain.
                instance.minimizeCurtainButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                        closeCurtain();
                    }
                });
                // The curtain's own minimize button closes the curtain without re-adding the
                // bottom view.
                instance.minimizeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeCurtain();
                    }
                });
                // Closes only the options panel, leaving the curtain as it is.
                instance.closeBottomOptionsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hideBottomOptions();
                    }
                });
                // Stacks the header above the curtain inside the root window.
                rootLayout.setOrientation(LinearLayout.VERTICAL);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                displayMetrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                // Captured once per service run. After a rotation, the restarted service reads it
                // again for the new orientation.
                instance.screenHeight = displayMetrics.heightPixels;
                // TYPE_PHONE makes an overlay above other apps. FLAG_NOT_FOCUSABLE keeps key input
                // with the app below, and TRANSLUCENT allows see-through pixels.
                layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                // With top-left gravity, x and y are offsets from the screen's top-left corner, so
                // x equal to the screen width pushes the header to the right edge.
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                // Restore after rotation: x is reused as is and y is rescaled from the saved
                // ratio.
                if (instance.repositionPending) {
                    instance.repositionPending = false;
                    layoutParams.x = (int) instance.curtainX;
                    layoutParams.y = (int) (instance.curtainRatioY * displayMetrics.heightPixels);
                    // A visible bottom bar means the curtain was open, so the window keeps full
                    // width and the image goes back to curtainHeight.
                    if (instance.bottomView.getVisibility() == View.VISIBLE) {
                        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) instance.bodyImage.getLayoutParams();
                        layoutParams.height = instance.curtainHeight;
                        instance.bodyImage.setLayoutParams(layoutParams);
                    }
                } else {
                    layoutParams.x = (displayMetrics.widthPixels);
                    layoutParams.y = 0;
                    instance.curtainView.setVisibility(View.GONE);
                    instance.bottomView.setVisibility(View.GONE);
                }

                // A view can have only one parent, and addView throws IllegalStateException
                // otherwise. The header and bottom views are released by onDestroy's
                // removeAllViews.
                if (instance.curtainView.getParent() != null) {
                    ((ViewGroup) instance.curtainView.getParent()).removeView(instance.curtainView);
                }
                // Starts at full opacity. This also fires the seek bar listener once.
                instance.alphaSeekBar.setProgress(100);
                instance.bodyImage.getLayoutParams().height = instance.screenHeight;
                instance.snowView.getLayoutParams().height=instance.screenHeight;
                instance.snowView.requestLayout();
                instance.bodyImage.requestLayout();
                // The header fills the width and wraps its height, and it is anchored to the right
                // within the root layout.
                LinearLayout.LayoutParams headerParams
                        = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                FrameLayout.LayoutParams bottomParams=new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                headerParams.gravity = Gravity.RIGHT | Gravity.TOP;
                bottomParams.gravity=Gravity.TOP;
                bottomLayout.addView(instance.bottomView,bottomParams);
                rootLayout.addView(instance.topView, headerParams);
                rootLayout.addView(instance.curtainView);
                // Both windows are added with the same params object, so they start with the same
                // position, size and flags.
                windowManager.addView(rootLayout, layoutParams);
                windowManager.addView(bottomLayout,layoutParams);
            }
        }

        /**
         * Collapses both windows to wrap-content and replaces the flags with FLAG_NOT_FOCUSABLE
         * alone. This drops NOT_TOUCH_MODAL and NOT_TOUCHABLE, so the header takes touches again
         * even while click-through is on. x and y are left unchanged, and the background is set
         * transparent before the slide-out animations run.
         */
        void closeCurtain(){
            Bundle bundle=new Bundle();
            bundle.putString("option_name","close");
            MaskViewApplication.getAnalytics().logEvent("header_option_event",bundle);
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            rootLayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
            try {
                windowManager.updateViewLayout(rootLayout, layoutParams);
                windowManager.updateViewLayout(bottomLayout, layoutParams);
            } catch (IllegalArgumentException ignored) {
            }
            statusHelper.fadeIn(getApplicationContext(), instance.topView);
            statusHelper.slideOutToTop(getApplicationContext(), instance.bottomView);
            statusHelper.slideOutToTop(getApplicationContext(), instance.curtainView);
            statusHelper.showToast(getApplicationContext(), "Curtain closed", R.color.black);

        }

        /**
         * Re-adds the bottom view with wrap-content height, hides the panel and shrinks the bottom
         * window to full width by wrap-content height. The flags are left as they are. Unlike most
         * updates here, this call is not wrapped in a try, so it throws IllegalArgumentException
         * if the bottom window is not attached.
         */
        void hideBottomOptions(){
            FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bottomLayout.removeAllViews();
            bottomLayout.addView(instance.bottomView,bottomParams);
            instance.bottomOptions.setVisibility(View.GONE);
            layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height=WindowManager.LayoutParams.WRAP_CONTENT;
            windowManager.updateViewLayout(bottomLayout, layoutParams);
        }

        /**
         * Re-adds the bottom view filling its window and grows that window to full screen so the
         * panel can be shown. Replacing the flags also removes FLAG_NOT_TOUCHABLE from the shared
         * params.
         */
        void showBottomOptions(){
            FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            bottomLayout.removeAllViews();
            bottomLayout.addView(instance.bottomView,bottomParams);
            instance.bottomOptions.setVisibility(View.VISIBLE);
            layoutParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height=WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

            windowManager.updateViewLayout(bottomLayout, layoutParams);
        }

        /**
         * Applies bodyHeight to both the image and the snow view so the snow covers the same area
         * as the curtain. PressYRunnable catches any IllegalArgumentException.
         */
        void updateBodyHeight() {



            if (instance != null) {
                instance.bodyImage.getLayoutParams().height = (int) bodyHeight;
                instance.bodyImage.requestLayout();
                instance.snowView.getLayoutParams().height = (int) bodyHeight;
                instance.snowView.requestLayout();
            }
        }

        /**
         * removeAllViews detaches the singleton's views before each window is removed, so the next
         * onCreate can add them to new windows. stopForeground(true) also removes the
         * notification.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if ((rootLayout != null) && (windowManager != null)) {
                rootLayout.removeAllViews();
                windowManager.removeView(rootLayout);
            }
            if ((bottomLayout != null) && (windowManager != null)) {
                bottomLayout.removeAllViews();
                windowManager.removeView(bottomLayout);
            }

            stopForeground(true);
        }

    }
}
