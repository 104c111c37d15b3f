/*
 * Drives the start screen inside a real MainAppActivity. It covers camera and gallery requests and
 * their results, images received from other apps, the rate and share intents, the Back exit
 * dialog, the storage permission request and the screen-view reports. Results are fed back through
 * the shadow activity. A small content provider registered in the test process stands in for the
 * media store, so content URIs resolve to real files in the test storage.
 */
package com.selvinor.colorsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The jobs of the start screen, ChooseImageFragment, inside MainAppActivity. */
public class StartScreenTest extends AppTestBase {

    /**
     * A media provider whose rows hold a file path in the DATA column, as the gallery's do. Without
     * a path it has no row.
     */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider from its class; tests set it before
         * registering.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A single DATA column, matching what the resolver asks for; the projection argument
            // is ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            // A null path gives an empty cursor, which the resolver turns into null.
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ChooseImageFragment startScreen() {
        // With no intent there is no image to open, so only the start screen is shown.
        return start(null).chooseImageFragment;
    }

    private void assertSketchOpenedOn(String path) {
        SketchFragment sketch = sketch();
        // The sketch screen received the image path under IMAGE_PATH in the bundle that h()
        // returns.
        assertEquals(path, sketch.h().getString("IMAGE_PATH"));
        assertTrue(sketch.isVisible());
        // The start screen is hidden, not removed, and the single back-stack entry lets Back
        // return to it.
        assertTrue(activity.chooseImageFragment.isHidden());
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
    }

    /** Delivers a result for the request the start screen made last, and returns that request. */
    private ShadowActivity.IntentForResult answer(int resultCode, Intent data) {
        // Takes the request off the shadow's queue, so a later call sees the next one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // receiveResult calls onActivityResult with the request's own code.
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        idle();
        return request;
    }

    @Test
    public void cameraPhotoOpensSketchAndBackReturns() throws Exception {
        ChooseImageFragment screen = startScreen();
        tap(screen, R.id.camera);
        // Cancelled: nothing opens.
        ShadowActivity.IntentForResult request = answer(Activity.RESULT_CANCELED, null);
        assertNull(sketch());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        // The camera request code that the result handler matches on.
        assertEquals(1111, request.requestCode);
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.selvinor.colorsketch.fileprovider", output.getAuthority());
        // The camera is told to write a file named temp1 behind the app's FileProvider.
        assertTrue(output.getPath().endsWith("/temp1"));

        // Stands for the picture the camera would write: temp1 in the storage root.
        File temp1 = photo("temp1", 80, 60);
        tap(screen, R.id.camera);
        // RESULT_OK comes back with no data; the screen opens its own temp1 file.
        answer(Activity.RESULT_OK, null);
        assertSketchOpenedOn(temp1.getAbsolutePath());
        // With a sketch screen on the back stack, Back returns to the start screen without a
        // dialog.
        activity.onBackPressed();
        idle();
        assertTrue(screen.isVisible());
        assertNull(sketch());
    }

