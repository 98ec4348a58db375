/*
 * Inflates the layout that holds the GameView, seeds the static lives count from the saved lives
 * preference, and makes SplashScreen close the app when it is shown again. The game loop is
 * switched on in onResume and off in onPause. Each lives broadcast updates lives and passes it,
 * with its time text, to the view.
 */
package com.BelveTra.TeeGrizzley;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Hosts the GameView from its layout. The game loop follows the activity's pause and resume, and
 * the lives broadcasts of BroadcastService are handed on to the game.
 */
public class Start extends Activity {

    /**
     * Read by BirdSprite when the bird leaves the screen.
     */
    public static int lives;
    public static InterstitialAd mInterstitialAd;
    private GameView gameView;

    /**
     * GameView.startCountdown registers this for BroadcastService's lives timer.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a lives extra leaves the count as it was, and a missing time
            // extra arrives as null.
            lives = intent.getIntExtra("lives", lives);
            gameView.setLives(lives, intent.getStringExtra("time"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); // setup window
        setContentView(R.layout.start); // show view

        gameView = findViewById(R.id.gameView);
        // Until a lives value has been saved, the count starts at the lives resource.
        lives = PreferenceManager.getDefaultSharedPreferences(this).getInt("lives", getResources().getInteger(R.integer.lives));
        mInterstitialAd = new InterstitialAd(this);

        // LEAVING THE GAME CLOSES THE APP INSTEAD OF SHOWING THE SPLASH AGAIN
        SplashScreen.closeApp = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        gameView.setRunning(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        gameView.setRunning(true);
    }

    @Override
    protected void onDestroy() {
        gameView.recycleBitmaps();
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // never registered: no countdown was started
        }
        super.onDestroy();
    }
}
