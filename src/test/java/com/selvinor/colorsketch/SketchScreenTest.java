/*
 * Drives the sketch screen through a real MainAppActivity, opened on a generated photo by an
 * ACTION_VIEW intent. The tests check what reaches the user: the shown bitmap's size and colours,
 * each style's bar range, tinting, the files and intents of saving and sharing, the save the
 * interstitial defers, Back, recreation and the error dialog. Pixel checks read luminosity along
 * the middle row, which crosses the red square's edges, so they hold despite JPEG noise.
 */
package com.selvinor.colorsketch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.selvinor.colorsketch.adapter.ColorSwatchAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The jobs of the sketch screen, SketchFragment, opened from the start screen on a photo. */
public class SketchScreenTest extends AppTestBase {
    /**
     * Set by open and fetched again after recreation, since each activity instance has its own
     * sketch screen.
     */
    SketchFragment sketch;

    private SketchFragment open(File photo) {
        // A file URI in a VIEW intent opens the sketch screen straight from launch, without the
        // start screen's buttons.
        start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        sketch = sketch();
        return sketch;
    }

    private SketchFragment openPhoto() throws Exception {
        // 1224x918 is twice the fitted 612x459 that the tests expect on screen.
        return open(photo("photo.jpg", 1224, 918));
    }

    private Bitmap shown() {
        // The bitmap the image view draws now, i.e. the last filter result.
        return sketch.imageView.getFastBitmapDrawable().getBitmap();
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static int lum(int c) {
        // Integer luminosity weighted 3:6:1; e.g. pure red 255 gives 765 / 10 = 76.
        return (Color.red(c) * 3 + Color.green(c) * 6 + Color.blue(c)) / 10;
    }

    /** The darkest pixel of the middle row, which crosses the square's edges. */
    private static int darkest(Bitmap bitmap) {
        int dark = Color.WHITE;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            int c = bitmap.getPixel(x, bitmap.getHeight() / 2);
            // Keeps the first pixel of lowest luminosity; starting from white means a row with
            // nothing darker gives white.
            dark = lum(c) < lum(dark) ? c : dark;
        }
        return dark;
    }

