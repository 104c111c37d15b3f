/*
 * Lets the user pick a source image by camera capture, gallery pick, or an incoming share/view
 * intent, then passes its file path under the "IMAGE_PATH" key to a new SketchFragment placed in
 * R.id.main_content. Camera and gallery clicks first pass ensureStoragePermission and launch with
 * request codes 1111 or 9999; the three-argument a(...) later matches those codes to work out a
 * path. The camera's output path is kept in a static field between launch and result. The rate
 * button, the share button and the exit dialog's neutral button send the user toward the app's
 * store listing.
 */
package com.selvinor.colorsketch;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.a.h;
import android.support.v4.a.r;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.e;

import java.io.File;
import java.io.IOException;

public class ChooseImageFragment extends h {
    // Variable definitions
    private View rootView;
    private com.google.android.gms.analytics.h tracker;
    /**
     * Static, so an instance of this class created after the camera returns still reads the path
     * written before launch; each camera click overwrites it.
     */
    private static String capturedPhotoPath;

    /**
     * Called to create the content view for this Fragment.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        // Inflate the layout containing a choose image view
        rootView = inflater.inflate(R.layout.chose_image_n, container, false);
        // ANALYTICS SCREEN TRACKING STARTS
        AnalyticsApplication application = (AnalyticsApplication) k()
                .getApplication();
        // k().getApplication() must be an AnalyticsApplication, otherwise this cast throws
        // ClassCastException.
        tracker = application.getTracker();
        // For this class the string is "Pick Image ChooseImageFragment", built from
        // getSimpleName().
        tracker.a("Pick Image " + getClass().getSimpleName());

        tracker.a(new e.c()
                .a());
        // ANALYTICS SCREEN TRACKING ENDS

        // typeface - header texts
        TextView mTextView1 = rootView
                .findViewById(R.id.textView1);
        TextView mTextView2 = rootView
                .findViewById(R.id.textView2);
        TextView mTextView3 = rootView
                .findViewById(R.id.textView3);
        // One typeface is loaded from the bundled asset and shared by the three header TextViews.
        Typeface type = Typeface.createFromAsset(j().getAssets(),
                "fonts/Fine College.ttf");
        mTextView1.setTypeface(type);
        mTextView2.setTypeface(type);
        mTextView3.setTypeface(type);
        // listener to capture a photo with the camera
        rootView.findViewById(R.id.camera).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // False means the permission is missing on API 23+ and a request has just
                        // been started, so this tap does nothing and the user must tap again once
                        // it is granted.
                        if (!ensureStoragePermission()) {

                            return;
                        }

                        Intent cameraIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        // If createTempImageFile returns null because storage is not mounted,
                        // getAbsolutePath throws and the catch below shows the
                        // unable-to-create-file toast.
                        try {
                            // Create the File where the photo should go
                            File photoFile = createTempImageFile();

							/* Capture photo */
                            capturedPhotoPath = photoFile
                                    .getAbsolutePath();
                            Uri cameraCaptureUri=null;
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                                cameraCaptureUri = FileProvider.getUriForFile(
                                        j(),
                                        j()
                                                .getPackageName()+".fileprovider",
                                        photoFile);
                            else
                            cameraCaptureUri = Uri
                                   .fromFile(photoFile);

