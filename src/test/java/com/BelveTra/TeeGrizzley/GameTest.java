/*
 * Exercises the game end to end through Robolectric. After launch, the game thread is stopped and
 * frames moves the game with update(1.0) and draw on the test's own bitmap. tap scales canvas
 * points to the display, flyAt plays by tapping against a height line, and field reads private
 * state by reflection. Sounds, alarms, services and notifications are checked through
 * Robolectric's shadows, and timers move only when a test idles a looper.
 */
package com.BelveTra.TeeGrizzley;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the game as the app joins it: Start built by Robolectric, its GameView inflated from the
 * layout and given a 720x1280 surface, touches sent in screen pixels, frames from
 * GameView.update and draw on a bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * It is the same size as the surface given in launch, so canvas points and pixels line up when
     * colours are read.
     */
    private final Bitmap screen = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
    private final Canvas canvas = new Canvas(screen);
    private ActivityController<Start> controller;
    private Start start;
    private GameView game;

    @Test
    public void getReadyScreenSlidesInAndATapStartsTheRound() {
        launch();
        tap(360, 640);
        assertFalse("a tap before the screen has slid in", game.gameStarted);
        // Ten frames are enough for the get-ready screen to finish sliding in, and startRound
        // relies on the same count.
        frames(10);
        tap(360, 640);
        assertTrue(game.gameStarted);
    }

    @Test
    public void birdFlapsFallsFasterAndFasterJumpsOnATapAndTilts() {
        launch();
        frames(10);
        int[] colours = new int[4];
        for (int i = 0; i < colours.length; i++) {
            // Each sample first advances the main looper 101 ms. The assertions expect three
            // different bird pictures and then the first one again, a three-step wing cycle.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(101));
            frames(1);
            colours[i] = screen.getPixel(bird().centerX(), bird().centerY());
        }
        assertNotEquals(colours[0], colours[1]);
        assertNotEquals(colours[1], colours[2]);
        assertNotEquals(colours[0], colours[2]);
        assertEquals(colours[0], colours[3]);

        tap(360, 640);
        int y0 = bird().top;
        frames(15);
        int y1 = bird().top;
        frames(15);
        int y2 = bird().top;
        // The bird falls faster and faster: the drop over the second 15 frames must exceed the
        // drop over the first.
        assertTrue(y1 > y0 && y2 - y1 > y1 - y0);
        Object birdSprite = field(game, "birdSprite");
        // While falling, the bird is tilted to 45. A tap sets -25 at once, before any frame runs.
        assertEquals(45, field(birdSprite, "rotation"));

        tap(360, 640);
        assertEquals(-25, field(birdSprite, "rotation"));
        // Five frames after the tap, the bird must be higher than it was before the tap.
        frames(5);
        assertTrue(bird().top < y2);
    }

    @Test
    public void flyingThroughAStarScoresOnceWithTheHitSoundAndAHighScore() {
        launch();
        ShadowSoundPool sounds = loadedSounds();
        Wall wall = (Wall) field(game, "wall1");
        startRound();
        // Kept just above the lower column, the bird flies through the star in the gap.
        flyAt(() -> wall.getRectBottom().top - 15, 110);
        // After 110 frames wall1 has passed the bird. A score of 1 and a single hit playback mean
        // the star counted once, and the saved high score follows the score.
        assertFalse(game.dead);
        assertTrue("the wall has passed the bird", wall.getRectTop().right < bird().left);
        assertEquals(1, game.score);
        assertEquals(1, prefs.getInt("highscore", 0));
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.hit).size());
    }

    @Test
    public void groundTilesScrollAndWrapWithoutAGapAndStandStillWhilePaused() {
        launch();
        Rect tile1 = (Rect) field(field(game, "ground1"), "groundRect");
        Rect tile2 = (Rect) field(field(game, "ground2"), "groundRect");
        int left = tile1.left;
        frames(1);
        // The first tile moves left by exactly the columnspeed resource per frame, because Ground
        // negates it.
        assertEquals(left - game.getResources().getInteger(R.integer.columnspeed), tile1.left);
        assertEquals(game.rectGround.top, tile1.top);
        for (int i = 0; i < 200; i++) {
            frames(1);
            // Across every wrap in 200 frames, the tiles stay one canvas width apart and together
            // cover x 0 to 720.
            assertEquals(720, Math.abs(tile1.left - tile2.left));
            assertTrue(Math.min(tile1.left, tile2.left) <= 0 && Math.max(tile1.right, tile2.right) >= 720);
        }
        // (50, 50) is the pause button, and while paused the tiles hold still.
        tap(50, 50);
        left = tile1.left;
        frames(5);
        assertEquals(left, tile1.left);
    }

    @Test
    public void hittingTheGroundTakesALifeResetsTheFieldAndStartsTheRefill() {
        launch();
        ShadowSoundPool sounds = loadedSounds();
        startRound();
        dieOnTheGround();
        // With no saved lives, the count starts at 5, so one death leaves 4, which is also saved.
        assertEquals(4, game.lives);
        assertEquals(4, prefs.getInt("lives", 0));
        assertFalse(game.gameOver);
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.lose).size());
        assertFalse(sounds.wasResourcePlayed(R.raw.endgame));
        frames(20);
        assertEquals("one life a death", 4, game.lives);
        // 1280 minus 200, halved, is 540: the top that centres a 200 px bird on the canvas.
        assertEquals("the bird is back in the middle", (1280 - 200) / 2, bird().top);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        // 30 * 60 * 1000 / 2 is 900000 ms, the repeat interval the refill alarm must have.
        assertEquals(30 * 60 * 1000 / 2, alarm.interval);
        assertEquals(BroadcastService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs.contains("elapsedTime"));
    }

    @Test
    public void theTopAndTheColumnsKillTooAndLivesNeverDropBelowZero() {
        // apply updates the in-memory preferences at once, so Start.onCreate reads 0 lives.
        prefs.edit().putInt("lives", 0).apply();
        launch();
        ShadowSoundPool sounds = loadedSounds();
        startRound();
        // With Integer.MIN_VALUE, the bird's bottom is always below the line, so every frame taps
        // and the bird climbs into the top.
        flyAt(() -> Integer.MIN_VALUE, 200);
        assertTrue(game.dead);
        assertTrue(bird().top <= 0);
        assertTrue(game.gameOver);
        assertEquals(0, game.lives);
        assertTrue(sounds.wasResourcePlayed(R.raw.endgame));

        frames(10);
        // (360, 860) is the start button of the game over screen, tapped here after ten frames.
        tap(360, 860);
        startRound();
        // Kept low, the bird runs into the lower column before the ground.
        flyAt(() -> 1000, 200);
        assertTrue(game.dead);
        // The bird died while still above the ground, so a column killed it.
        assertTrue(bird().bottom < game.rectGround.top);
        assertTrue(game.gameOver);
        assertEquals(0, game.lives);
    }

    @Test
    public void continueKeepsTheScoreAndNoEndsTheGameWithTheEndSound() {
        launch();
        ShadowSoundPool sounds = loadedSounds();
        startRound();
        // The two score calls bring the score to 2, which Yes must keep.
        game.score1();
        game.score2();
        dieOnTheGround();
        // (220, 900) is Yes and (510, 900) is No on the continue screen.
        tap(220, 900);
        assertTrue("Yes before the screen has slid in", game.dead);
        frames(10);
        tap(220, 900);
        assertFalse(game.dead);
        assertEquals(2, game.score);

        startRound();
        dieOnTheGround();
        frames(10);
        tap(510, 900);
        assertTrue(game.gameOver);
        // Choosing No plays the endgame sound exactly once.
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.endgame).size());
    }

    @Test
    public void startButtonOnTheGameOverScreenRestartsWithScoreZero() {
        // With one life, the first death leaves 0 and goes straight to game over.
        prefs.edit().putInt("lives", 1).apply();
        launch();
        startRound();
        game.score1();
        dieOnTheGround();
        assertTrue(game.gameOver);
        assertEquals(0, game.lives);
        frames(10);
        tap(220, 900);
        assertTrue("Yes is not on the game over screen", game.dead);
        tap(360, 860);
        assertFalse(game.dead);
        // Start returns to the get-ready state, with the round not started and the score reset.
        assertFalse(game.gameStarted);
        assertEquals(0, game.score);
    }

    @Test
    public void pauseFreezesBirdAndWallsAndTheSoundButtonMutesAndIsSaved() {
        launch();
        ShadowSoundPool sounds = loadedSounds();
        Wall wall = (Wall) field(game, "wall1");
        startRound();
        frames(20);
        tap(50, 50);
        assertTrue(game.gamePaused);
        Rect bird = bird();
        // The bird's Rect and the wall's left edge are taken while paused, and both must be
        // unchanged after 20 more frames.
        int wallLeft = wall.getRectTop().left;
        frames(20);
        assertEquals(bird, bird());
        assertEquals(wallLeft, wall.getRectTop().left);
        tap(50, 50);
        // One frame after the second tap at (50, 50), the wall moves again.
        frames(1);
        assertTrue(wall.getRectTop().left < wallLeft);

        // (670, 50) is the sound button. Its state is saved as the soundon preference, and no lose
        // sound plays after a death while it is off.
        tap(670, 50);
        assertFalse(game.soundOn);
        assertFalse(prefs.getBoolean("soundon", true));
        dieOnTheGround();
        assertFalse(sounds.wasResourcePlayed(R.raw.lose));
    }

    @Test
    public void livesShowOnTheGroundAndStarsEarnAnExtraLife() {
        launch();
        frames(1);
        Rect ground = game.rectGround;
        // The heart's pixel near the ground's centre must differ from the ground's pixel at x 20.
        assertNotEquals("the heart", screen.getPixel(20, ground.centerY()), screen.getPixel(ground.centerX() - 25, ground.centerY() - 25));
        assertEquals("FULL OF LIFE", livesText());

        int stars = game.getResources().getInteger(R.integer.starsforextralife);
        // One star short of starsforextralife leaves lives at 5. The last star adds one, making 6,
        // which is saved at once.
        for (int i = 1; i < stars; i++) {
            game.score1();
        }
        game.update(1.0);
        assertEquals(5, game.lives);
        game.score2();
        game.update(1.0);
        assertEquals(6, game.lives);
        assertEquals(6, prefs.getInt("lives", 0));
    }

    @Test
    public void alarmStartsTheRefillServiceWhichAddsALifeUntilFullAndNotifies() {
        TimeZone zone = TimeZone.getDefault();
        // Half an hour off UTC: a countdown formatted in the local zone would read 59:59.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            refillUntilFull();
        } finally {
            // The zone is restored in finally, so a failed assertion does not leave later tests in
            // the Kolkata zone.
            TimeZone.setDefault(zone);
        }
    }

    private void refillUntilFull() {
        launch();
        startRound();
        dieOnTheGround();
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Cleared so that the next started service is the one the fired alarm starts, not the one
        // the death started.
        shadowOf(app).clearStartedServices();
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BroadcastService.class.getName(), started.getComponent().getClassName());

        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<BroadcastService> service = Robolectric.buildService(BroadcastService.class, started).create().startCommand(0, 1);
        // The service's timer ticks when this looper is idled. The main looper is idled afterwards
        // so the resulting broadcast reaches Start.
        Looper ticks = serviceThread().getLooper();
        shadowOf(ticks).idleFor(Duration.ofSeconds(1));
        shadowOf(getMainLooper()).idle();
        // After one second of the 30 minutes, the text reads 29:59.
        assertEquals("NEW LIVES IN 29:59", livesText());
        assertEquals(4, game.lives);

        // Thirty more minutes complete one refill: 4 lives become 5, the full count. The service
        // then stops itself, posts notification 1337 and cancels the alarm.
        shadowOf(ticks).idleFor(Duration.ofMinutes(30));
        shadowOf(getMainLooper()).idle();
        assertEquals(5, prefs.getInt("lives", 0));
        assertEquals(5, game.lives);
        assertEquals(5, Start.lives);
        assertEquals("FULL OF LIFE", livesText());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        Notification full = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1337);
        assertEquals("Full of life", full.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull("the alarm is cancelled", shadowOf(alarms).peekNextScheduledAlarm());
        service.destroy();
    }

    @Test
    public void soundsLoadFromRawAndPlayOnceLoadedAtTheMusicVolume() {
        launch();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The music volume is set to 5 of the stream maximum, so each playback must use 5 / max on
        // both channels, for example 5 / 15 = 0.333 when the maximum is 15.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        float volume = 5f / audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        SoundClass player = GameView.soundPlayer;
        ShadowSoundPool pool = soundPool();
        player.playSound(start, player.sound_hit);
        assertFalse("nothing has loaded yet", pool.wasResourcePlayed(R.raw.hit));

        // Only lose is reported loaded, yet the loop expects all three sounds to play, so one load
        // callback opens playback for every sound.
        pool.notifyResourceLoaded(R.raw.lose, true);
        int[] sounds = {player.sound_hit, player.sound_lose, player.sound_end};
        int[] raw = {R.raw.hit, R.raw.lose, R.raw.endgame};
        for (int i = 0; i < sounds.length; i++) {
            player.playSound(start, sounds[i]);
            ShadowSoundPool.Playback played = pool.getResourcePlaybacks(raw[i]).get(0);
            assertEquals(volume, played.leftVolume, 1e-6f);
            assertEquals(volume, played.rightVolume, 1e-6f);
        }
    }

    @Test
    public void gameLoopDrawsAtTheGameSpeedAndFollowsTheActivity() throws Exception {
        launch();
        final AtomicInteger posted = new AtomicInteger();
        // The holder hands the game thread the test's canvas and counts each posted frame.
        SurfaceHolder surface = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                posted.incrementAndGet();
            }
        };
        GameThread loop = new GameThread(game, surface);
        loop.setRunning(true);
        loop.start();
        // This runs for about one real second with the looper clock moved along. The frame count
        // must lie between half the overallgamespeed resource and 5 above it.
        RunApp.passTime(1000);
        loop.setRunning(false);
        loop.join();
        int fps = game.getResources().getInteger(R.integer.overallgamespeed);
        assertTrue(posted.get() + " frames in a second", posted.get() >= fps / 2 && posted.get() <= fps + 5);

        // Resuming starts a new GameThread, and pausing must end it within two seconds.
        controller.resume();
        GameThread fresh = gameThread();
        assertTrue(fresh.isAlive());
        controller.pause();
        fresh.join(2000);
        assertFalse(fresh.isAlive());
    }

    /**
     * Starts Start, gives its GameView a surface and stops the game's own thread as Start's pause
     * does, so that the frames come from the test alone.
     */
    private void launch() {
        controller = Robolectric.buildActivity(Start.class).setup();
        start = controller.get();
        game = start.findViewById(R.id.gameView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The 720x1280 surface size matches the screen bitmap.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 720, 1280);
        controller.pause();
        // join(2000) waits up to two seconds per thread and returns without failing if the thread
        // still runs.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GameThread) {
                try {
                    thread.join(2000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void frames(int n) {
        for (int i = 0; i < n; i++) {
            game.update(1.0);
            // draw runs on every frame as well, because some tests read colours from the bitmap.
            game.draw(canvas);
        }
    }

    /**
     * A touch in screen pixels at a point of the 720x1280 canvas.
     */
    private void tap(int x, int y) {
        DisplayMetrics display = game.getResources().getDisplayMetrics();
        // Coordinates scale from 720x1280 to the display: on a display 1080 px wide, x 360 becomes
        // 540.
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                x * display.widthPixels / 720f, y * display.heightPixels / 1280f, 0));
    }

    private void startRound() {
        frames(10);
        tap(360, 640);
    }

    /**
     * Taps whenever the bird sinks below the line, as a player keeping it there, until it dies.
     */
    private void flyAt(IntSupplier line, int maxFrames) {
        for (int i = 0; i < maxFrames && !game.dead; i++) {
            // The line is read anew on each frame, so a lambda can follow a moving wall.
            // Integer.MAX_VALUE never taps and Integer.MIN_VALUE always does.
            if (bird().bottom > line.getAsInt()) {
                tap(360, 640);
            }
            frames(1);
        }
    }

    private void dieOnTheGround() {
        // The bird falls because nothing taps, and 200 frames must be enough for it to reach the
        // ground.
        flyAt(() -> Integer.MAX_VALUE, 200);
        assertTrue(game.dead);
    }

    private Rect bird() {
        return ((BirdSprite) field(game, "birdSprite")).getBounds();
    }

    private String livesText() {
        // The leading "" makes + join the two fields as text, and a null field shows as null.
        return "" + field(game, "newLivesIn") + field(game, "timeToDisplay");
    }

    /**
     * The SoundPool of the game's SoundClass, once its loading thread has asked for all three.
     */
    private ShadowSoundPool soundPool() {
        SoundClass player = GameView.soundPlayer;
        try {
            // Polls every 5 ms, with no time limit, until the loading thread has put all three ids
            // in soundsMap.
            while (field(player, "soundsMap") == null || ((Map<?, ?>) field(player, "soundsMap")).size() < 3) {
                Thread.sleep(5);
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return shadowOf((SoundPool) field(player, "soundPool"));
    }

    private ShadowSoundPool loadedSounds() {
        ShadowSoundPool pool = soundPool();
        // Only hit is marked loaded, yet the tests still expect lose and endgame playbacks, as the
        // sound test also shows.
        pool.notifyResourceLoaded(R.raw.hit, true);
        return pool;
    }

    private static GameThread gameThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof GameThread && thread.isAlive()) {
                return (GameThread) thread;
            }
        }
        throw new AssertionError("no game thread runs");
    }

    private static HandlerThread serviceThread() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // The thread is found by the name LocalServiceThread, and refillUntilFull idles its
            // looper.
            if (thread instanceof HandlerThread && thread.getName().equals("LocalServiceThread")) {
                return (HandlerThread) thread;
            }
        }
        throw new AssertionError("no service thread runs");
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only in the owner's own class, so asking for an inherited
            // field fails with an AssertionError.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
