/*
 * Checks the launch path end to end. The splash shows its custom font, starts MainAppActivity
 * after two seconds of looper time and finishes. The start screen then appears with its four
 * buttons and its styled title.
 */
package com.selvinor.colorsketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The start job: the launcher's splash hands over to the start screen after two seconds. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashOpensStartScreen() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // The title's typeface is not the default, so a custom font was applied.
        assertNotSame(Typeface.DEFAULT, ((TextView) splash.findViewById(R.id.textView1)).getTypeface());
        // Moves the paused main looper's clock by two seconds, which runs the delayed start of the
        // next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainAppActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the intent the splash sent, as the system would do.
        MainAppActivity main = Robolectric.buildActivity(MainAppActivity.class, next).setup().get();
        ChooseImageFragment start = main.chooseImageFragment;
        assertTrue(start.isVisible());
        // isShown is true only when the view and all its ancestors are visible.
        for (int id : new int[]{R.id.camera, R.id.gallery, R.id.rate, R.id.share}) {
            assertTrue(start.getView().findViewById(id).isShown());
        }
        assertNotSame(Typeface.DEFAULT,
                ((TextView) start.getView().findViewById(R.id.textView2)).getTypeface());
    }
}
