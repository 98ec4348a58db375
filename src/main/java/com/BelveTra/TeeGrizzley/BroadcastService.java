/*
 * Refills the player's lives over time in the background, keeping the count and the timer start in
 * default SharedPreferences so they survive restarts. onStartCommand loads that state, starts a
 * new period if the isBroadcastRunning flag is off, may grant a life at once, and schedules
 * sendUpdatesToUI, which runs doCountdown every second on a private HandlerThread. Each tick
 * broadcasts BROADCAST_ACTION with the lives count and the time left as mm:ss. Once lives reach
 * the resource maximum, the service stops itself and clears its flags, and createNotification
 * posts a notice and cancels the BackgroundReceiver alarm.
 */
package com.BelveTra.TeeGrizzley;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class BroadcastService extends Service {
    /**
     * Receivers must register for this exact action string to get the lives and time extras.
     */
    public final static String BROADCAST_ACTION = "com.envato.blappybird.LIVES_TIMER";
    private Handler handler;
    private HandlerThread mHandlerThread;
    private Intent intent;
    private long delayTime;
    /**
     * Wall-clock start of the current refill period, mirrored in the startTime preference and read
     * by doCountdown on the handler thread.
     */
    private long startTime;
    private int lives, maxLives;
    private SharedPreferences prefs;

    /**
     * Posts itself again after each run, so one post keeps the countdown ticking every second
     * until removeCallbacks in onStartCommand or onDestroy.
     */
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            doCountdown();
            handler.postDelayed(this, 1000); // 1 seconds
        }
    };


    public void onCreate() {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The saved count wins; the resource maximum is only the fallback when no lives were ever
        // stored.
        lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
        maxLives = getResources().getInteger(R.integer.lives);
        // A timelivesreset of 5 gives 5 * 60 * 1000 = 300000 ms per period.
        delayTime = getResources().getInteger(R.integer.timelivesreset) * 60 * 1000; // minutes to milliseconds
        // NEED A NEW THREAD FOR THIS AS WE DON'T WANT IT ATTACHED TO THE MAIN UI OTHERWISE IT WILL FREEZE UP THE GAME
        mHandlerThread = new HandlerThread("LocalServiceThread");
        // getLooper returns null unless the thread is alive, so the thread is started first.
        mHandlerThread.start();
        // HANDLER SENDS UPDATES OF THE TIMER TO OUR ACTIVITY
        handler = new Handler(mHandlerThread.getLooper());
        intent = new Intent(BROADCAST_ACTION);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing before posting keeps a repeated start from running two tick loops at once.
        handler.removeCallbacks(sendUpdatesToUI);
        handler.postDelayed(sendUpdatesToUI, 1000); // 1 second
        if (prefs == null) prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // With no saved elapsedTime the default is now, so totalElapsedTime is about zero and no
        // life is granted on this start.
        long elapsedTime = prefs.getLong("elapsedTime", System.currentTimeMillis());
        long totalElapsedTime = System.currentTimeMillis() - elapsedTime;

        lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
        maxLives = getResources().getInteger(R.integer.lives);
        startTime = prefs.getLong("startTime", System.currentTimeMillis());
        // IF BROADCAST ISN'T RUNNING, START IT
        if (!prefs.getBoolean("isBroadcastRunning", false)) {

            // A fresh period starts only when no timer was marked running; otherwise the saved
            // startTime carries on the earlier countdown.
            startTime = System.currentTimeMillis();
            prefs.edit().putLong("startTime", startTime).apply();

            prefs.edit().putBoolean("isBroadcastRunning", true).apply();
        }

        long totalTime = System.currentTimeMillis() - startTime;
        // Example: with delayTime 300000 and 320000 ms since startTime, countDownTime is -20000,
        // so the period has already run out.
        long countDownTime = delayTime - totalTime;

        // A life is granted here only when both the saved elapsedTime and the current period cover
        // a full delay and lives are below the maximum.
        if (totalElapsedTime >= (delayTime) && countDownTime <= 0 && lives < maxLives) {
            // add a life
            lives++;
            prefs.edit().putInt("lives", lives).apply();

            startTime = System.currentTimeMillis();
            prefs.edit().putLong("startTime", startTime).apply();
            countDownTime = delayTime;
            // UI UPDATE STUFF
            this.intent.putExtra("lives", lives);
            Date date = new Date(countDownTime);
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
            // UTC keeps the local offset out, so the Date's minutes and seconds equal the
            // countdown; for example, 125000 ms formats as 02:05.
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String formattedCountdownTime = formatter.format(date);
            this.intent.putExtra("time", formattedCountdownTime);
            sendBroadcast(this.intent);
        }
        // At full lives the flags are reset for the next start, the notice is raised at most once
        // per fill, and elapsedTime is zeroed.
        if (lives >= maxLives) {
            lives = maxLives;
            stopSelf();
            prefs.edit().putBoolean("isBroadcastRunning", false).apply();
            prefs.edit().putBoolean("isElapsedTimeSet", false).apply();
            if (!prefs.getBoolean("notificationShowing", false)) {
                createNotification();
                prefs.edit().putBoolean("notificationShowing", true).apply();
            }
            prefs.edit().putLong("elapsedTime", 0).apply();
        }

        return START_STICKY;
    }

    /**
     * Runs on the handler thread once per second. It reads lives from preferences again so changes
     * made elsewhere are seen, then broadcasts the time left in the current period.
     */
    private void doCountdown() {
        lives = prefs.getInt("lives", maxLives);

        long totalTime = System.currentTimeMillis() - startTime;

        long countDownTime = delayTime - totalTime;

        if (countDownTime <= 0) {

            startTime = System.currentTimeMillis();
            prefs.edit().putLong("startTime", startTime).apply();
            totalTime = System.currentTimeMillis() - startTime;
            // totalTime is about zero right after the restart, so the extra 1000 makes a 300000 ms
            // period show as 04:59.
            countDownTime = (delayTime) - totalTime - 1000;
            // add life

            if (lives < maxLives) {
                lives++;
                // Clearing the flag before the maximum check means the notification below is
                // raised when this life fills the count.
                prefs.edit().putBoolean("notificationShowing", false).apply();
                if (lives >= maxLives) {
                    lives = maxLives;

                    startTime = System.currentTimeMillis();
                    prefs.edit().putLong("startTime", startTime).apply();
                    prefs.edit().putLong("elapsedTime", 0).apply();

                    stopSelf();
                    prefs.edit().putBoolean("isBroadcastRunning", false).apply();
                    prefs.edit().putBoolean("isElapsedTimeSet", false).apply();
                    if (!prefs.getBoolean("notificationShowing", false)) {
                        createNotification();
                        prefs.edit().putBoolean("notificationShowing", true).apply();
                    }
                }
                prefs.edit().putInt("lives", lives).apply();
            }

        }
        // UI UPDATE STUFF
        Date date = new Date(countDownTime);
        SimpleDateFormat formatter = new SimpleDateFormat("mm:ss", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        String formattedCountdownTime = formatter.format(date);
        intent.putExtra("time", formattedCountdownTime);
        intent.putExtra("lives", lives);
        // Sent every tick even when nothing changed, so a listening screen's timer advances each
        // second.
        sendBroadcast(intent);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The tick loop is removed before the looper quits, so no pending run is left behind.
        handler.removeCallbacks(sendUpdatesToUI);
        try {
            mHandlerThread.quit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    private void createNotification() {
        // The notice is shown only when livesnotification is 1; any other value goes straight to
        // the flag and the alarm cancel.
        if (getResources().getInteger(R.integer.livesnotification) == 1) {
            Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP); // bring to front of app if its running and don't create a new activity
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            Bitmap bmpIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.star)
                    .setLargeIcon(bmpIcon)
                    .setContentTitle(getResources().getString(R.string.fulloflifelc))
                    .setContentText(getResources().getString(R.string.startplaying))
                    .setDefaults(9)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Builds the notification and issues it.
            notificationManager.notify(1337, mBuilder.build());

            bmpIcon.recycle();
        }

        // Set here as well, so the flag holds even when the visible notice is turned off.
        prefs.edit().putBoolean("notificationShowing", true).apply();

        // SETTING LIVES TO MAX SO LETS CANCEL ALARM MANAGER

        Intent alarmIntent = new Intent(this, BackgroundReceiver.class);
        // cancel removes only alarms whose PendingIntent matches this one, which is built from
        // BackgroundReceiver and REQUEST_CODE.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(this, BackgroundReceiver.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(pendingAlarmIntent);
    }

}
