/*
 * Lets the user choose the image shown on the floating curtain (camera photo, gallery photo, solid
 * colour or built-in theme) and starts or stops the floating curtain service. A button click or an
 * "action" intent extra calls one of the open* methods, which goes through prepareImageSource for
 * the storage permission and then launches the camera, gallery picker, colour picker or theme
 * screen. Photos come back in onActivityResult, pass through the uCrop crop screen, and the crop
 * result is written to Preferences. refreshSelectionChecks then reads those same keys to show one
 * check mark and load the image into the backdrop and the curtain body. Starting the curtain goes
 * through overlay-permission checks in startCurtain, requestOverlayPermission and request code 16.
 * The fromCamera/pickColor and headHidden/bodyHidden fields carry state across these asynchronous
 * round trips.
 */
package com.valvador.hidechat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.luseen.spacenavigation.SpaceNavigationView;
import com.valvador.hidechat.intro.SplashActivity;
import com.yalantis.ucrop.UCrop;

import rx.Subscriber;

import java.io.File;

/**
 * Handles its own clicks: onCreate registers this activity as the listener for the four source
 * buttons and the tutorial image, and onClick dispatches on the view id.
 */
public class MainScreenActivity extends BaseActivity implements View.OnClickListener
{
	LinearLayout openCameraButton;
	LinearLayout selectGalleryButton;
	LinearLayout chooseColorButton;
	LinearLayout chooseThemeButton;
	ImageView backdropImage;
	ImageView playVideoImage;

	FileHelper fileHelper;
	/**
	 * Row created in MediaStore before launching the camera; the camera writes into it and returns
	 * no data, so request code 0 reads this field instead of the result intent. It is kept in the
	 * instance state so it survives the activity being recreated while the camera is open.
	 */
	Uri cameraImageUri;
	Preferences preferences;

	/**
	 * Remembers that the current flow started from the camera, across the permission dialog and
	 * the crop screen; the crop result uses it to decide between the isCamera and isGallery flags.
	 */
	boolean fromCamera = false;
	/**
	 * Set by prepareImageSource so that a granted storage permission resumes with the colour
	 * picker instead of the camera or gallery; showColorPicker clears it.
	 */
	boolean pickColor = false;
	/**
	 * bodyHidden and headHidden record which floating view was hidden before the crop screen
	 * opened, so that the crop result restores only that view.
	 */
	boolean bodyHidden = false;
	boolean headHidden = false;

	/**
	 * Optional "action" extra; when present, onCreate jumps straight into that flow and skips the
	 * rating dialog, tooltip and update check.
	 */
	String action = null;

	private SpaceNavigationView spaceNavigation;

	/**
	 * Owns the floating head, body and options views, plus the foreground notification; created
	 * once per onCreate.
	 */
	MaskViewHandler maskViewHandler;

	com.github.javiersantos.appupdater.AppUpdater appUpdater;

	io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip tooltip;

