/*
 * Robolectric tests of how the main screen turns a camera shot, a gallery pick or a picked colour
 * into the curtain picture. A photo comes back from the camera or gallery as a media-store entry,
 * and the app must send the file behind it to UCrop, writing the output under maskview/.crop on
 * external storage. UCrop's output Uri is then saved as current_img_path, the source's flag is
 * set, that source's check mark is shown and the backdrop loads the image through Picasso. Native
 * graphics mode is used because the tests encode and decode real JPEG pixels, and the storage
 * permission flow and the launch "action" extra are covered too.
 */
package com.valvador.hidechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

/** Jobs 2, 3, 4 and 9: camera, gallery and colour set the curtain picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSourceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final Preferences prefs = new Preferences(app);
    /**
     * The single permission the app asks for before any image source opens.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        TestSupport.resetCurtain();
    }

    private MainScreenActivity start(String action) {
        Intent intent = new Intent(app, MainScreenActivity.class).putExtra("action", action);
        MainScreenActivity main = Robolectric.buildActivity(MainScreenActivity.class, intent).setup().get();
        // Idling lets work the activity posts at launch, such as jumping into an action's flow,
        // run before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private IntentForResult click(MainScreenActivity main, int button) {
        main.findViewById(button).performClick();
        // Returns null when the click started nothing for result, for example when it opened a
        // dialog instead.
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** A photo the gallery holds in the media store. */
    private Uri galleryPhoto() {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.TITLE, "cat");
        // The returned Uri points at the new row, which is later queried for its _data file path.
        return app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
    }

    /** A solid picture saved as JPEG, as the camera, the gallery and the crop screen leave one. */
    private static void jpeg(File file) throws IOException {
        file.getParentFile().mkdirs();
        // A 40 × 60 magenta picture saved at quality 100, so the decoded first pixel is stable
        // enough to compare.
        Bitmap picture = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
    }

    /** The camera's or gallery's answer, a photo behind the entry, must start UCrop on the entry's file. */
    private Intent cropStarted(MainScreenActivity main, IntentForResult sent, Intent data, Uri entry) throws IOException {
        File photo;
        // The entry's _data column gives the file that the camera or gallery would have written.
        // The fake photo is placed there before the result arrives.
        try (Cursor row = app.getContentResolver().query(entry, new String[] {"_data"}, null, null, null)) {
            row.moveToFirst();
            photo = new File(row.getString(0));
        }
        jpeg(photo);
        shadowOf(main).receiveResult(sent.intent, Activity.RESULT_OK, data);
        IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(new ComponentName(app, UCropActivity.class), crop.intent.getComponent());
        assertEquals(Uri.fromFile(photo), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop output must land under maskview/.crop on external storage.
        assertTrue(out.getPath().startsWith(Environment.getExternalStorageDirectory() + "/maskview/.crop/"));
        return crop.intent;
    }

    /** UCrop writes the cropped picture to its output Uri and answers with that Uri. */
    private String cropped(MainScreenActivity main, Intent crop, int resultCode) throws IOException {
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The fake crop result is written to the output path before the answer, because the app
        // will load that file.
        jpeg(new File(out.getPath()));
        shadowOf(main).receiveResult(crop, resultCode, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        return out.toString();
    }

    /** The cropped picture is stored under its source's flag, checked, and shown once Picasso has loaded it. */
    private void assertBecameThePicture(MainScreenActivity main, String out, String source, int check) throws InterruptedException {
        assertEquals(out, prefs.getString("current_img_path"));
        assertTrue(prefs.getBoolean(source));
        assertChecked(main, check);
        waitFor(() -> main.backdropImage.getDrawable() != null);
        int colour = BitmapFactory.decodeFile(Uri.parse(out).getPath()).getPixel(0, 0);
        // The expected colour comes from decoding the saved file, not from MAGENTA, because JPEG
        // can shift the colour slightly.
        assertEquals(colour, ((BitmapDrawable) main.backdropImage.getDrawable()).getBitmap().getPixel(0, 0));
    }

    private void assertChecked(MainScreenActivity main, int shown) {
        for (int id : new int[] {R.id.cameraCheck, R.id.galleryCheck, R.id.colorCheck, R.id.themeCheck})
            assertEquals(id == shown, main.findViewById(id).isShown());
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Picasso loads on a background thread, so this loop waits in real time and idles the main
        // looper after each sleep. That allows up to 200 × 50 ms, about 10 s, before the final
        // assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cameraPhotoIsCroppedIntoThePicture() throws Exception {
        MainScreenActivity main = start(null);
        IntentForResult capture = click(main, R.id.openCamera);
        // Request code 0 marks the camera. The camera writes to the EXTRA_OUTPUT entry, so its
        // result carries no data, which is why cropStarted gets null below.
        assertEquals(0, capture.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(entry.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));

        String out = cropped(main, cropStarted(main, capture, null, entry), Activity.RESULT_OK);
        assertBecameThePicture(main, out, "isCamera", R.id.cameraCheck);
    }

    @Test
    public void galleryPickIsCroppedIntoThePicture() throws Exception {
        MainScreenActivity main = start(null);
        IntentForResult pick = click(main, R.id.selectFromGallery);
        assertEquals(1, pick.requestCode);
        Intent inner = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK + " image/*", inner.getAction() + " " + inner.getType());

        Uri entry = galleryPhoto();
        // The gallery answers with the picked entry as the result's data, and that entry is also
        // the row the crop input is read from.
        String out = cropped(main, cropStarted(main, pick, new Intent().setData(entry), entry), Activity.RESULT_OK);
        assertBecameThePicture(main, out, "isGallery", R.id.galleryCheck);
    }

    /** A provider whose row carries no file path, as a document provider's does. */
    public static class NoPathProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            // The row has only a display name and no _data column, so the app cannot look up a
            // file path through it.
            android.database.MatrixCursor row = new android.database.MatrixCursor(new String[] {"_display_name"});
            row.addRow(new Object[] {"cat.jpg"});
            return row;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void pickWithNoFileRowCropsTheUrisOwnPath() {
        Robolectric.setupContentProvider(NoPathProvider.class, "docs");
        MainScreenActivity main = start(null);
        for (Uri picked : new Uri[] {Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999"), Uri.parse("content://docs/cat")}) {
            shadowOf(main).receiveResult(click(main, R.id.selectFromGallery).intent, Activity.RESULT_OK, new Intent().setData(picked));
            Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
            assertEquals(Uri.fromFile(new File(picked.getPath())), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        }
    }

    @Test
    public void pickedColourIsSavedAsJpegAndBecomesThePicture() throws Exception {
        MainScreenActivity main = start(null);
        main.findViewById(R.id.chooseColor).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        int[] colours = app.getResources().getIntArray(R.array.default_colors);
        for (int i = 0; i < colours.length; i++)
            assertNotNull(picker.getWindow().getDecorView().findViewWithTag(i));
        picker.getWindow().getDecorView().findViewWithTag(3).performClick();

        // The colour image is saved off the main thread, so the test waits for the isColor flag
        // before reading the file.
        waitFor(() -> prefs.getBoolean("isColor"));
        assertChecked(main, R.id.colorCheck);
        byte[] jpeg = Files.readAllBytes(new File(prefs.getString("current_img_path")).toPath());
        // 0xFFD8 is the JPEG start-of-image marker, so the saved file is JPEG whatever its name.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | jpeg[1] & 0xFF);
        // Pixel (500, 900) must hold the chosen colour, so the saved picture is at least 501 × 901
        // and filled with that colour.
        assertEquals(colours[3], BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(500, 900));
        waitFor(() -> main.backdropImage.getDrawable() != null);
        assertEquals(colours[3], ((BitmapDrawable) main.backdropImage.getDrawable()).getBitmap().getPixel(0, 0));
    }

    /** The permission screen answers granted (0), denied (-1) or, interrupted, no data. */
    private void answer(MainScreenActivity main, int button, int... grants) {
        IntentForResult ask = click(main, button);
        // Robolectric delivers a permission request as an activity result with the request's code,
        // here 100.
        assertEquals(100, ask.requestCode);
        assertArrayEquals(STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // A null data Intent stands for an interrupted request; otherwise the names and grant
        // codes are sent together.
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, grants.length == 0 ? null : new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }

    @Test
    public void storagePermissionGrantGoesOnDenialOrInterruptionShowsToast() {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        MainScreenActivity main = start(null);
        answer(main, R.id.openCamera, -1);
        // A denial shows the "permission required" toast and opens nothing.
        assertEquals("This permission is required to add image", TestSupport.toast());
        answer(main, R.id.openCamera);
        // An interrupted request with no result data still shows the toast, bringing the count to
        // two.
        assertEquals(2, ShadowToast.shownToastCount());
        answer(main, R.id.openCamera, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // A grant continues straight into the flow of the button that asked, here the camera, and
        // opens no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        answer(main, R.id.chooseColor, 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // A grant through the colour button opens the colour picker and shows no further toast.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void runningCurtainHidesWhileCroppingAndACancelKeepsTheOldPicture() throws Exception {
        TestSupport.markCurtainRunning(app);
        prefs.putString("current_img_path", "file:///old.jpg");
        prefs.putBoolean("isGallery", true);
        MainScreenActivity main = start(null);
        MaskViewHandler curtain = MaskViewHandler.getInstance();

        IntentForResult shot = click(main, R.id.openCamera);
        Intent crop = cropStarted(main, shot, null, shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // 8 is View.GONE. While UCrop is in front, the running curtain's head is hidden so it does
        // not cover the crop screen.
        assertEquals(8, curtain.topView.getVisibility());
        cropped(main, crop, Activity.RESULT_CANCELED);
        assertEquals(0, curtain.topView.getVisibility());
        // A cancelled crop brings the head back (0 is View.VISIBLE) and leaves the stored picture
        // and the gallery check mark as they were.
        assertEquals("file:///old.jpg", prefs.getString("current_img_path"));
        assertChecked(main, R.id.galleryCheck);

        // The head is hidden first to show that visibility is restored per view, not simply set
        // back to visible.
        curtain.topView.setVisibility(8);
        Uri entry = galleryPhoto();
        crop = cropStarted(main, click(main, R.id.selectFromGallery), new Intent().setData(entry), entry);
        assertEquals(8, curtain.curtainView.getVisibility());
        assertEquals(8, curtain.bottomView.getVisibility());
        cropped(main, crop, Activity.RESULT_OK);
        assertEquals(0, curtain.curtainView.getVisibility());
        assertEquals(0, curtain.bottomView.getVisibility());
        // After the crop, the curtain and bottom bar come back while the head stays GONE, as it
        // was before cropping.
        assertEquals(8, curtain.topView.getVisibility());
    }

    @Test
    public void actionExtraJumpsIntoItsFlowWithoutTheLaunchDialogs() {
        // An "action" extra jumps straight into that flow: camera gives request 0, gallery request
        // 1, color opens the picker and theme opens ThemeActivity for result.
        assertEquals(0, shadowOf(start("camera")).getNextStartedActivityForResult().requestCode);
        assertEquals(1, shadowOf(start("gallery")).getNextStartedActivityForResult().requestCode);
        start("color");
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ThemeActivity.class.getName(), shadowOf(start("theme")).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // On these launches no update check is logged, the tooltip is not marked as shown and no
        // rating_event analytics entry is logged, so the usual launch prompts are skipped.
        assertTrue(ShadowLog.getLogsForTag("AppUpdater").isEmpty());
        assertFalse(prefs.getBoolean("toolTipShown"));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics"))
            assertFalse(item.msg, item.msg.startsWith("rating_event"));
    }
}
