/*
 * Runs SplashScreen on the main looper's clock. The refill text shows at once, and the launch
 * image becomes the background at 3000 ms. Start opens once at 6000 ms. Resuming finishes the
 * splash only while SplashScreen.closeApp is set, and the flag is then cleared.
 */
package com.BelveTra.TeeGrizzley;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {

    @Test
    public void showsTheRefillTimeSwapsItsImageThenOpensTheGameAndClosesWhenAsked() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        SplashScreen splash = controller.get();
        TextView countdown = splash.findViewById(R.id.tvCountdown);
        assertEquals("New lives every 30 minutes", countdown.getText().toString());
        assertEquals(View.VISIBLE, countdown.getVisibility());
        View layout = splash.findViewById(R.id.rlsplash);
        // There is no background yet; it arrives with the swap at 3000 ms.
        assertNull(layout.getBackground());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(R.drawable.launch_image, shadowOf(layout.getBackground()).getCreatedFromResId());
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(3000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Start.class.getName(), next.getComponent().getClassName());
        // Six more seconds start nothing else, so Start is opened only once.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertNull(shadowOf(splash).getNextStartedActivity());

        controller.pause().resume();
        assertFalse(splash.isFinishing());
        SplashScreen.closeApp = true;
        // Start sets closeApp in onCreate, but here it is set by hand, so the next resume finishes
        // the splash and resets the flag.
        controller.pause().resume();
        assertTrue(splash.isFinishing());
        assertFalse(SplashScreen.closeApp);
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        // After back and destroy, the start scheduled for 6000 ms must not fire.
        controller.get().onBackPressed();
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
