/*
 * Turns a loaded photo into a sketch in one of three styles, previews it with an optional color
 * tint, and saves or shares the result as a JPEG. LoadImageTask decodes and downsizes the picked
 * image and hands it to setSourceBitmap. setSourceBitmap builds the grayscale and inverted pixel
 * arrays that runSketchFilter feeds through blur or minimum filtering and the ApplyFilters blends.
 * The fields filteredPixels, grayPixels and outputBitmap are shared by the background filter task,
 * updatePreview and the save path, so each preview step assumes setSourceBitmap has run first.
 * Saving either encodes the preview-sized outputBitmap or, with a null bitmap, reruns the whole
 * pipeline at full resolution from imagePath.
 */
package com.selvinor.colorsketch;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.a.h;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Toast;

import com.example.filter2.Filter2;
import com.facebook.ads.AbstractAdListener;
import com.facebook.ads.Ad;
import com.filters.filter.ApplyFilters;
import com.google.android.gms.analytics.e;
import com.selvinor.colorsketch.adapter.ColorSwatchAdapter;
import com.selvinor.colorsketch.util.BitmapSampler;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SketchFragment extends h implements SeekBar.OnSeekBarChangeListener {
    /**
     * Mutable ARGB_8888 copy of the loaded bitmap; each filter run and each tint writes its pixels
     * in place, and the normal-quality save and share encode it.
     */
    Bitmap outputBitmap;
    /**
     * Despite the name, this holds the inverted grayscale image that every filter run starts from;
     * it stays null until the load finishes.
     */
    Bitmap previewBitmap;
    BitmapSampler imageHelper;
    String imagePath = null;
    /**
     * Not read anywhere in this class.
     */
    boolean dirty = false;
    private net.margaritov.preference.colorpicker.b colorPicker;
    /**
     * Index into ColorSwatchAdapter.colors; 0 means no tint, and the last index is the slot the
     * color picker overwrites.
     */
    private int selectedPos = 0;
    private int selectedColor = Color.RED;
    /**
     * Pencil blur radius, kept equal to seek bar progress + 1 while PENCIL is active, so the
     * default 7 maps to progress 6.
     */
    int blurValue = 7;
    /**
     * Number of minimum-filter passes for WATER and CREONE, kept equal to seek bar progress + 2,
     * giving 2 to 12 with the max of 10.
     */
    int sketchLevel = 2;
    SketchType sketchType = SketchType.WATER;
    /**
     * Empty until saveImage builds a timestamped path; the share flow uses empty or null to decide
     * whether a fresh path is needed.
     */
    private String savedPath = "";
    /**
     * Set by any progress change and cleared on touch release, so the costly filter reruns once
     * per drag instead of on every tick.
     */
    private boolean seekChanged = false;
    /**
     * Marks that the interstitial now showing was started by the share button, so adListener knows
     * to share rather than save once it closes.
     */
    private boolean shareRequested;
    /**
     * Chosen in the save dialog before the interstitial shows; adListener reads it to save either
     * the preview bitmap (true) or a full-resolution rerun (false).
     */
    private boolean normalQuality;
    /**
     * Grayscale copy of the source pixels; it is the base layer for applySketch and sets the
     * length of the tint arrays.
     */
    int[] grayPixels;
    /**
     * Latest untinted filter output; updatePreview copies it before tinting so the swatch can be
     * changed without rerunning the filter.
     */
    int[] filteredPixels;
    Horizontal_View colorList;
    /**
     * Full-color source pixels, used only by the WATER style to put the original colors back over
     * the sketch.
     */
    private int[] originalPixels;
    private RadioGroup filterGroup;
    private View rootView;
    private com.google.android.gms.analytics.h tracker;
    /**
     * Continues the action the interstitial interrupted: a share uses the existing file when
     * savedPath is set or makes a new one through saveImage, and a save encodes outputBitmap or,
     * for high quality, passes null to force a full-resolution rerun.
     */
    AbstractAdListener adListener = new AbstractAdListener() {
        @Override
        public void onInterstitialDismissed(Ad ad) {
            super.onInterstitialDismissed(ad);
            if (shareRequested) {
                if (savedPath == null || savedPath.equals("")) {
                    saveImage(true);
                } else {
                    new SaveImageTask(outputBitmap, savedPath, true).execute();
                }
                // Cleared after the share starts, so a later dismissal from a plain save is not
                // treated as a share.
                shareRequested = false;
            } else {

                if (normalQuality) {
                    new SaveImageTask(outputBitmap, savedPath, false).execute();
                } else {
                    new SaveImageTask(null, savedPath, false).execute();
                }

            }

        }
    };

    /**
     * The same view as img found in a(...), kept typed as ImageViewTouch so updatePreview can
     * reach its drawable.
     */
    public ImageViewTouch imageView;

    /**
     * Inflates the layout, restores or reads the image path and filter settings, starts loading
     * the image and wires every control. Restored values from savedInstanceState are used only
     * when h() gives no bundle or its IMAGE_PATH is null or empty. The keys match the ones
     * e(Bundle) writes, and the seek bar is set to sketchLevel - 2 so its position matches the
     * restored level.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_main_n, container, false);
        // Get tracker.
        tracker = ((AnalyticsApplication) k().getApplication()).getTracker();
        tracker.a("MAinScreen Sketch " + getClass().getSimpleName());
        tracker.a(new e.c().a());
        imageHelper = new BitmapSampler(j());
        Bundle bundle = h();
        if (bundle == null) {
            if (savedInstanceState != null) {
                imagePath = savedInstanceState.getString("IMAGE_PATH");
                blurValue = savedInstanceState.getInt("blurval");
                sketchLevel = savedInstanceState.getInt("minval");
                selectedPos = savedInstanceState.getInt("pos");
                ((SeekBar) rootView.findViewById(R.id.adjust))
                        .setProgress(sketchLevel - 2);
            } else
                imagePath = null;
        } else {
            imagePath = bundle.getString("IMAGE_PATH");
            if ((imagePath == null || imagePath.equals("")) && savedInstanceState != null) {
                imagePath = savedInstanceState.getString("IMAGE_PATH");
                blurValue = savedInstanceState.getInt("blurval");
                sketchLevel = savedInstanceState.getInt("minval");
                selectedPos = savedInstanceState.getInt("pos");
                ((SeekBar) rootView.findViewById(R.id.adjust))
                        .setProgress(sketchLevel - 2);
            }

        }

        // With no path at all there is nothing to sketch, so the code calls m().b(), the same call
        // the error and exit dialogs make.
        if (imagePath != null) {
            new LoadImageTask(true, imagePath).execute(imagePath);
        } else {
            m().b();
        }
        ImageView img = rootView.findViewById(R.id.imageView1);
        img.setImageBitmap(previewBitmap);
        imageView = rootView.findViewById(R.id.imageView1);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        colorList = rootView.findViewById(R.id.hListView);
        colorList.setAdapter(new ColorSwatchAdapter(j()));
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Stored before branching so the picker callback below knows which swatch slot to
                // overwrite.
                selectedPos = position;
                // The last item opens the color picker
                if (parent.getAdapter().getCount() - 1 == position)
                    colorPicker.show();
                else
                    updatePreview(position);
            }
        });

        SeekBar seek = rootView.findViewById(R.id.adjust);
        seek.setOnSeekBarChangeListener(this);
        rootView.findViewById(R.id.save).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        saveImage(false);
                    }
                });

        rootView.findViewById(R.id.share).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Set before the interstitial check; if showInterstitial() returns false
                        // the flag is cleared and the save or share runs at once, otherwise
                        // adListener runs it when the ad is dismissed.
                        shareRequested = true;
                        if (savedPath == null || savedPath.equals("")) {
                            if (!((MainAppActivity) k()).showInterstitial()) {
                                shareRequested = false;
                                saveImage(true);
                            }
                        } else {
                            if (!((MainAppActivity) k()).showInterstitial()) {
                                shareRequested = false;
                                new SaveImageTask(outputBitmap, savedPath,
                                        true).execute();
                            }
                        }
                    }
                });

        rootView.findViewById(R.id.backbtn).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showExitDialog();
                    }
                });

        // Each style sets its own seek range and shows its own stored parameter, PENCIL using
        // blurValue - 1 over 0–35 and the others sketchLevel - 2 over 0–10, then reruns the filter
        // once a source image exists.
        filterGroup = rootView.findViewById(R.id.radioGroup1);
        filterGroup
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if (checkedId == R.id.radio0) {
                            sketchType = SketchType.WATER;
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setMax(10);
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setProgress(sketchLevel - 2);
                        } else if (checkedId == R.id.radio1) {
                            sketchType = SketchType.CREONE;
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setMax(10);
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setProgress(sketchLevel - 2);
                        } else if (checkedId == R.id.radio2) {
                            sketchType = SketchType.PENCIL;
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setMax(35);
                            ((SeekBar) rootView.findViewById(R.id.adjust)).setProgress(blurValue - 1);
                        }
                        if (previewBitmap != null)
                            runSketchFilter(true, blurValue, sketchLevel);
                    }
                });

        // Starts with selectedColor; its integer callback only records the color, while the string
        // callback writes the hex into the shared swatch array, refreshes the list and tints the
        // preview.
        colorPicker = new net.margaritov.preference.colorpicker.b(j(),
                selectedColor);
        colorPicker.a(new net.margaritov.preference.colorpicker.b.a() {
            @Override
            public void a(int color) {
                selectedColor = color;
            }

            @Override
            public void a(String hex) {
                ColorSwatchAdapter.colors[selectedPos] = hex;
                ((ColorSwatchAdapter) colorList.getAdapter())
                        .notifyDataSetChanged();
                updatePreview(selectedPos);
            }

        });


        ((MainAppActivity) k()).setAdListener(adListener);
        return rootView;
    }

    @Override
    public void a(Context context) {
        // Registers adListener with the hosting MainAppActivity here as well as in a(...).
        super.a(context);
        ((MainAppActivity) k()).setAdListener(adListener);
    }

    /**
     * Draws source through a ColorMatrix saturation filter into a new ARGB_8888 bitmap; the class
     * calls it only with 0, which gives a grayscale copy of the same size.
     */
    private Bitmap applySaturation(Bitmap source, int saturation) {
        Bitmap b = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(saturation);
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);
        return b;
    }

    /**
     * Each color row negates its channel and adds alpha plus an offset of 1, so for an opaque
     * pixel a channel of 55 becomes 255 - 55 + 1 = 201; alpha passes through unchanged.
     */
    private Bitmap invertBitmap(Bitmap source) {
        Bitmap b = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix(new float[]{-1.0f, 0, 0, 1, 1, 0,
                -1, 0, 1, 1, 0, 0, -1, 1, 1, 0, 0, 0, 1,
                0});
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);
        return b;
    }

    /**
     * Must run on the main thread before any filter or preview call, since it creates every array
     * and bitmap they read. It keeps a mutable copy for output, the original and grayscale pixels,
     * and the inverted grayscale as previewBitmap, then starts the first filter run. That run
     * reapplies the tint only when a swatch other than 0 is selected.
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        outputBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        originalPixels = new int[sourceBitmap.getWidth()
                * sourceBitmap.getHeight()];
        sourceBitmap.getPixels(originalPixels, 0, sourceBitmap.getWidth(), 0,
                0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Bitmap g = applySaturation(sourceBitmap, 0);
        grayPixels = new int[g.getWidth() * g.getHeight()];
        g.getPixels(grayPixels, 0, g.getWidth(), 0, 0, g.getWidth(),
                g.getHeight());
        previewBitmap = invertBitmap(g);
        runSketchFilter(selectedPos > 0, blurValue, sketchLevel);

    }

    /**
     * Reruns the sketch pipeline on a background thread from previewBitmap and writes the result
     * into outputBitmap and filteredPixels. The parameters shadow the fields of the same name, so
     * the values fixed at call time are used even if the fields change during the run. fingerUp
     * asks for the current swatch tint to be laid over the result when the task finishes.
     */
    @SuppressWarnings("unchecked")
    private void runSketchFilter(final boolean fingerUp, final int blurValue,
                                 final int sketchLevel) {
        new AsyncTask<Void, Void, Void>() {
            // Created as a field initializer, so the dialog appears on the calling thread as soon
            // as the task object is built, before execute().
            private ProgressDialog progressDialog = ProgressDialog.show(
                    j(), "", "Loading...");

            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    filteredPixels = new int[previewBitmap.getWidth()
                            * previewBitmap.getHeight()];
                    previewBitmap.getPixels(filteredPixels, 0,
                            previewBitmap.getWidth(), 0, 0,
                            previewBitmap.getWidth(),
                            previewBitmap.getHeight());

                    // PENCIL blurs the inverted image by blurValue; the other styles apply
                    // sketchLevel passes of the minimum filter, so the seek default of level 2
                    // means two passes.
                    if (sketchType == SketchType.PENCIL) {
                        filteredPixels = StackBlur.blurPixels(
                                filteredPixels, blurValue,
                                previewBitmap.getWidth(),
                                previewBitmap.getHeight());
                    } else {
                        for (int i = 0; i < sketchLevel; i++)
                            filteredPixels = Filter2.getMinimumBitmap(
                                    filteredPixels, 1,
                                    previewBitmap.getWidth(),
                                    previewBitmap.getHeight());
                    }
                    // Blends the grayscale base with the processed inverted layer; every style
                    // goes through this step before any style-specific one.
                    filteredPixels = ApplyFilters.applySketch(grayPixels,
                            filteredPixels);
                    // CREONE and WATER multiply the sketch by itself, and WATER then colors it
                    // with the original pixels, so WATER is CREONE plus color.
                    if (sketchType == SketchType.CREONE
                            || sketchType == SketchType.WATER) {
                        filteredPixels = ApplyFilters.applyMultiply(
                                filteredPixels, filteredPixels);
                        if (sketchType == SketchType.WATER)
                            filteredPixels = ApplyFilters.applyColor(
                                    filteredPixels, originalPixels);
                    }

                    // Rows are written with previewBitmap's width as the stride, so outputBitmap
                    // must have the same size as previewBitmap, which setSourceBitmap ensures.
                    outputBitmap.setPixels(filteredPixels, 0,
                            previewBitmap.getWidth(), 0, 0,
                            previewBitmap.getWidth(),
                            previewBitmap.getHeight());
                } catch (Exception ex) {
                    // Any failure in the pipeline is posted to uiHandler, whose dialog closes the
                    // screen through m().b().
                    uiHandler.obtainMessage(1, "Initialize Error")
                            .sendToTarget();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                ImageView img = rootView
                        .findViewById(R.id.imageView1);
                img.setImageBitmap(outputBitmap);
                // Tinting after the filter relies on filteredPixels having just been refreshed by
                // doInBackground.
                if (fingerUp)
                    updatePreview(selectedPos);

            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute();

    }

    /**
     * A content URI is resolved to its file path through the DATA column, or to null when the
     * cursor has no row or no such column. When the query returns no cursor, the URI's own path
     * is used as a file path.
     */
    private String getRealPath(String path) {
        Uri uri = Uri.parse(path);
        Cursor cursor = j().getContentResolver().query(uri, null, null, null,
                null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                return cursor.moveToFirst() && idx != -1 ? cursor.getString(idx) : null;
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Decodes the image at the given path off the main thread, downsized to fit within 612×816,
     * and passes it to setSourceBitmap, or calls m().b() when decoding gives null. The constructor
     * arguments are only stored; doInBackground decodes the path passed to execute().
     */
    class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        private boolean scaleToFit;
        public String filePath;

        public LoadImageTask(boolean scaleToFit, String path) {
            this.scaleToFit = scaleToFit;
            this.filePath = path;
        }

        @Override
        protected Bitmap doInBackground(String... paths) {
            // Raises this worker thread's priority so the load competes less with other background
            // work.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            return decodeScaledBitmap(paths[0]);
        }

        /**
         * Reads the image bounds first, picks a target size, decodes with a sample size chosen by
         * BitmapSampler, scales onto a bitmap of exactly that size and rotates it by the EXIF
         * orientation. A failed bounds read leaves the height at a non-positive value; a zero
         * height leads to the null return below.
         */
        public Bitmap decodeScaledBitmap(String path) {
            String realPath = getRealPath(path);
            Log.e("FILE_PATH", String.valueOf(realPath));
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;

            // With inJustDecodeBounds set, this fills only outWidth and outHeight and allocates no
            // pixels.
            BitmapFactory.decodeFile(realPath, options);
            int rHeight = options.outHeight;
            int rWidth = options.outWidth;
            float ratio = 0;
            try {
                // A zero height throws here. The method then returns null, and onPostExecute
                // leaves the screen. The remainder adds the fraction, so 1000×1200 gives 0.83.
                ratio = rWidth / rHeight + (float) (rWidth % rHeight) / rHeight;
            } catch (ArithmeticException e) {
                return null;
            }

            int height, width;
            final float compactPageWidth = 612.0f;
            final float compactPageHeight = 816.0f;

            // Images within 612×816 keep their size. Larger ones are fitted by the side that
            // limits them: 600×1600 has ratio 0.375, so height becomes 816 and width 816 / 1600 ×
            // 600 = 306; 1000×1200 has ratio 0.83, so width becomes 612 and height 612 / 1000 ×
            // 1200 = 734.
            if (rHeight > compactPageHeight || rWidth > compactPageWidth) {
                if (ratio < (3.0f / 4.0f)) {
                    height = (int) (compactPageHeight);
                    width = (int) ((compactPageHeight / rHeight) * rWidth);
                } else if (ratio > (3.0f / 4.0f)) {
                    height = (int) ((compactPageWidth / rWidth) * rHeight);
                    width = (int) (compactPageWidth);
                } else {
                    width = (int) compactPageWidth;
                    height = (int) compactPageHeight;
                }

            } else {
                height = rHeight;
                width = rWidth;
            }

            // The sampled decode only needs to be near the target, since the canvas scale below
            // brings it to exactly width × height.
            options.inSampleSize = imageHelper.calculateInSampleSize(
                    options, width, height);
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPurgeable = true;
            options.inInputShareable = true;
            options.inTempStorage = new byte[16 * 1024];
            Bitmap realBitmap = null;
            try {
                realBitmap = BitmapFactory.decodeFile(realPath, options);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            Bitmap scaledBitmap = null;
            try {
                scaledBitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // After the real decode, outWidth and outHeight hold the sampled size, so these
            // factors map the decoded bitmap onto the target exactly.
            float scalex = width / (float) options.outWidth;
            float scaley = height / (float) options.outHeight;
            float pivx = width / 2.0f;
            float pivy = height / 2.0f;

            Matrix scale = new Matrix();
            scale.setScale(scalex, scaley, pivx, pivy);

            Canvas canvas = new Canvas(scaledBitmap);
            canvas.setMatrix(scale);
            // The bitmap is drawn centered on the pivot and scaled about that same point, so it
            // fills the whole target with no offset.
            canvas.drawBitmap(realBitmap, pivx - realBitmap.getWidth() / 2f,
                    pivy - realBitmap.getHeight() / 2f, new Paint(
                            Paint.FILTER_BITMAP_FLAG));

            // checkwith exif data
            try {
                ExifInterface exif = new ExifInterface(realPath);

                // We have to check the rotation of original image,
                // otherwise cropped image might be in different
                // orientation.
                int orientation = exif
                        .getAttributeInt(
                                ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_UNDEFINED);
                Log.d("EXIF", "Exif: " + orientation);
                Matrix matrix = new Matrix();
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {

                    matrix.postRotate(180);
                    Log.d("EXIF", "Exif: " + orientation);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {

                    matrix.postRotate(270);
                    Log.d("EXIF", "Exif: " + orientation);
                }
                // With an identity matrix this still makes a copy, and for 90 and 270 degrees the
                // width and height swap.
                scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0,
                        scaledBitmap.getWidth(), scaledBitmap.getHeight(),
                        matrix, true);

            } catch (IOException e) {
                e.printStackTrace();
            }
            return scaledBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // A null result can come from a zero image height in decodeScaledBitmap.
            if (result == null) {
                m().b();
            } else
                setSourceBitmap(result);
        }
    }

    /**
     * Shows filteredPixels in outputBitmap, untinted for swatch 0 or blended with a solid swatch
     * color for any other index. It returns quietly before the first filter run has produced
     * pixels. The copy keeps filteredPixels untouched, so switching swatches always starts from
     * the plain sketch.
     */
    public void updatePreview(int i) {
        if (filteredPixels == null) {
            return;
        }
        int[] f = new int[filteredPixels.length];
        System.arraycopy(filteredPixels, 0, f, 0, f.length);

        if (i == 0) {
            outputBitmap.setPixels(f, 0, previewBitmap.getWidth(), 0, 0,
                    previewBitmap.getWidth(), previewBitmap.getHeight());
        } else {
            outputBitmap
                    .setPixels(
                            ApplyFilters.applyColor(
                                    f,
                                    fillArray(
                                            grayPixels,
                                            Color.parseColor(ColorSwatchAdapter.colors[i]))),
                            0, previewBitmap.getWidth(), 0, 0,
                            previewBitmap.getWidth(), previewBitmap.getHeight());
        }

        // Hands the updated bitmap to the view's drawable through a(...) and invalidates so the
        // change is drawn.
        imageView.getFastBitmapDrawable().a(outputBitmap);
        imageView.invalidate();
    }

    /**
     * Returns an array the length of g with every element set to color; only g's length affects
     * the result.
     */
    private int[] fillArray(int[] g, int color) {
        int[] f = new int[g.length];
        System.arraycopy(g, 0, f, 0, g.length);
        for (int i = 0; i < f.length; i++)
            f[i] = color;

        return f;
    }

    /**
     * Bound to the main looper so background tasks can raise dialogs; msg.obj supplies the message
     * text, and the dialog cannot be cancelled, so OK and its m().b() call are the only way out.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            new AlertDialog.Builder(j())
                    .setTitle(l().getString(R.string.error) + "..?")
                    .setMessage(msg.obj.toString())
                    .setNeutralButton(l().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    m().b();
                                }
                            }).setCancelable(false).create().show();
        }
    };

    /**
     * Writes a bitmap to path as a JPEG at quality 90, then either scans it into the gallery or
     * opens a share chooser. When built with a null bitmap it first rebuilds the sketch at full
     * resolution from imagePath using the current style, level, blur and swatch.
     */
    class SaveImageTask extends AsyncTask<Void, String, Void> {
        boolean success = false;
        Bitmap bitmap = null;
        boolean shareMode = false;
        String path = null;
        /**
         * Built as a field initializer, so constructing the task shows the indeterminate dialog
         * immediately on the calling thread.
         */
        private ProgressDialog progressDialog = ProgressDialog.show(
                j(), a(R.string.saving),
                a(R.string.please_wait), true);

        public SaveImageTask(Bitmap bitmap, String path, boolean share) {
            shareMode = share;
            this.bitmap = bitmap;
            this.path = path;

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // A share of a file that already exists skips encoding and reports success, so sharing
            // right after a save reuses that file.
            if (shareMode & new File(path).exists()) {
                success = true;
                return null;
            }
            if (bitmap == null) {
                try {
                    // Mutable decode needs HONEYCOMB or later; older systems get a mutable copy
                    // through reloadThroughFile instead.
                    boolean mutableDecodeSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
                    File f = new File(imagePath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    if (mutableDecodeSupported) {
                        options.inMutable = true;
                    }
                    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
                            options);
                    if (!mutableDecodeSupported) {
                        bitmap = reloadThroughFile(bitmap);
                    }
                    try {
                        ExifInterface exif = new ExifInterface(imagePath);
                        int orientationExif = exif.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                        // Getting the orientation of the camera relative to the
                        // scene
                        Matrix matrixExif = new Matrix();
                        // Any other value, including the undefined default, leaves the image
                        // unrotated.
                        if (orientationExif == ExifInterface.ORIENTATION_ROTATE_90) {
                            matrixExif.postRotate(90);
                        } else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_180) {
                            matrixExif.postRotate(180);
                        } else if (orientationExif == ExifInterface.ORIENTATION_ROTATE_270) {
                            matrixExif.postRotate(270);
                        }
                        // Rotating Bitmap
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                matrixExif, true);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Same sequence as setSourceBitmap: original pixels, grayscale pixels, then
                    // the inverted grayscale, with each temporary bitmap recycled once its pixels
                    // are read.
                    int[] bitmapPixels = new int[bitmap.getWidth() * bitmap.getHeight()];
                    bitmap.getPixels(bitmapPixels, 0, bitmap.getWidth(), 0, 0,
                            bitmap.getWidth(), bitmap.getHeight());
                    Bitmap g = applySaturation(bitmap, 0);
                    int[] grayPix = new int[g.getWidth() * g.getHeight()];
                    g.getPixels(grayPix, 0, g.getWidth(), 0, 0, g.getWidth(),
                            g.getHeight());
                    Bitmap sketch = invertBitmap(g);
                    g.recycle();

                    publishProgress(a(R.string.gethering_data));
                    int[] sketchPix = new int[sketch.getWidth()
                            * sketch.getHeight()];
                    sketch.getPixels(sketchPix, 0, sketch.getWidth(), 0, 0,
                            sketch.getWidth(), sketch.getHeight());
                    sketch.recycle();

                    if (sketchType == SketchType.PENCIL) {
                        publishProgress(a(R.string.applying_work));
                        // The blur radius is scaled by how much wider the full image is than the
                        // preview: a 3000 px image with a 600 px preview turns blur 7 into 35.
                        sketchPix = StackBlur.blurPixels(sketchPix,
                                (int) ((float) blurValue * bitmap.getWidth() / outputBitmap
                                        .getWidth()), bitmap.getWidth(),
                                bitmap.getHeight());
                    } else {

                        // Pass count scales the same way, so level 2 at a 3000/600 width ratio
                        // gives 10 passes, and the progress text changes at pass (int)(10 / 2) =
                        // 5.
                        for (int i = 0; i < (float) sketchLevel * bitmap.getWidth() / outputBitmap.getWidth(); i++) {
                            sketchPix = Filter2.getMinimumBitmap(sketchPix, 1,
                                    bitmap.getWidth(), bitmap.getHeight());
                            if ((int) (((float) sketchLevel)
                                    * bitmap.getWidth() / outputBitmap.getWidth() / 2f) == i) {
                                publishProgress(a(R.string.applying_work));
                            }

                        }
                    }

                    publishProgress(a(R.string.saving));
                    int[] resultPixels = ApplyFilters.applySketch(grayPix, sketchPix);
                    if (sketchType == SketchType.CREONE
                            || sketchType == SketchType.WATER) {
                        resultPixels = ApplyFilters.applyMultiply(resultPixels,
                                resultPixels);
                        if (sketchType == SketchType.WATER)
                            resultPixels = ApplyFilters.applyColor(
                                    resultPixels, bitmapPixels);
                    }
                    if (selectedPos != 0)
                        ApplyFilters.applyColor(
                                resultPixels, fillArray(
                                        grayPix,
                                        Color.parseColor(ColorSwatchAdapter.colors[selectedPos])));
                    // Only reached on the full-resolution path; the result replaces the decoded
                    // pixels of the mutable bitmap that is then encoded below.
                    bitmap.setPixels(resultPixels, 0, bitmap.getWidth(), 0, 0,
                            bitmap.getWidth(), bitmap.getHeight());
                } catch (OutOfMemoryError e) {
                    uiHandler.obtainMessage(1,
                            l().getString(R.string.memory_is_low)).sendToTarget();
                    return null;

                }

            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                // success stays false when opening the stream or compressing fails, which leads to
                // the error toast in onPostExecute.
                success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    fos.close();
                } catch (Throwable ignore) {

                }

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            // Only a saved image is scanned and announced; a shared one goes to the chooser
            // without the toast.
            if (success && !shareMode) {
                scanMedia(path);
                Toast.makeText(
                        j(),
                        a(R.string.your_pic_is_saved_to)
                                + ": sdcard/Photo Sketch", Toast.LENGTH_LONG)
                        .show();
            } else if (success && shareMode) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                Uri imageUri;
                // From M on, the file is shared through a FileProvider URI under the package name
                // plus ".fileprovider", with read permission granted to the receiver; older
                // versions use a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    imageUri = FileProvider.getUriForFile(j(), j()
                            .getPackageName() + ".fileprovider", new File(path));
                } else {
                    imageUri = Uri.fromFile(new File(path));

                }
                share.putExtra(Intent.EXTRA_STREAM, imageUri);
                share.setType("image/*");
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                a(Intent.createChooser(share, "send"));

            } else {

                Toast.makeText(j(), l().getString(R.string.error),
                        Toast.LENGTH_LONG).show();

            }
        }

        /**
         * Shows the progress text from the background task in the progress dialog
         */
        protected void onProgressUpdate(final String... text) {
            super.onProgressUpdate(text);
            this.progressDialog.setMessage(text[0]);
        }

        /**
         * Mark the image in the gallery so it's visible immediately
         */
        private void scanMedia(String path) {
            MediaScannerConnection.scanFile(j(),
                    new String[]{path}, null, null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

    }

    /**
     * Makes the Photo Sketch folder under external storage, sets savedPath to a new timestamped
     * .jpg name and either saves or shares. Share mode skips the dialog and encodes outputBitmap
     * directly. For a save the user picks Normal, which encodes the preview-sized outputBitmap, or
     * High, which after a warning passes null so SaveImageTask rebuilds at full resolution. Both
     * choices go through the interstitial first.
     */
    public void saveImage(final boolean share) {
        File path = new File(Environment.getExternalStorageDirectory()
                .toString() + "/Photo Sketch");
        if (!path.exists()) {
            path.mkdirs();
        }

        try {
            final SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy_MM_dd_HH_mm_ss");
            Date currentTimeAndDate = new Date();
            // savedPath is replaced on every call, so the share button later reuses the most
            // recent saved file.
            savedPath = path.getAbsolutePath()
                    + "/"
                    + sdf.format(currentTimeAndDate)
                    + ".jpg";

            if (!share)
                new AlertDialog.Builder(j())
                        .setTitle(l().getString(R.string.save_image_res) + "?")
                        .setMessage(l().getString(R.string.save_to) + ": " + savedPath)
                        .setPositiveButton(l().getString(R.string.normal),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        if (!savedPath.equals("")) {
                                            // Stored for adListener, which starts the save itself
                                            // if the interstitial is shown instead.
                                            normalQuality = true;
                                            if (!((MainAppActivity) k())
                                                    .showInterstitial())
                                                new SaveImageTask(outputBitmap,
                                                        savedPath, false)
                                                        .execute();
                                        }
                                    }
                                })
                        .setNeutralButton(l().getString(R.string.high),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        new AlertDialog.Builder(j())
                                                .setTitle(
                                                        l().getString(android.R.string.dialog_alert_title)
                                                                + "!")
                                                .setMessage(
                                                        l().getString(R.string.it_may_take_time))
                                                .setNegativeButton(l().getString(
                                                        R.string.cancel),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {

                                                            }
                                                        })
                                                .setPositiveButton(l().getString(R.string.ok),
                                                        new DialogInterface.OnClickListener() {

                                                            @Override
                                                            public void onClick(
                                                                    DialogInterface dialog,
                                                                    int which) {
                                                                if (!savedPath
                                                                        .equals("")) {
                                                                    // False makes adListener pass a null bitmap, which
                                                                    // starts the full-resolution rebuild in
                                                                    // SaveImageTask.
                                                                    normalQuality = false;
                                                                    if (!((MainAppActivity) k())
                                                                            .showInterstitial())
                                                                        new SaveImageTask(
                                                                                null,
                                                                                savedPath,
                                                                                false)
                                                                                .execute();
                                                                }
                                                            }
                                                        }).create()
                                                .show();

                                    }
                                })
                        .setNegativeButton(l().getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {

                                    }
                                }).create().show();

            else
                new SaveImageTask(outputBitmap, savedPath, true).execute();

        } catch (Exception e) {
        }

    }

    @Override
    public void t() {
        super.t();
    }

    @Override
    public void u() {
        super.u();
    }

    /**
     * Asks for confirmation; OK dismisses the dialog and calls m().b(), while Cancel only
     * dismisses it.
     */
    public void showExitDialog() {
        new AlertDialog.Builder(j()).setTitle(a(R.string.exit) + "..?")
                .setMessage(a(R.string.are_y_sure_d_exit))
                .setPositiveButton(a(R.string.ok),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                m().b();
                            }
                        })
                .setNegativeButton(a(R.string.cancel),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).create().show();
    }

    /**
     * WATER and CREONE use minimum-filter passes and differ only by WATER's color step; PENCIL
     * uses a stack blur instead.
     */
    enum SketchType {
        WATER, CREONE, PENCIL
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
     * Stores the four values that a(...) reads back under the same keys when the screen is
     * rebuilt.
     */
    @Override
    public void e(Bundle savedInstanceState) {
        super.e(savedInstanceState);
        savedInstanceState.putString("IMAGE_PATH", imagePath);
        savedInstanceState.putInt("minval", sketchLevel);
        savedInstanceState.putInt("blurval", blurValue);
        savedInstanceState.putInt("pos", selectedPos);

    }

    /**
     * Gives a mutable copy of source by staging its pixels in a memory-mapped temp.tmp file in
     * external storage, which lets the source be recycled before the copy is made. The map covers
     * rowBytes × height bytes, and the new bitmap keeps source's size and config. If opening or
     * mapping the file fails, source is returned unchanged.
     */
    public Bitmap reloadThroughFile(Bitmap source) {
        Bitmap returnedBitmap = source;
        try {
            File fileForTempStorage = new File(
                    Environment.getExternalStorageDirectory() + File.separator
                            + "temp.tmp");
            RandomAccessFile memoryMappedFile = new RandomAccessFile(
                    fileForTempStorage, "rw");
            int width = source.getWidth();
            int height = source.getHeight();
            Bitmap.Config config = source.getConfig();

            // Map a file to memory of sufficient size to hold the bitmapdata
            // Get a channel for the RandomAccessFile
            FileChannel readWriteChannel = memoryMappedFile.getChannel();
            // Get direct byte buffer access using channel.map() operation
            MappedByteBuffer mappedBuffer = readWriteChannel.map(
                    FileChannel.MapMode.READ_WRITE, 0, source.getRowBytes() * height);
            // Directly write bitmap buffer to the memory mapped file
            source.copyPixelsToBuffer(mappedBuffer);

            // No need for copy. Just recycle the source bitmap's data.
            source.recycle();
            source = null;
            System.gc();

            // The buffer is rewound to 0 before the copy back, since writing the pixels moved its
            // position to the end.
            returnedBitmap = Bitmap.createBitmap(width, height, config);
            // Rewind the mapped buffer to 0
            mappedBuffer.position(0);
            // Then read the data back to the bitmap
            returnedBitmap.copyPixelsFromBuffer(mappedBuffer);

            // Cleanup needs to be done for both channel and file
            readWriteChannel.close();
            memoryMappedFile.close();
            fileForTempStorage.delete();
            fileForTempStorage = null;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return returnedBitmap;
    }

    // =========================================================
    // Interface Implementations
    // =========================================================
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // Marks only that the value moved; the filter reruns in onStopTrackingTouch.
        seekChanged = true;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * When the thumb is released after a change, the progress is written into the style's
     * parameter and the filter reruns with the tint reapplied. WATER and CREONE map progress p to
     * sketchLevel p + 2, and PENCIL maps it to blurValue p + 1. The assignments inside the call
     * arguments update the fields, which e(Bundle) later saves.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekChanged)
            if (SketchType.WATER == sketchType
                    || SketchType.CREONE == sketchType)
                runSketchFilter(true, blurValue, (sketchLevel = seekBar
                        .getProgress() + 2));
            else
                runSketchFilter(true, (blurValue = seekBar.getProgress() + 1),
                        sketchLevel);
        // Reset even when nothing ran, so a tap without movement does not trigger a rerun.
        seekChanged = false;

    }
}
