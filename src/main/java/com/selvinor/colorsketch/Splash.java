/*
 * Shows a full-screen splash with no title bar, with three texts in a bundled font, then opens
 * MainAppActivity and finishes itself. A 2000 ms CountDownTimer is built in onCreate but only
 * started in onResume. onDestroy cancels it, so a splash closed early does not launch the main
 * screen.
 */
package com.selvinor.colorsketch;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class Splash extends Activity {
    CountDownTimer splashTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash);
        // typeface - splash texts
        TextView mTextView1 = findViewById(R.id.textView1);
        TextView mTextView2 = findViewById(R.id.textView2);
        TextView mTextView3 = findViewById(R.id.textView3);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/Fine College.ttf");
        mTextView1.setTypeface(type);
        mTextView2.setTypeface(type);
        mTextView3.setTypeface(type);
        // CountDownTimer - Splash screen showing duration
        splashTimer = new CountDownTimer(2000, 3000) {

            public void onTick(long millisUntilFinished) {
                // No need.
            }

            // Runs once the 2000 ms have passed; the 3000 ms interval has no effect because onTick
            // is empty. finish() takes the splash off the back stack, so Back from the main screen
            // does not return here.
            public void onFinish() {
                startActivity(new Intent(Splash.this, MainAppActivity.class));
                finish();
            }

        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        splashTimer.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        splashTimer.cancel();
    }
}