	com.getkeepsafe.taptargetview.TapTargetView tapTargetView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail);

		// Tapping the curtain notification opens SplashActivity. FLAG_UPDATE_CURRENT makes an
		// existing matching PendingIntent take this intent's extras instead of a new one being
		// created.
		Intent welcomeActivityIntent = new Intent(this, SplashActivity.class);
		PendingIntent pendingWelcomeActivityIntent = PendingIntent.getActivity(this, 0,
				welcomeActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = MaskViewHandler.buildNotification(this, getResources().getString(R.string.app_name),
				"Curtain on", R.drawable.ic_stat_mc, pendingWelcomeActivityIntent);

		// Inflated with no parent because these views are handed to MaskViewHandler, not added to
		// this activity's layout.
		View floatHead = LayoutInflater.from(this).inflate(R.layout.float_head, null);
		View floatBody = LayoutInflater.from(this).inflate(R.layout.float_body, null);

		// Id of the notification MaskViewHandler posts; repeating the same id on each onCreate
		// makes later posts replace the earlier one.
		int notificationId = 1500;
		maskViewHandler = MaskViewHandler.createInstance(this,
				LayoutInflater.from(this).inflate(R.layout.float_options, null),
				floatHead, floatBody, notificationId, notification,
				new MaskViewListener() {
					@Override
					public void onHandlerAttached(MaskViewHandler handler)
					{

					}

					@Override
					public void onHandlerDetached(MaskViewHandler handler)
					{

					}
				});

		openCameraButton= (LinearLayout) findViewById(R.id.openCamera);
		selectGalleryButton=(LinearLayout) findViewById(R.id.selectFromGallery);
		chooseColorButton=(LinearLayout) findViewById(R.id.chooseColor);
		chooseThemeButton=(LinearLayout) findViewById(R.id.chooseTheme);

		backdropImage=(ImageView) findViewById(R.id.backdrop);
		playVideoImage=(ImageView) findViewById(R.id.playVideo);

		// All five views share onClick, which chooses the action from view.getId().
		openCameraButton.setOnClickListener(this);
		selectGalleryButton.setOnClickListener(this);
		chooseColorButton.setOnClickListener(this);
		chooseThemeButton.setOnClickListener(this);
		playVideoImage.setOnClickListener(this);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);
		// The collapsing toolbar is looked up but not used further in this method.
		CollapsingToolbarLayout appBarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		fileHelper=new FileHelper(this);
		preferences=new Preferences(this);

		spaceNavigation =  (SpaceNavigationView) findViewById(R.id.space);
		// Lets the navigation view restore its own selection; onSaveInstanceState writes that
		// state back into the bundle.
		spaceNavigation.initWithSaveInstanceState(savedInstanceState);
		// The order in which items are added fixes their indices: 0 about, 1 feedback, 2 rate, 3
		// share. onSpaceItemSelected switches on exactly these indices.
		spaceNavigation.addSpaceItem(new com.luseen.spacenavigation.SpaceItem("About App", R.drawable.ic_info_black_24dp));
		spaceNavigation.addSpaceItem(new com.luseen.spacenavigation.SpaceItem("Send Feedback", R.drawable.ic_email_black_24dp));
		spaceNavigation.addSpaceItem(new com.luseen.spacenavigation.SpaceItem("Rate App", R.drawable.ic_favorite_black_24dp));
		spaceNavigation.addSpaceItem(new com.luseen.spacenavigation.SpaceItem("Share App", R.drawable.ic_share_black_24dp));
		spaceNavigation.setSpaceBackgroundColor(ContextCompat.getColor(this, R.color.white));
		spaceNavigation.showIconOnly();
		spaceNavigation.setCentreButtonIcon(R.drawable.ic_stat_mc);
		spaceNavigation.setActiveSpaceItemColor(ContextCompat.getColor(this, R.color.first_slide_background));
		spaceNavigation.setInActiveSpaceItemColor(ContextCompat.getColor(this, R.color.first_slide_background));
		spaceNavigation.setCentreButtonColor(ContextCompat.getColor(this, R.color.colorPrimary));
		spaceNavigation.setActiveCentreButtonIconColor(ContextCompat.getColor(this, R.color.white));
		spaceNavigation.setInActiveCentreButtonIconColor(ContextCompat.getColor(this, R.color.white));

		// The centre button starts the curtain. Click and reselect both go to onSpaceItemSelected,
		// so tapping the already-selected item repeats its action.
		spaceNavigation.setSpaceOnClickListener(new com.luseen.spacenavigation.SpaceOnClickListener(){
			@Override
			public void onCentreButtonClick()
			{
				startCurtain();
			}

			@Override
			public void onItemClick(int itemIndex, String itemName)
			{
				onSpaceItemSelected(itemIndex);
			}

			@Override
			public void onItemReselected(int itemIndex, String itemName)
			{
				onSpaceItemSelected(itemIndex);
			}
		});

		// A long press on the centre button is the only stop control here. It does nothing when
		// the service is not running; a long press on an item only toasts the item's name.
		spaceNavigation.setSpaceOnLongClickListener(new com.luseen.spacenavigation.SpaceOnLongClickListener() {
			@Override
			public void onCentreButtonLongClick() {
				if (maskViewHandler.isServiceRunning())
				{
					maskViewHandler.stopFloatService();
					fileHelper.showToast(MainScreenActivity.this, "Curtain closed", R.color.black);
				}
			}

			@Override
			public void onItemLongClick(int itemIndex, String itemName) {
				fileHelper.showToast(MainScreenActivity.this, itemName, R.color.colorPrimary);
			}
		});
		// Runs before the action switch so the backdrop already shows the stored choice when a
		// direct-launch flow starts.
		refreshSelectionChecks();

		// getStringExtra returns null when the extra is absent, which selects the normal-launch
		// branch below.
		if (getIntent()!=null)
			action = getIntent().getStringExtra("action");

		if (action!=null)
		{
			Bundle bundle = new Bundle();
			// Any string other than the four listed matches no case, so nothing is launched.
			switch (action)
			{
				case "camera":
					openCamera(bundle);
					break;

				case "gallery":
					openGallery(bundle);
					break;

				case "color":
					openColorPicker(bundle);
					break;

				case "theme":
					openThemeActivity(bundle);
					break;
			}
		}
		else
		{
			// Rating dialog, first-run tooltip and update check run only on a normal launch.
			showRatingDialog();
			if (!preferences.getBoolean("toolTipShown"))
				showToolTip();
			// Kept in a field so onDestroy can stop it.
			appUpdater = new com.github.javiersantos.appupdater.AppUpdater(this);
			appUpdater.showEvery(3)
					.setDisplay(com.github.javiersantos.appupdater.enums.Display.DIALOG)
					.setDisplay(com.github.javiersantos.appupdater.enums.Display.NOTIFICATION).start();
		}

		// Logs a page view on every creation, with or without an action.
		Bundle bundle = new Bundle();
		bundle.putString("screen_name", "Main Screen Activity");
		MaskViewApplication.getAnalytics().logEvent("current_page", bundle);
	}

	/**
	 * Shows a one-time tooltip above the bottom navigation. Any tooltip still open is dismissed
	 * first so two never stack. Both the show and dismiss listeners set "toolTipShown", so it
	 * counts as seen as soon as it appears, even if the user never touches it.
	 */
	void showToolTip()
	{
		if (tooltip!=null)
		{
			tooltip.dismiss();
			tooltip=null;
		}
		View contentView = LayoutInflater.from(this).inflate(R.layout.tool_tips, null);
		TextView textView = (TextView) contentView.findViewById(R.id.toolTip);
		textView.setText("AWESOME! TURN ON THE CURTAIN FROM HERE");

		tooltip = new io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.Builder(this)
				.anchorView(spaceNavigation)
				.contentView(textView)
				.text("AWESOME! TURN ON THE CURTAIN FROM HERE")
				.backgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
				.margin(10.0f)
				.dismissOnOutsideTouch(true)
				.dismissOnInsideTouch(true)
				.gravity(Gravity.TOP)
				.onDismissListener(new io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.OnDismissListener() {
					@Override
					public void onDismiss(io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip tip) {
						System.out.println("dismiss "+tip);
						preferences.putBoolean("toolTipShown", true);
					}
					})
				.onShowListener(new io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip.OnShowListener() {
					@Override
					public void onShow(io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip tip) {
						System.out.println("show "+tip);
						preferences.putBoolean("toolTipShown", true);
					}
				})
				.build();

		tooltip.show();
	}

	/**
	 * Three branches. A KitKat-or-later device that needs a special vendor permission it lacks
	 * gets a dialog pointing to that permission screen. Otherwise, on Android 6 or later,
	 * requestOverlayPermission checks Settings.canDrawOverlays. Below Android 6 the service starts
	 * directly. A device that needs the special permission and already has it falls through to one
	 * of the last two branches by API level.
	 */
	private void startCurtain()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && OverlayPermission.needsSpecialPermission() && !OverlayPermission.hasPermission(this))
		{
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage("For the Mobile Curtain to function properly please allow Display popup window permission from app's permission's manager. To allow please follow below steps:\n" +
							"App info screen -> Permission Manager -> Display pop-up window-> Accept")
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							try
							{
								// Request code 16 brings control back to onActivityResult, which
								// checks the permission again and starts the service if it is now
								// granted.
								startActivityForResult(OverlayPermission.createPermissionIntent(MainScreenActivity.this, MainScreenActivity.this.getPackageName()), 16);
							}
							catch (ActivityNotFoundException e)
							{
								// When the vendor permission screen cannot be resolved, the app
								// details screen opens instead. startActivity returns no result
								// there, so the user has to come back and press the centre button
								// again.
								fileHelper.showSnackbar(MainScreenActivity.this, "\"" +
										"For the Mobile Curtain to function properly please allow Display popup window permission from app's permission manager.", true);
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.fromParts("package", MainScreenActivity.this.getPackageName(), null);
								intent.setData(uri);
								MainScreenActivity.this.startActivity(intent);
								Bundle bundle = new Bundle();
								bundle.putString("is_mi_phone", "Yes");
								MaskViewApplication.getAnalytics().logEvent("permission_check", bundle);
							}
						}
					}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
				// Declining only logs the choice and shows a reminder; the service is not started.
				public void onClick(DialogInterface dialog, int id) {
					Bundle bundle = new Bundle();
					bundle.putString("is_permission_allowed", "No");
					MaskViewApplication.getAnalytics().logEvent("permission_check", bundle);
					dialog.cancel();
					fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Display popup window permission from app's permission's manager.", true);
				}
			}).show();
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			requestOverlayPermission();
		else
		{
			// startFloatService is expected to throw SecurityException when the overlay window is
			// refused; that case becomes a snackbar instead of a crash.
			if (!maskViewHandler.isServiceRunning())
			{
				try
				{
					maskViewHandler.startFloatService();
					fileHelper.showToast(MainScreenActivity.this, "Curtain on. Tap floating icon to open it.", R.color.colorPrimary);
					Bundle bundle = new Bundle();
					bundle.putString("is_curtain_on", "Yes");
					MaskViewApplication.getAnalytics().logEvent("curtain_started", bundle);
					// The hint only appears if the floating head is visible and has never been
					// shown before.
					showCurtainHint();
				} catch (SecurityException e)
				{
					fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
				}
			}
			else
				fileHelper.showToast(MainScreenActivity.this, "Curtain already on. Tap floating icon to open it.", R.color.colorPrimary);

			// Reloads the chosen image so the curtain body, which may exist now, shows the current
			// selection.
			refreshSelectionChecks();
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the update check and removes any hint overlay so neither outlives the activity.
		super.onDestroy();

		if (appUpdater != null) {
			appUpdater.stop();
		}
		if (tapTargetView != null)
			tapTargetView.dismiss(true);
	}

	/**
	 * Spotlights the floating head once, ever. The preference is written right after showing, so
	 * even if no listener fires, a later curtain start does not show the hint again. Nothing
	 * happens if the handler or its head view is missing or the head is not visible.
	 */
	void showCurtainHint ()
	{
		if (maskViewHandler != null && maskViewHandler.topView != null && maskViewHandler.topView.getVisibility() == View.VISIBLE && !preferences.getBoolean("hintShown"))
		{
			SpannableString info = new SpannableString("Tap on this icon to open curtain. You can move this icon all around the screen.\nTap outside the circle to SKIP tutorial");
			tapTargetView = com.getkeepsafe.taptargetview.TapTargetView.showFor(this, com.getkeepsafe.taptargetview.TapTarget.forView(maskViewHandler.topView,"Curious to see curtain?", info)
							.drawShadow(true)
							.textColorInt(ContextCompat.getColor(this, R.color.white))
							.cancelable(true)
							.tintTarget(false),
					new com.getkeepsafe.taptargetview.TapTargetView.Listener() {
						@Override
						public void onTargetClick(com.getkeepsafe.taptargetview.TapTargetView tapTargetView)
						{
							// Target and outer-circle clicks keep the library's default behaviour;
							// cancel and dismiss also persist the flag.
							super.onTargetClick(tapTargetView);
						}

						@Override
						public void onTargetCancel(com.getkeepsafe.taptargetview.TapTargetView tapTargetView) {
							super.onTargetCancel(tapTargetView);
							preferences.putBoolean("hintShown", true);
						}

						@Override
						public void onOuterCircleClick(com.getkeepsafe.taptargetview.TapTargetView tapTargetView) {
							super.onOuterCircleClick(tapTargetView);
						}

						@Override
						public void onTargetDismissed(com.getkeepsafe.taptargetview.TapTargetView view, boolean outside) {
							// Any dismissal, inside or outside, closes the view with animation and
							// marks the hint as seen.
							view.dismiss(true);
							preferences.putBoolean("hintShown", true);
						}
					});
			preferences.putBoolean("hintShown", true);
		}
	}

	/**
	 * Closes the hint overlay if one was created; it does nothing when none was shown.
	 */
	public void dismissHintView()
	{
		if (tapTargetView != null)
			tapTargetView.dismiss(true);
	}

	/**
	 * Indices follow the order items were added in onCreate; an analytics event is logged after
	 * each action starts.
	 */
	void onSpaceItemSelected(int itemIndex)
	{
		Bundle bundle = new Bundle();
		switch (itemIndex)
		{
			case 0:
				startActivity(new Intent(this, AboutUsActivity.class));
				bundle.putString("is_aboutus_clicked", "Yes");
				MaskViewApplication.getAnalytics().logEvent("aboutus_link_check", bundle);
				break;

			case 1:
				// Opens the mail chooser with an empty body.
				sendFeedback("");
				bundle.putString("is_email_clicked", "Yes");
				MaskViewApplication.getAnalytics().logEvent("email_link_check", bundle);
				break;

			case 2:
				openPlayStore();
				bundle.putString("play_store_opened", "Yes");
				MaskViewApplication.getAnalytics().logEvent("playstore_link_check", bundle);
				break;

			case 3:
				// The share text embeds the store web link built from this package name, so it
				// points to whichever package is running.
				final String appPackageName = getPackageName(); // package name of the app
				String url = "https://play.google.com/store/apps/details?id=" + appPackageName + "&rdid=" + appPackageName;
				final Uri uri = Uri.parse(url);
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// Clears the chooser's target activity from the task if the task is reset, so
				// relaunching the app returns here.
				shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
				shareIntent.putExtra(Intent.EXTRA_TEXT, "Hide your mobile screen and chats behind the curtain. Decorate your mobile with beautiful curtains. Install now from playstore: "+uri.toString());
				startActivity(Intent.createChooser(shareIntent, "Share  " + getString(R.string.app_name)));
				bundle.putString("is_share_click", "Yes");
				MaskViewApplication.getAnalytics().logEvent("app_share", bundle);
		}
	}

	/**
	 * Opens a mail chooser with a mailto address, subject "<app name> feedback" and the given text
	 * as body. The body text is an empty string from the navigation item and the form text from
	 * the rating dialog.
	 */
	private void sendFeedback(String feedback)
	{
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "feedback@mail.example", null));
		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name)+" feedback");
		intent.putExtra(Intent.EXTRA_TEXT, feedback);
		startActivity(Intent.createChooser(intent, "Submit feedback"));
	}

	/**
	 * Tries the store app's market: scheme first; if no app handles it, ActivityNotFoundException
	 * switches to the web listing.
	 */
	private void openPlayStore()
	{
		String appPackageName = getPackageName();
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName + "&rdid=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName + "&rdid=" + appPackageName)));
		}
	}

	/**
	 * Settings.canDrawOverlays exists only from API 23, hence the annotation; startCurtain calls
	 * this only on Android 6 or later.
	 */
	@TargetApi(value = Build.VERSION_CODES.M)
	public void requestOverlayPermission()
	{
		if (!Settings.canDrawOverlays(MainScreenActivity.this))
		{
			new android.support.v7.app.AlertDialog.Builder(this)
					.setMessage("For the Mobile Curtain to function properly please allow System overlay permission from app's permission manager. To allow please follow below steps:\n" +
							"App info screen -> Advanced or Other permissions -> Draw over other apps -> Enable")
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							//Opening settings screen now. User needs to allow System Overlay for this app.
							Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
									Uri.parse("package:" + MainScreenActivity.this.getPackageName()));
							// Same request code 16 as the vendor path, so one result branch
							// handles both permission screens.
							startActivityForResult(myIntent, 16);
							Bundle bundle = new Bundle();
							bundle.putString("is_mi_phone", "No");
							MaskViewApplication.getAnalytics().logEvent("permission_check", bundle);

						}
					}).setNegativeButton("Later", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Bundle bundle = new Bundle();
					bundle.putString("is_permission_allowed", "No");
					MaskViewApplication.getAnalytics().logEvent("permission_check", bundle);
					dialog.cancel();
					fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
				}
			}).show();
		}
		else
		{
			// Same start-and-announce sequence as the final branch of startCurtain, used once
			// overlay permission is confirmed.
			if (!maskViewHandler.isServiceRunning())
			{
				try
				{
					maskViewHandler.startFloatService();
					fileHelper.showToast(MainScreenActivity.this, "Curtain on. Tap floating icon to open it.", R.color.colorPrimary);
					Bundle bundle = new Bundle();
					bundle.putString("is_curtain_on", "Yes");
					MaskViewApplication.getAnalytics().logEvent("curtain_started", bundle);
					showCurtainHint();
				} catch (SecurityException e)
				{
					fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
				}
			}
			else
				fileHelper.showToast(MainScreenActivity.this, "Curtain already on. Tap floating icon to open it.", R.color.colorPrimary);
		}
	}

	/**
	 * Derives the visible check mark and backdrop purely from Preferences. Precedence is theme
	 * (isTheme with selected != -1), then colour, then camera or gallery. With no theme and an
	 * empty or null path, nothing changes. For example, after applyColorTheme stores
	 * isTheme=false, isColor=true and a path, only colorCheck becomes visible and the saved file
	 * is loaded.
	 */
	private void refreshSelectionChecks()
	{
		if (preferences.getBoolean("isTheme") && preferences.getInt("selected") != -1)
		{
			findViewById(R.id.cameraCheck).setVisibility(View.GONE);
			findViewById(R.id.galleryCheck).setVisibility(View.GONE);
			findViewById(R.id.colorCheck).setVisibility(View.GONE);
			findViewById(R.id.themeCheck).setVisibility(View.VISIBLE);

			int position = preferences.getInt("selected");
			// selected must be a valid index into ThemeImages.imageIds; -1 is the "no theme"
			// marker the other flows write.
			int imageId = ThemeImages.imageIds[position];
			Picasso.with(this).load(imageId).fit().into(backdropImage);

			try
			{
				// The floating body is updated too, but only when a handler instance exists; any
				// NullPointerException from its views is swallowed so the main screen still
				// updates.
				if (MaskViewHandler.getInstance()!=null)
					Picasso.with(this).load(imageId).fit().into(MaskViewHandler.getInstance().bodyImage);
			}catch (NullPointerException e){}
		}
		else
		{
			String path = preferences.getString("current_img_path");
			if (path != null && !"".equals(path))
			{
				if (preferences.getBoolean("isColor"))
				{
					findViewById(R.id.cameraCheck).setVisibility(View.GONE);
					findViewById(R.id.galleryCheck).setVisibility(View.GONE);
					findViewById(R.id.colorCheck).setVisibility(View.VISIBLE);
					findViewById(R.id.themeCheck).setVisibility(View.GONE);
					// The colour flow stores a plain file path, so it is wrapped with
					// Uri.fromFile. The camera and gallery flows store a URI string from uCrop,
					// which is passed to Picasso directly below.
					Picasso.with(this).load(Uri.fromFile(new File(path))).fit().into(backdropImage);

					try
					{
						if (MaskViewHandler.getInstance()!=null)
							Picasso.with(this).load(Uri.fromFile(new File(path))).fit().into(MaskViewHandler.getInstance().bodyImage);
					}catch (NullPointerException e){}
				}
				else if (preferences.getBoolean("isCamera") || preferences.getBoolean("isGallery"))
				{
					if (preferences.getBoolean("isCamera"))
					{
						findViewById(R.id.cameraCheck).setVisibility(View.VISIBLE);
						findViewById(R.id.galleryCheck).setVisibility(View.GONE);
						findViewById(R.id.colorCheck).setVisibility(View.GONE);
						findViewById(R.id.themeCheck).setVisibility(View.GONE);
					}
					else
					{
						findViewById(R.id.cameraCheck).setVisibility(View.GONE);
						findViewById(R.id.galleryCheck).setVisibility(View.VISIBLE);
						findViewById(R.id.colorCheck).setVisibility(View.GONE);
						findViewById(R.id.themeCheck).setVisibility(View.GONE);
					}
					Picasso.with(this).load(path).fit().into(backdropImage);

					try
					{
						if (MaskViewHandler.getInstance()!=null)
							Picasso.with(this).load(path).fit().into(MaskViewHandler.getInstance().bodyImage);
					}catch (NullPointerException e){}
				}
			}
		}
	}

	/**
	 * Returns true without inflating anything, so the options menu has no items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public void onClick(View view)
	{
		Bundle bundle = new Bundle();
		switch (view.getId())
		{
			case R.id.openCamera:
				openCamera(bundle);
				break;

			case R.id.selectFromGallery:
				openGallery(bundle);
				break;

			case R.id.chooseColor:
				openColorPicker(bundle);
				break;

			case R.id.chooseTheme:
				openThemeActivity(bundle);
				break;

			// Tries the YouTube app's vnd.youtube scheme first and falls back to the web watch URL
			// when no app handles it. The click is logged before either attempt.
			case R.id.playVideo:
				String id = "EqohW_Gvlxk"; // From YouTube Video URL
				bundle.putString("is_click", "Yes");
				MaskViewApplication.getAnalytics().logEvent("tutorial_event", bundle);
				try
				{
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + id));
					intent.putExtra("VIDEO_ID", id);
					startActivity(intent);
				}catch (ActivityNotFoundException ex)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://www.youtube.com/watch?v=" + id));
					startActivity(intent);
				}
				break;
		}
	}

	/**
	 * Request code 102; only a result code of 100 from ThemeActivity triggers a refresh.
	 */
	void openThemeActivity(Bundle bundle)
	{
		bundle.putString("is_theme", "Yes");
		MaskViewApplication.getAnalytics().logEvent("theme_entry", bundle);
		startActivityForResult(new Intent(MainScreenActivity.this, ThemeActivity.class), 102);
	}

	/**
	 * The four open* methods log the same "theme_entry" event but with a different key in the
	 * bundle; colour and gallery share prepareImageSource with different flags.
	 */
	void openColorPicker(Bundle bundle)
	{
		prepareImageSource(false, true);
		bundle.putString("is_color", "Yes");
		MaskViewApplication.getAnalytics().logEvent("theme_entry", bundle);
	}

	void openGallery(Bundle bundle)
	{
		prepareImageSource(false, false);
		bundle.putString("is_gallery", "Yes");
		MaskViewApplication.getAnalytics().logEvent("theme_entry", bundle);
	}

	void openCamera(Bundle bundle)
	{
		prepareImageSource(true, false);
		bundle.putString("is_camera", "Yes");
		MaskViewApplication.getAnalytics().logEvent("theme_entry", bundle);
	}

	/**
	 * Clears pickColor first so a later permission result is not mistaken for a colour request.
	 * Choosing a colour hands its int to applyColorTheme; cancel does nothing.
	 */
	private void showColorPicker()
	{
		pickColor = false;
		final petrov.kristiyan.colorpicker.ColorPicker colorPicker = new petrov.kristiyan.colorpicker.ColorPicker(MainScreenActivity.this);
		colorPicker.setColors(getResources().getIntArray(R.array.default_colors));
		colorPicker.show();
		colorPicker.setOnChooseColorListener(new petrov.kristiyan.colorpicker.ColorPicker.OnChooseColorListener() {

			@Override
			public void onChooseColor(final int position, final int color) {
				applyColorTheme(color);
			}

			@Override
			public void onCancel() {

			}
		});
	}

	/**
	 * Emits one 1080×1920 ARGB_8888 bitmap filled with the colour, which is 1080×1920×4 =
	 * 8,294,400 bytes. It emits onNext only and never completes.
	 */
	private rx.Observable<Bitmap> createColorBitmapObservable(final int color)
	{
		return rx.Observable.create(new rx.Observable.OnSubscribe<Bitmap>()
		{
			@Override
			public void call(Subscriber<? super Bitmap> subscriber)
			{
				int width = 1080;
				int height = 1920;
				Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				image.eraseColor(color);
				subscriber.onNext(image);
			}
		});
	}

	/**
	 * Returns the path string fileHelper.saveBitmap produces for the bitmap.
	 */
	String saveBitmapToFile(final Bitmap image)
	{
		return fileHelper.saveBitmap(image);
	}

	void applyColorTheme(int color)
	{
		// Build a solid colour bitmap off the main thread, save it and show it as the current mask
		createColorBitmapObservable(color).subscribeOn(rx.schedulers.Schedulers.io()).map(BitmapCallback.of(this)).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Subscriber<String>()
		{
			// Completion and errors are ignored, so a failed save leaves the previous selection in
			// place.
			@Override
			public void onCompleted()
			{

			}

			@Override
			public void onError(Throwable e)
			{

			}

			@Override
			public void onNext(String path)
			{
				// Stores the saved file's path and marks colour as the only active source.
				// selected=-1 keeps refreshSelectionChecks out of its theme branch.
				Uri uri = Uri.parse(path);
				if (uri != null)
				{
					if (preferences != null) {
						preferences.putString("current_img_path", uri.toString());
						preferences.putBoolean("isTheme", false);
						preferences.putBoolean("isColor", true);
						preferences.putBoolean("isCamera", false);
						preferences.putBoolean("isGallery", false);
						preferences.putInt("selected", -1);
					}
					refreshSelectionChecks();
				}
			}
		});
	}

	/**
	 * Stores both flags before any permission request, so onRequestPermissionsResult can resume
	 * the same flow. On Android 6 or later, write storage is checked at runtime under request code
	 * 100; older versions were granted it at install.
	 */
	private void prepareImageSource(boolean launchCamera, boolean launchColor)
	{
		fromCamera = launchCamera;
		pickColor = launchColor;

		// On Android 6, we have to explicitly ask for permission to SD card.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if we have write permission
			if (getPackageManager().checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName()) == PackageManager.PERMISSION_GRANTED)
			{
				if (launchColor)
					showColorPicker();
				else
					launchCameraOrPicker(launchCamera);
			}
			else
				requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
		}
		else
		{
			if (launchColor)
				showColorPicker();
			else
				launchCameraOrPicker(launchCamera);
		}
	}

	/**
	 * Only request 100 with a first grant resumes the flow, using the stored flags. A denial or an
	 * empty result array shows the toast instead.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			if (pickColor)
				showColorPicker();
			else
				launchCameraOrPicker(fromCamera);
		}
		else
			fileHelper.showToast(this, "This permission is required to add image", R.color.first_slide_background);
	}

	/**
	 * Camera uses request code 0 and writes into a new MediaStore row. The gallery picker uses
	 * request code 1 and returns the chosen image's URI in the result intent.
	 */
	private void launchCameraOrPicker(boolean launchCamera)
	{
		if (launchCamera)
		{
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "New Picture");
			values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
			cameraImageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, 0);
		}
		else
		{
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "Select a photo for mask"), 1);
		}
	}

	/**
	 * Persists the camera row's URI as a string, plus the navigation view's state, across
	 * recreation.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (cameraImageUri != null)
			outState.putString("cameraImageUri", cameraImageUri.toString());
		spaceNavigation.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the camera URI only when one was saved, so a fresh launch leaves it null.
		if (savedInstanceState.containsKey("cameraImageUri"))
			cameraImageUri = Uri.parse(savedInstanceState.getString("cameraImageUri"));
	}

	/**
	 * Single result hub: 0 camera, 1 gallery, 16 overlay permission, UCrop.REQUEST_CROP cropped
	 * image, 102 theme screen.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent intent)
	{
		switch (requestCode)
		{
			case 0:
			{
				// Uses cameraImageUri rather than the result intent, because the camera wrote to
				// that row.
				if (resultCode == RESULT_OK && cameraImageUri != null)
				{
					String filePath = fileHelper.getPathFromUri(cameraImageUri, this);
					if (filePath != null)
					{
						UCrop.Options options = new UCrop.Options();
						options.setToolbarColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimary));
						options.setToolbarTitle("Crop or Scale Image");
						options.setActiveWidgetColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimary));
						// Crop output is capped at 1280×1920 with quality 50. Only the gallery
						// branch also sets JPEG format explicitly.
						options.setCompressionQuality(50);
						options.setStatusBarColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimaryDark));

						UCrop.of(Uri.fromFile(new File(filePath)), Uri.fromFile(new File(fileHelper.createCropPath())))
								.withMaxResultSize(1280, 1920)
								.withOptions(options)
								.start(MainScreenActivity.this);

						// Hides the floating head, or else the open curtain body, so it does not
						// cover the crop screen. Only one is hidden, and the head takes priority;
						// the flag records which one for REQUEST_CROP.
						if (maskViewHandler!=null && maskViewHandler.isServiceRunning())
						{
							if (maskViewHandler.topView.getVisibility() == View.VISIBLE)
							{
								fileHelper.fadeOut(MainScreenActivity.this, maskViewHandler.topView);
								headHidden = true;
							}
							else if (maskViewHandler.curtainView.getVisibility() == View.VISIBLE)
							{
								fileHelper.slideOutToTop(getApplicationContext(), maskViewHandler.bottomView);
								fileHelper.slideOutToTop(getApplicationContext(), maskViewHandler.curtainView);
								bodyHidden = true;
							}
						}
					}
				}
				break;
			}
			case 1:
				if (resultCode == RESULT_OK && intent != null)
				{
					// Get the Image from data

					Uri selectedImage = intent.getData();
					// Both camera and gallery go through fileHelper.getPathFromUri; a null path
					// skips cropping silently.
					String filePath = fileHelper.getPathFromUri(selectedImage, this);
					if (filePath != null)
					{
						UCrop.Options options = new UCrop.Options();
						options.setToolbarColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimary));
						options.setToolbarTitle("Crop or Scale Image");
						options.setActiveWidgetColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimary));
						options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
						options.setCompressionQuality(50);
						options.setStatusBarColor(ContextCompat.getColor(MainScreenActivity.this, R.color.colorPrimaryDark));

						UCrop.of(Uri.fromFile(new File(filePath)), Uri.fromFile(new File(fileHelper.createCropPath())))
								.withMaxResultSize(1280, 1920)
								.withOptions(options)
								.start(MainScreenActivity.this);

						if (maskViewHandler!=null && maskViewHandler.isServiceRunning())
						{
							if (maskViewHandler.topView.getVisibility() == View.VISIBLE)
							{
								fileHelper.fadeOut(MainScreenActivity.this, maskViewHandler.topView);
								headHidden = true;
							}
							else if (maskViewHandler.curtainView.getVisibility() == View.VISIBLE)
							{
								fileHelper.slideOutToTop(getApplicationContext(), maskViewHandler.bottomView);
								fileHelper.slideOutToTop(getApplicationContext(), maskViewHandler.curtainView);
								bodyHidden = true;
							}
						}
					}
				}
				break;

			case 16:
				// The vendor permission is checked first, then the Android 6 overlay setting; when
				// neither is granted, a snackbar is shown. An already running service is left
				// alone without a message.
				if (OverlayPermission.needsSpecialPermission() && OverlayPermission.hasPermission(this))
				{
					if (!maskViewHandler.isServiceRunning())
					{
						try {
							maskViewHandler.startFloatService();
							fileHelper.showToast(MainScreenActivity.this, "Curtain on. Tap floating icon to open it.", R.color.colorPrimary);
							Bundle bundle = new Bundle();
							bundle.putString("is_curtain_on", "Yes");
							MaskViewApplication.getAnalytics().logEvent("curtain_started", bundle);
							showCurtainHint();
						} catch (SecurityException e) {
							fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
						}
					}
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(this))
				{
					if (!maskViewHandler.isServiceRunning())
					{
						try{
							maskViewHandler.startFloatService();
							fileHelper.showToast(MainScreenActivity.this, "Curtain on. Tap floating icon to open it.", R.color.colorPrimary);
							Bundle bundle = new Bundle();
							bundle.putString("is_curtain_on", "Yes");
							MaskViewApplication.getAnalytics().logEvent("curtain_started", bundle);
							showCurtainHint();
						} catch (SecurityException e) {
							fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
						}
					}
				}
				else
					fileHelper.showSnackbar(MainScreenActivity.this, "For the Mobile Curtain to function properly please allow Draw over other apps permission from app's permission manager or advanced or other permissions.", true);
				break;

			// Hidden floating views are restored before checking resultCode, so cancelling the
			// crop also brings them back.
			case UCrop.REQUEST_CROP:
				if (maskViewHandler!=null && maskViewHandler.isServiceRunning())
				{
					if (headHidden)
					{
						fileHelper.fadeIn(MainScreenActivity.this, maskViewHandler.topView);
						headHidden= false;
					}
					else if (bodyHidden)
					{
						fileHelper.slideInFromTop(getApplicationContext(), maskViewHandler.curtainView);
						fileHelper.slideInFromTop(getApplicationContext(), maskViewHandler.bottomView);
						bodyHidden = false;
					}
				}

				if (resultCode == RESULT_OK)
				{
					// Stores the crop output URI and marks camera or gallery as the source.
					// fromCamera is reset only in the camera branch, since it is already false
					// otherwise.
					final Uri imageUri = UCrop.getOutput(intent);
					if (imageUri != null)
					{
						backdropImage.setImageURI(imageUri);
						if (preferences != null) {
							preferences.putString("current_img_path", imageUri.toString());
							preferences.putBoolean("isTheme", false);
							preferences.putBoolean("isColor", false);
							if (fromCamera)
							{
								preferences.putBoolean("isGallery", false);
								preferences.putBoolean("isCamera", true);
								fromCamera=false;
							}
							else
							{
								preferences.putBoolean("isCamera", false);
								preferences.putBoolean("isGallery", true);
							}
							preferences.putInt("selected", -1);
						}
						refreshSelectionChecks();
					}
				}
				else if (resultCode == UCrop.RESULT_ERROR)
				{
					// A cancelled crop returns neither RESULT_OK nor RESULT_ERROR and leaves the
					// selection unchanged.
					fileHelper.showToast(MainScreenActivity.this, "Could not crop the image", R.color.red_bg);
				}
				break;

			// ThemeActivity returns 100 when a theme was chosen; the new selection is already in
			// Preferences, so a refresh is enough.
			case 102:
				if(resultCode == 100)
				{
					refreshSelectionChecks();
				}
				break;
		}
	}

	/**
	 * Logs "is_rating_shown" on every normal launch, then hands session(5) and threshold(3.0f) to
	 * the rating library, which decides whether the dialog actually appears. A rating that clears
	 * the threshold opens the store listing. Otherwise the feedback form's text is mailed through
	 * sendFeedback.
	 */
	void showRatingDialog()
	{
		Bundle bundle = new Bundle();
		bundle.putString("is_rating_shown", "Yes");
		MaskViewApplication.getAnalytics().logEvent("rating_event", bundle);
		new com.codemybrainsout.ratingdialog.RatingDialog.Builder(this)
				.session(5)
				.threshold(3.0f)
				.title("Loved the App?\nPlease Rate us 5 Stars.")
				.titleTextColor(R.color.black)
				.positiveButtonText("Sure! Ask me later")
				.negativeButtonText("Never")
				.positiveButtonTextColor(R.color.green_bg)
				.negativeButtonTextColor(R.color.first_slide_background)
				.formTitle("Submit Feedback?")
				.formHint("Tell us where we can improve")
				.formSubmitText("Submit")
				.formCancelText("Cancel")
				.ratingBarColor(R.color.yaynay_red)
				.onThresholdCleared(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingThresholdClearedListener() {
					@Override
					public void onThresholdCleared(com.codemybrainsout.ratingdialog.RatingDialog ratingDialog, float rateValue, boolean fromSettings) {
						openPlayStore();
						Bundle bundle = new Bundle();
						bundle.putString("is_going_playstore", "Yes");
						MaskViewApplication.getAnalytics().logEvent("rating_event", bundle);
					}
				})
				.onRatingChanged(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogListener() {
					@Override
					public void onRatingSelected(float rateValue, boolean fromSettings) {
					}
				})
				.onRatingBarFormSumbit(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogFormListener() {
					@Override
					public void onFormSubmitted(String description) {
						Bundle bundle = new Bundle();
						bundle.putString("is_feedback_filled", "Yes");
						MaskViewApplication.getAnalytics().logEvent("rating_event", bundle);
						sendFeedback(description);
					}
				})
				.build().show();
	}
}