    /** How many pixels of the middle row are dark: the width of the lines. */
    private static int darkCount(Bitmap bitmap) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Luminosity under 128 counts as line, so thicker lines give a larger count.
            count += lum(bitmap.getPixel(x, bitmap.getHeight() / 2)) < 128 ? 1 : 0;
        }
        return count;
    }

    private static void choose(int button) {
        // Acts on the dialog shown last, so calls must follow the order in which the screen opens
        // its dialogs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    private static File[] saved() {
        // Saved images go to the Photo Sketch folder in external storage.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Photo Sketch").listFiles();
        // listFiles gives null while the folder does not exist, as before the first save; an empty
        // array keeps the length checks simple.
        return files == null ? new File[0] : files;
    }

    private SeekBar bar() {
        return sketch.getView().findViewById(R.id.adjust);
    }

    /** Moves the strength bar and lifts the finger, as the bar reports a drag. */
    private void drag(int progress) {
        bar().setProgress(progress);
        // setProgress alone does not report the finger lifting, so the stop is reported by hand.
        sketch.onStopTrackingTouch(bar());
        idle();
    }

    @Test
    public void opensTurnedFittedAndSketched() throws Exception {
        File photo = photo("turned.jpg", 1224, 918);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // The screen turns the image by this tag, so the fitted 612x459 is shown as 459x612.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        open(photo);

        Bitmap shown = shown();
        assertEquals(459, shown.getWidth());
        assertEquals(612, shown.getHeight());
        // A corner of the white photo sketches to near white.
        assertTrue(lum(shown.getPixel(5, 5)) > 240);
        // The centre of the turned image lies inside the red square; flat areas come out light,
        // and only edges are drawn dark.
        assertTrue(lum(shown.getPixel(229, 306)) > 230);
        int line = darkest(shown);
        assertTrue(lum(line) < 100);
        // The default style keeps the photo's colour in its lines: red clearly above green.
        assertTrue(Color.red(line) > Color.green(line) + 20);
    }

    @Test
    public void stylesRerunTheFilter() throws Exception {
        openPhoto();
        // The default style's result, kept for comparison.
        int[] water = pixels(shown());
        ((RadioButton) sketch.getView().findViewById(R.id.radio1)).setChecked(true);
        idle();
        int[] creone = pixels(shown());
        // This style's strength bar runs 0..10.
        assertEquals(10, bar().getMax());
        int line = darkest(shown());
        // Red equals green: this style draws gray lines.
        assertEquals(Color.red(line), Color.green(line));

        ((RadioButton) sketch.getView().findViewById(R.id.radio2)).setChecked(true);
        idle();
        // The third style changes the bar to 0..35.
        assertEquals(35, bar().getMax());
        assertFalse(java.util.Arrays.equals(water, creone));
        assertFalse(java.util.Arrays.equals(creone, pixels(shown())));

        ((RadioButton) sketch.getView().findViewById(R.id.radio0)).setChecked(true);
        idle();
        // Going back to the first style gives exactly the first result again.
        assertArrayEquals(water, pixels(shown()));

        // A strip no taller than the blur radius is sketched too, white where the photo is white.
        open(photo("strip.jpg", 60, 4));
        ((RadioButton) sketch.getView().findViewById(R.id.radio2)).setChecked(true);
        idle();
        assertTrue(lum(shown().getPixel(0, 0)) > 240);
    }

    @Test
    public void strengthRerunsOnlyWhenTheBarMoved() throws Exception {
        openPhoto();
        int thin = darkCount(shown());
        drag(6);
        // Progress 6 gives level 8: level is progress + 2.
        assertEquals(8, sketch.sketchLevel);
        assertTrue(darkCount(shown()) > thin);

        // Each filter run shows a dialog, so an unchanged dialog count means nothing reran.
        int runs = ShadowDialog.getShownDialogs().size();
        sketch.onStartTrackingTouch(bar());
        // A touch that starts and stops without moving the bar leaves the progress unchanged.
        sketch.onStopTrackingTouch(bar());
        assertEquals(runs, ShadowDialog.getShownDialogs().size());

        ((RadioButton) sketch.getView().findViewById(R.id.radio2)).setChecked(true);
        idle();
        int[] soft = pixels(shown());
        drag(20);
        // In the third style the bar sets blurValue instead, as progress + 1: 20 gives 21.
        assertEquals(21, sketch.blurValue);
        assertFalse(java.util.Arrays.equals(soft, pixels(shown())));
    }

    @Test
    public void swatchesTintAndUntint() throws Exception {
        openPhoto();
        Horizontal_View row = sketch.getView().findViewById(R.id.hListView);
        // One swatch per entry of the static colour list.
        assertEquals(ColorSwatchAdapter.colors.length, row.getAdapter().getCount());
        int[] plain = pixels(shown());

        // Position and id 5 are passed as a tap on the row would pass them; that swatch tints the
        // lines blue.
        row.performItemClick(null, 5, 5);
        int line = darkest(shown());
        assertTrue(Color.blue(line) > Color.red(line) + 20);

        row.performItemClick(null, 0, 0);
        // Swatch 0 removes the tint and gives back exactly the untinted pixels.
        assertArrayEquals(plain, pixels(shown()));
    }

    @Test
    public void pickerReplacesTheLastSwatch() throws Exception {
        openPhoto();
        Horizontal_View row = sketch.getView().findViewById(R.id.hListView);
        boolean[] refreshed = {false};
        // Records notifyDataSetChanged, which the row needs to redraw the replaced swatch.
        row.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                refreshed[0] = true;
            }
        });
        int last = ColorSwatchAdapter.colors.length - 1;
        // Tapping the last swatch opens the picker dialog instead of tinting.
        row.performItemClick(null, last, last);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(picker instanceof net.margaritov.preference.colorpicker.b);
        // The positive button accepts the colour the picker opened with.
        choose(DialogInterface.BUTTON_POSITIVE);

        // The picked colour is written back into the shared static list as a hex string in the
        // last slot.
        assertEquals("#FF0000", ColorSwatchAdapter.colors[last]);
        assertTrue(refreshed[0]);
        int line = darkest(shown());
        // The lines now take the picked colour.
        assertTrue(Color.red(line) > Color.blue(line) + 20);
    }

    @Test
    public void saveNormalWritesTheShownSketch() throws Exception {
        openPhoto();
        tap(sketch, R.id.save);
        // Negative cancels, so nothing is written.
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, saved().length);

        tap(sketch, R.id.save);
        choose(DialogInterface.BUTTON_POSITIVE);
        File file = saved()[0];
        // The name is a timestamp: four digits, then five two-digit fields joined by underscores,
        // then .jpg.
        assertTrue(file.getName().matches("\\d{4}(_\\d\\d){5}\\.jpg"));
        Bitmap written = BitmapFactory.decodeFile(file.getAbsolutePath());
        // A normal save writes the bitmap at its shown 612x459, not at the photo's full size.
        assertEquals(612, written.getWidth());
        assertEquals(459, written.getHeight());
        // The new file goes to the media scanner so that galleries list it.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        // Only the start of the toast is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(sketch.a(R.string.your_pic_is_saved_to)));
    }

    @Test
    public void saveHighWritesFullSizeWithTint() throws Exception {
        openPhoto();
        Horizontal_View row = sketch.getView().findViewById(R.id.hListView);
        row.performItemClick(null, 5, 5);
        tap(sketch, R.id.save);
        // Neutral picks the full-size save, which first warns that it may take time.
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(sketch.a(R.string.it_may_take_time), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        choose(DialogInterface.BUTTON_POSITIVE);

        Bitmap written = BitmapFactory.decodeFile(saved()[0].getAbsolutePath());
        // The full-size save processes the whole 1224x918 photo again and keeps the tint chosen
        // before.
        assertEquals(1224, written.getWidth());
        assertEquals(918, written.getHeight());
        int line = darkest(written);
        assertTrue(Color.blue(line) > Color.red(line) + 20);
    }

    @Test
    public void shareSavesThenSendsTheFile() throws Exception {
        openPhoto();
        tap(sketch, R.id.share);
        // Sharing saves first, and the send points at that one file.
        File file = saved()[0];
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI uses the app's FileProvider authority rather than a file URI and carries a read
        // grant, so the receiving app can open it.
        assertEquals("com.selvinor.colorsketch.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/" + file.getName()));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        tap(sketch, R.id.share);
        // A second share reuses the saved file: still one file, same URI.
        assertEquals(1, saved().length);
        Intent again = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(stream, again.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void dismissedInterstitialRunsTheSaveAskedFor() throws Exception {
        openPhoto();
        // No ad loads under test, so the save runs at once instead of waiting for the ad.
        assertFalse(activity.showInterstitial());
        tap(sketch, R.id.save);
        choose(DialogInterface.BUTTON_POSITIVE);
        File file = saved()[0];
        // Deleting the file makes the listener's save show as a fresh write.
        assertTrue(file.delete());
        // Dismissing the interstitial runs the last requested save again, here the normal one, 612
        // wide.
        sketch.adListener.onInterstitialDismissed(null);
        idle();
        assertEquals(612, BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth());

        tap(sketch, R.id.save);
        choose(DialogInterface.BUTTON_NEUTRAL);
        choose(DialogInterface.BUTTON_POSITIVE);
        // Emptying the folder makes saved()[0] the file the listener writes.
        for (File each : saved()) {
            each.delete();
        }
        sketch.adListener.onInterstitialDismissed(null);
        idle();
        // The full-size choice was kept: width 1224.
        assertEquals(1224, BitmapFactory.decodeFile(saved()[0].getAbsolutePath()).getWidth());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        openPhoto();
        // The screen's own back button asks before leaving.
        tap(sketch, R.id.backbtn);
        assertEquals(sketch.a(R.string.are_y_sure_d_exit),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        choose(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sketch.isVisible());

        tap(sketch, R.id.backbtn);
        choose(DialogInterface.BUTTON_POSITIVE);
        // Positive removes the sketch screen, and the start screen shows again.
        assertNull(sketch());
        assertTrue(activity.chooseImageFragment.isVisible());
    }

    @Test
    public void recreationKeepsTheImageAndSavedSettings() throws Exception {
        File photo = photo("kept.jpg", 1224, 918);
        open(photo);
        recreate();
        // Recreation makes a new SketchFragment, restored with its back-stack entry.
        assertNotEquals(sketch, sketch());
        assertEquals(1, activity.getFragmentManager().getBackStackEntryCount());
        sketch = sketch();
        assertEquals(photo.getAbsolutePath(), sketch.imagePath);
        // The image is loaded again at the fitted size.
        assertEquals(612, shown().getWidth());

        // Without a path in the arguments, the saved keys give the image and settings back.
        drag(5);
        sketch.h().remove("IMAGE_PATH");
        recreate();
        sketch = sketch();
        assertEquals(photo.getAbsolutePath(), sketch.imagePath);
        // Progress 5 comes back as level 7, and the bar is at 5 again.
        assertEquals(7, sketch.sketchLevel);
        assertEquals(5, bar().getProgress());
    }

    @Test
    public void errorMessageShowsDialogThatLeaves() throws Exception {
        openPhoto();
        // A message with what 1 and a text object shows that text in an alert once the looper runs
        // it.
        sketch.uiHandler.obtainMessage(1, "Initialize Error").sendToTarget();
        idle();
        assertEquals("Initialize Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The alert's neutral button leaves the sketch screen.
        choose(DialogInterface.BUTTON_NEUTRAL);
        assertNull(sketch());
    }
}
