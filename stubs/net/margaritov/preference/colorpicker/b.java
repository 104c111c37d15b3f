/*
 * Stand-in for the colour picker library's dialog, kept under its obfuscated name: a small dialog
 * built in code with red, green and blue bars over a preview of the colour. OK reports the colour
 * to the listener as an int and as a "#RRGGBB" string.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a colour with three red, green and blue bars from 0 to 255, unlike the library's dialog,
 * which uses a hue bar and a saturation-value panel; every result is opaque, and OK sends the
 * listener the int, then six hex digits.
 */
public class b extends AlertDialog {

    /** OnColorChangedListener */
    public interface a {
        void a(int color);

        void a(String hex);
    }

    private final SeekBar[] bars = new SeekBar[3];
    private final View preview;
    private a listener;

    public b(Context context, int initialColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        preview = new View(context);
        layout.addView(preview, LinearLayout.LayoutParams.MATCH_PARENT, 120);
        int[] channels = {Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        for (int c = 0; c < 3; c++) {
            bars[c] = new SeekBar(context);
            bars[c].setMax(255);
            bars[c].setProgress(channels[c]);
            bars[c].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    preview.setBackgroundColor(getColor());
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[c]);
        }
        preview.setBackgroundColor(getColor());
        setView(layout);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            int color = getColor();
                            listener.a(color);
                            listener.a(String.format("#%06X", color & 0xFFFFFF));
                        }
                    }
                });
    }

    /** setOnColorChangedListener */
    public void a(a listener) {
        this.listener = listener;
    }

    private int getColor() {
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }
}
