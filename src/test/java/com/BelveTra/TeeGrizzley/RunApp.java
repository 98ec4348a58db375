/*
 * passTime is the clock every step shares: it advances the main looper in step with real time.
 * That lets the splash's delayed start of the next activity fire, and lets the game thread, which
 * runs for real, see the same time pass. run chains the launcher's activity into the one it starts
 * and gives the game view a holder whose canvas draws into a bitmap. At the end it stops the loop
 * and writes that bitmap.
 */
package com.BelveTra.TeeGrizzley;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.time.Instant;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on this machine, where Robolectric is its host: it launches the launcher
 * activity, lets the splash pass, gives the game's view a 720x1280 surface and a canvas as a
 * device's screen would, taps once to start a round, lets the game run for about a second and
 * writes both screens as PNG files under target/. Run it with `mvn -B test -Dtest=RunApp`; the
 * test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup takes the activity through create, start and resume.
        Activity splash = Robolectric.buildActivity(activityClass(launcher), launcher).setup().get();
        // 3100 ms passes the 3000 ms at which the splash swaps in its image, so the screenshot
        // shows that image.
        passTime(3100);
        write(screenshot(splash.getWindow().getDecorView()), "target/splash-screen.png");
        // 3100 + 3000 = 6100 ms passes the 6000 ms after which the splash starts the next
        // activity.
        passTime(3000);

        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<? extends Activity> game = Robolectric.buildActivity(activityClass(next), next).setup();
        SurfaceView gameView = game.get().findViewById(R.id.gameView);

        // The screen: the game's own thread locks this canvas, draws a frame and posts it.
        Bitmap frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(frame);
        SurfaceHolder screen = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        };
        // Copied to an array so that the same callbacks get surfaceDestroyed at the end.
        SurfaceHolder.Callback[] callbacks = shadowOf(gameView)
                .getFakeSurfaceHolder().getCallbacks().toArray(new SurfaceHolder.Callback[0]);
        for (SurfaceHolder.Callback callback : callbacks) {
            // Passing this holder instead of the fake one makes the game thread draw into frame.
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, PixelFormat.RGBA_8888, 720, 1280);
        }
        // The 400 ms lets the get-ready screen slide in, since a tap before that is ignored.
        passTime(400);
        long now = SystemClock.uptimeMillis();
        gameView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                gameView.getWidth() / 2f, gameView.getHeight() / 2f, 0));
        passTime(1000);

        // Pausing stops the game loop as Start.onPause does, before the surface is taken away and
        // the frame is written.
        game.pause();
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(screen);
        }
        write(frame, "target/game-screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /**
     * Moves the host's clock, which the app reads (robolectric.properties instruments its package),
     * on with the real one, so that the game's thread sees time pass as on a device. java.time
     * reads the real clock.
     */
    static void passTime(int ms) throws InterruptedException {
        long start = Instant.now().toEpochMilli();
        long passed = 0;
        // Each pass sleeps 1 ms, caps the real elapsed time at ms and advances the looper only by
        // the new part. For example, 7 ms elapsed after 3 already advanced moves it 4, so the
        // looper moves exactly ms in total.
        while (passed < ms) {
            Thread.sleep(1);
            long real = Math.min(ms, Instant.now().toEpochMilli() - start);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(real - passed));
            passed = real;
        }
    }

    private static Bitmap screenshot(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        return shot;
    }

    private static void write(Bitmap bitmap, String path) throws Exception {
        // The path is relative to the working directory, and target/ must exist or
        // FileOutputStream throws. PNG ignores the quality value of 100.
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