    @Test
    public void galleryImageOpensSketch() throws Exception {
        ChooseImageFragment screen = startScreen();
        File picked = photo("picked.jpg", 80, 60);
        // Set before registering, so the first query already sees it.
        MediaProvider.path = picked.getAbsolutePath();
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        tap(screen, R.id.gallery);
        ShadowActivity.IntentForResult request = answer(Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media.test/images/7")));
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // The gallery request code.
        assertEquals(9999, request.requestCode);
        assertSketchOpenedOn(picked.getAbsolutePath());
    }

    @Test
    public void galleryFileUriAndErrors() throws Exception {
        ChooseImageFragment screen = startScreen();
        tap(screen, R.id.gallery);
        // No data URI, so there is nothing to find.
        answer(Activity.RESULT_OK, new Intent());
        assertEquals(screen.a(R.string.imp_to_find_img), ShadowToast.getTextOfLatestToast());

        tap(screen, R.id.gallery);
        // No provider answers this authority, so loading fails with a different message.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://nobody/images/1")));
        assertEquals(screen.a(R.string.error_loading_img), ShadowToast.getTextOfLatestToast());

        File gone = photo("gone.jpg", 10, 10);
        // A file URI to a missing file is refused before any sketch screen opens.
        gone.delete();
        tap(screen, R.id.gallery);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        assertEquals(screen.a(R.string.imp_to_find_img), ShadowToast.getTextOfLatestToast());
        assertNull(sketch());

        // The space in the name checks that the file URI's encoded path is decoded back to the
        // real path.
        File picked = photo("my photo.jpg", 80, 60);
        tap(screen, R.id.gallery);
        answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertSketchOpenedOn(picked.getAbsolutePath());
    }

    @Test
    public void receivedImageOpensSketchOnce() throws Exception {
        File shared = photo("shared.jpg", 80, 60);
        // A sent image arrives as EXTRA_STREAM, a viewed one as the data URI.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(shared), "image/jpeg");
        for (Intent received : new Intent[]{send, view}) {
            ResolveInfo handler = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(received, 0);
            assertEquals(MainAppActivity.class.getName(), handler.activityInfo.name);
            start(received);
            assertSketchOpenedOn(shared.getAbsolutePath());
            // After opening the image the activity drops the intent's action, so recreation does
            // not open the image again.
            assertNull(activity.getIntent().getAction());
        }

        // With no path the provider has no row, so the received image cannot be found and the
        // start screen stays.
        MediaProvider.path = null;
        Robolectric.setupContentProvider(MediaProvider.class, "media.test");
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media.test/images/8")));
        assertNull(sketch());
        assertTrue(activity.chooseImageFragment.isVisible());
    }

    @Test
    public void rateOpensStoreOrFallsBackToWeb() {
        ChooseImageFragment screen = startScreen();
        tap(screen, R.id.rate);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store app's link is tried first.
        assertEquals("market://details?id=com.selvinor.colorsketch", market.getDataString());

        // No store app: only a browser handles the web address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // checkActivities makes starting an intent that nothing resolves fail, so the store link
        // now fails and the screen falls back to this web address.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.selvinor.colorsketch"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(web, browser);
        tap(screen, R.id.rate);
        // The second start is the web address, handled by the registered browser.
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void shareRecommendsTheApp() {
        ChooseImageFragment screen = startScreen();
        tap(screen, R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Recommending the app goes through a chooser titled share_via.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(screen.a(R.string.share_via), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(screen.a(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(screen.a(R.string.let_me_recommend)));
        // The text carries the recommendation and a link to the app's store page.
        assertTrue(text.contains("details?id=com.selvinor.colorsketch"));
    }

    private void pressBackAndChoose(int button) {
        activity.onBackPressed();
        idle();
        // Back on the start screen must leave a dialog that is already showing.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
    }

    @Test
    public void backAsksBeforeExit() {
        startScreen();
        pressBackAndChoose(DialogInterface.BUTTON_NEGATIVE);
        // Negative keeps the app open.
        assertFalse(activity.isFinishing());

        pressBackAndChoose(DialogInterface.BUTTON_NEUTRAL);
        // Neutral opens the store page and stays.
        assertEquals("market://details?id=com.selvinor.colorsketch",
                shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(activity.isFinishing());

        pressBackAndChoose(DialogInterface.BUTTON_POSITIVE);
        // Positive finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storagePermissionIsAskedFirst() {
        shadowOf(RuntimeEnvironment.getApplication())
                .denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ChooseImageFragment screen = startScreen();
        // Without the permission, the start screen asks for it at once with code 34554.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(34554, asked.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        tap(screen, R.id.camera);
        tap(screen, R.id.gallery);
        ShadowActivity.IntentForResult started;
        // Everything started for a result while denied must carry 34554, so neither the camera
        // request nor the gallery request went out.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertEquals(34554, started.requestCode);
        }

        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(screen, R.id.gallery);
        // Once the permission is granted, the gallery tap starts its request.
        assertEquals(9999, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void eachScreenReportsItsName() throws Exception {
        File viewed = photo("tracked.jpg", 80, 60);
        // Opening an image passes through both screens, so both report.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(viewed), "image/jpeg"));
        String hits = ShadowLog.getLogsForTag("Analytics").toString();
        // Each screen's name appears among the logged hits as a screen view.
        assertTrue(hits.contains("&cd=Pick Image ChooseImageFragment"));
        assertTrue(hits.contains("&cd=MAinScreen Sketch SketchFragment"));
        assertTrue(hits.contains("&t=screenview"));
    }
}