                            // EXTRA_OUTPUT makes the camera write the full photo to that URI,
                            // which is why the 1111 result branch reads capturedPhotoPath instead
                            // of the returned data.
                            cameraIntent
                                    .putExtra(MediaStore.EXTRA_OUTPUT,
                                            cameraCaptureUri);
                            // 1111 is the value the three-argument a(...) switches on to treat the
                            // result as a camera photo.
                            a(cameraIntent,
                                    1111);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Toast.makeText(
                                    j(),
                                    a(R.string.unable_to_create_file),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Posts the empty cooldownRunnable 2000 ms later; this line also runs
                        // after the catch, so a failed capture still posts it.
                        handler.postDelayed(cooldownRunnable, 2000);
                    }
                });

        rootView.findViewById(R.id.gallery).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!ensureStoragePermission()) {

                            return;
                        }
                        Intent photoPickerIntent = new Intent();
                        photoPickerIntent.setType("image/*");
                        photoPickerIntent
                                .setAction(Intent.ACTION_GET_CONTENT);
                        photoPickerIntent
                                .putExtra("return-data", true);
                        // 9999 is the code the result handler uses to read the picked image's URI
                        // from the returned data.
                        a(photoPickerIntent,
                                9999);


                        handler.postDelayed(cooldownRunnable, 2000);
                    }
                });

        rootView.findViewById(R.id.rate).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The market: scheme is tried first; if nothing handles it, the
                        // ActivityNotFoundException branch falls back to the web listing URL with
                        // the same package id.
                        Uri uri = Uri.parse("market://details?id="
                                + j().getPackageName());
                        Intent goToMarket = new Intent(
                                Intent.ACTION_VIEW, uri);
                        try {
                            a(goToMarket);

                        } catch (ActivityNotFoundException e) {
                            // if There is no any market installed
                            a(new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id="
                                            + j()
                                            .getPackageName())));
                        }
                    }
                });
        rootView.findViewById(R.id.share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(
                                Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        String shareBody = "\n" + a(R.string.let_me_recommend)
                                + "\n\n";
                        shareBody = shareBody
                                + "http://play.google.com/store/apps/details?id="
                                + j().getPackageName();
                        sharingIntent.putExtra(
                                android.content.Intent.EXTRA_SUBJECT,
                                a(R.string.app_name));
                        sharingIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                shareBody);
                        // Wrapping in createChooser with the share_via title shows a picker rather
                        // than going straight to one sender.
                        a(Intent.createChooser(sharingIntent,
                                a(R.string.share_via)));
                    }
                });

        // Asking once when the view is built brings the permission prompt up front; the result is
        // ignored here because both source buttons check again on click.
        ensureStoragePermission();
        return rootView;
    }


    /**
     * Below API 23 it returns true at once. On API 23+ it returns true only when
     * WRITE_EXTERNAL_STORAGE is already granted; otherwise it starts a request with code 34554 and
     * returns false without waiting for the answer.
     */
    public boolean ensureStoragePermission() {
        //get storage permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (hasWriteStoragePermission()) {
                return true;
            }
            requestWriteStoragePermission();
            return false;
        }
        return true;
    }

    private boolean hasWriteStoragePermission() {

        return android.support.v4.content.a.b(j(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestWriteStoragePermission() {
        android.support.v4.a.a.a(k(), new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
        }, 34554);
    }

    /**
     * Registers this instance in MainAppActivity.chooseImageFragment; k() must return a
     * MainAppActivity or the cast throws.
     */
    @Override
    public void a(final Context context) {
        super.a(context);
        ((MainAppActivity) k()).chooseImageFragment = this;
    }

    /**
     * Only RESULT_OK results are handled; any other result code for either request leaves the
     * screen unchanged.
     */
    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        super.a(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1111:
                    try {
                        // An empty saved path shows the low-memory toast and stops before any
                        // fragment change.
                        if (capturedPhotoPath.equals("")) {
                            Toast.makeText(j(),
                                    a(R.string.memory_is_low),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (Uri.parse(capturedPhotoPath) != null) {
                            try {
                                // The Intent only carries the "IMAGE_PATH" extra; its extras are
                                // handed to the new SketchFragment by the same sequence showSketch
                                // uses.
                                Intent i = new Intent(j(), SketchFragment.class);
                                i.putExtra("IMAGE_PATH", capturedPhotoPath);
                                r t = k().f().a();
                                SketchFragment mFrag = new SketchFragment();
                                mFrag.g(i.getExtras());
                                t.a(R.id.main_content, mFrag, "main_screen");
                                t.a((String) null);
                                t.b(ChooseImageFragment.this);
                                t.b();
                            } catch (Exception e) {
                                // A failure while swapping fragments is only logged, so the user
                                // stays on this screen.
                                e.printStackTrace();
                                Log.e("CATCH", "ERROR");
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();

                    }

                    break;
                case 9999:
                    // The picked image's URI comes from data; a null URI ends with the not-found
                    // toast.
                    Uri imageUri = data.getData();

                    if (imageUri == null) {
                        Toast.makeText(
                                j(),
                                a(R.string.imp_to_find_img),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    String imagePath = null;
                    // Check if the image passed is from a file or otherwise
                    if (imageUri.toString().startsWith("file://")) {
                        String filePath = imageUri.toString();

                        filePath = Uri.decode(filePath);
                        filePath = filePath.replace("file://", "");
                        imagePath = filePath;
                    } else {
                        imagePath = FilePathResolver.getPath(j(), imageUri);
                    }

                    // Verify image
                    if (imagePath == null) {
                        Toast.makeText(
                                j(),
                                a(R.string.error_loading_img),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A path with no file on disk gets the not-found toast instead of reaching
                    // SketchFragment.
                    if (imagePath != null && !new File(imagePath).exists()) {
                        Toast.makeText(
                                j(),
                                a(R.string.imp_to_find_img),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Same fragment swap as the camera branch, here with the gallery path.
                    if (Uri.parse(imagePath) != null) {
                        Intent i = new Intent(j(), SketchFragment.class);
                        i.putExtra("IMAGE_PATH", imagePath);
                        r t = k().f().a();
                        SketchFragment mFrag = new SketchFragment();
                        mFrag.g(i.getExtras());
                        t.a(R.id.main_content, mFrag, "main_screen");
                        t.a((String) null);
                        t.b(ChooseImageFragment.this);

                        t.b();
                    }
                    break;
            }
        }
    }

    /**
     * Handler() binds to the Looper of the thread that constructs this fragment; both source click
     * listeners post to it.
     */
    Handler handler = new Handler();

    // posted after launching the camera or gallery; does nothing
    private Runnable cooldownRunnable = new Runnable() {
        public void run() {
        }
    };

    /**
     * Returns null unless external storage is MEDIA_MOUNTED. Otherwise it uses the fixed name
     * temp1 at the top of external storage, so each capture reuses the same file; an IOException
     * from createNewFile is ignored and the File is returned anyway.
     */
    private File createTempImageFile() {
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            File file = new File(Environment.getExternalStorageDirectory(),
                    "temp1");
            try {
                file.createNewFile();
            } catch (IOException e) {

            }
            return file;
        } else
            return null;

    }

    /**
     * The intent from k().getIntent() is handled, then replaced with an empty Intent; that
     * Intent's null action makes handleIncomingIntent do nothing on later calls, so a shared image
     * does not reopen the sketch each time this runs.
     */
    @Override
    public void t() {

        super.t();
        if (k().getIntent() != null) {
            handleIncomingIntent(k().getIntent());
            k().setIntent(new Intent());
        }
    }

    @Override
    public void u() {

        super.u();
    }

    @Override
    public void d() {
        super.d();
    }

    @Override
    public void e() {
        super.e();
    }

    /**
     * Builds a dialog that cannot be cancelled and offers three choices: Exit calls finish() on
     * k(), No closes the dialog, and the neutral give_us_5 button calls performClick on the rate
     * button, which gives it the same market-then-web fallback.
     */
    public void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(j());
        builder.setTitle(a(R.string.rate_us_b_exit));
        builder.setMessage(a(R.string.dear_user_your_5));
        builder.setCancelable(false);
        builder.setPositiveButton(a(R.string.exit),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.create().cancel();
                        k().finish();

                    }
                });
        builder.setNegativeButton(a(R.string.no),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.create().cancel();

                    }
                });
        builder.setNeutralButton(a(R.string.give_us_5),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rootView.findViewById(R.id.rate)
                                .performClick();
                        builder.create().cancel();


                    }
                });
        builder.show();
    }

    public void requestExit() {

        showExitDialog();


    }


    /**
     * Accepts ACTION_SEND with an EXTRA_STREAM URI, or ACTION_VIEW with a data URI; any other
     * action, or a send without that extra, is ignored. Each URI goes through toFilePath, which
     * returns null when its query finds no row or no DATA column, and that null is passed on as
     * IMAGE_PATH.
     */
    private void handleIncomingIntent(Intent intent) {
        String action = intent.getAction();

        if (action != null) {
            if (Intent.ACTION_SEND.equals(action)) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        String path = ((Uri) extras.get(Intent.EXTRA_STREAM))
                                .toString();
                        Intent i = new Intent(j(), SketchFragment.class);
                        i.putExtra("IMAGE_PATH", toFilePath(path));
                        showSketch(i);

                    }
                }
            } else if (Intent.ACTION_VIEW.equals(action)) {
                String path = intent.getData().toString();

                Intent i = new Intent(j(), SketchFragment.class);
                i.putExtra("IMAGE_PATH", toFilePath(path));
                showSketch(i);
            }
        }
    }

    /**
     * Opens SketchFragment over this screen, with the extras of i as its arguments, as the camera
     * and gallery results do.
     */
    private void showSketch(Intent i) {
        SketchFragment mFrag = new SketchFragment();
        mFrag.g(i.getExtras());
        r t = k().f().a();
        t.a(R.id.main_content, mFrag, "main_screen");
        t.a((String) null);
        t.b(this);
        t.b();
    }

    /**
     * With a cursor, the path is the DATA column of the first row, or null when the cursor has no
     * row or no such column. Without one, the URI's own path part is returned.
     */
    private String toFilePath(String uri) {
        Uri u = Uri.parse(uri);
        Cursor cursor = j().getContentResolver().query(u, null, null, null,
                null);
        if (cursor == null) {
            return u.getPath();
        } else {
            try {
                int idx = cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.moveToFirst() && idx != -1 ? cursor.getString(idx) : null;
            } finally {
                // finally closes the cursor on both return paths, including when getString throws.
                cursor.close();
            }
        }
    }

}
