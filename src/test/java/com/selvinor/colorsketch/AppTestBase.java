/*
 * Base for the screen tests. Before each test it rebuilds a fake device: external storage in a
 * fixed folder, the write permission granted and background tasks run inline. Tests then start
 * MainAppActivity with an intent and drive it through tap, recreate and the sketch lookup. Each
 * helper idles the main looper, so posted work and task results arrive before assertions. photo
 * writes test images into the storage root the device uses.
 */
package com.selvinor.colorsketch;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/** Starts MainAppActivity as a device would, with storage mounted and its permission granted. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Set by start and kept so recreate can rebuild the same activity.
     */
    ActivityController<MainAppActivity> controller;
    MainAppActivity activity;

    @Before
    public void device() throws IOException {
        // One storage folder for all tests, emptied before each: FileProvider keeps the root it
        // first saw for the life of the process, as on a device.
        Path storage = Paths.get("target", "sdcard").toAbsolutePath();
        // Deleting in reverse path order removes children before their folders, so each directory
        // is already empty when File.delete reaches it.
        if (Files.exists(storage)) {
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        // Made again after the wipe, and also on the first run when it did not exist.
        Files.createDirectories(storage);
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // AsyncTasks run where they are started; their results still go through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    MainAppActivity start(Intent intent) {
        // setup runs create, start and resume and makes the window visible, so the screens' views
        // exist on return.
        controller = Robolectric.buildActivity(MainAppActivity.class, intent).setup();
        activity = controller.get();
        // Lets work posted during startup, such as handling the launch intent, finish before the
        // test looks.
        idle();
        return activity;
    }

    /** A configuration change: the activity is made again from its saved state. */
    void recreate() {
        // The field must be replaced because recreation makes a new activity instance.
        activity = controller.recreate().get();
        idle();
    }

    SketchFragment sketch() {
        // Null while only the start screen is shown.
        return (SketchFragment) activity.getFragmentManager().findFragmentByTag("main_screen");
    }

    static void tap(Fragment fragment, int id) {
        // performClick runs the listener at once; the idle after it delivers what the listener
        // posted.
        fragment.getView().findViewById(id).performClick();
        idle();
    }

    static void idle() {
        // Runs every task already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A white photo with a red square in the middle, written as a JPEG. */
    static File photo(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.rgb(200, 30, 30));
        // The square spans the middle half of each side, e.g. 306..918 by 229.5..688.5 for
        // 1224x918, so the middle row crosses its left and right edges.
        canvas.drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, red);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 leaves some JPEG noise, which is why the screen tests compare luminosity
            // ranges rather than exact colours.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }
}
