/*
 * Runs the game loop. Each pass measures the time since the last pass, gives it to GameView.update
 * as a multiple of one frame, draws on the locked surface canvas and sleeps for the rest of the
 * frame. setRunning starts or ends the loop from another thread, and no frame is run while
 * GameView.IS_SURFACE_CREATED is false.
 */
package com.BelveTra.TeeGrizzley;

import android.graphics.Canvas;
import android.util.Log;
import android.view.SurfaceHolder;

class GameThread extends Thread {
    private volatile boolean running = false;
    private final SurfaceHolder holder;
    private int FPS = 50;
    private long OPTIMAL_TIME = 1000000000 / FPS;
    private GameView gameView;


    GameThread(GameView gameView, SurfaceHolder holder) {
        this.gameView = gameView;
        this.holder = holder;
        FPS = gameView.getResources().getInteger(R.integer.overallgamespeed);
        // Nanoseconds per frame: 50 fps gives 20,000,000. An overallgamespeed of zero throws
        // ArithmeticException here.
        OPTIMAL_TIME = 1000000000 / FPS;
    }

    private long lastFpsTime;

    // THIS IS WHERE THE THREAD RUNS
    @Override
    public void run() {
        long lastLoopTime = System.nanoTime();
        // WHILE THE APP RUNS DO THE GAME LOOP
        while (running) {

            if (GameView.IS_SURFACE_CREATED) {

                long now = System.nanoTime();
                long updateLength = now - lastLoopTime;
                lastLoopTime = now;

                // At 50 fps, a 40 ms pass gives delta 2.0, so movement scaled by delta keeps pace
                // when frames slow down.
                double delta = updateLength / ((double) OPTIMAL_TIME);

                lastFpsTime += updateLength;
                if (lastFpsTime >= 1000000000L) {
                    lastFpsTime = 0L;
                }

                gameView.update(delta);
                // lockCanvas can return null, so drawing and unlocking both check for it.
                Canvas c = holder.lockCanvas();

                try {
                    synchronized (holder) {
                        if (c != null) gameView.draw(c);
                    }
                } finally {
                    if (c != null) {
                        try {
                            holder.unlockCanvasAndPost(c);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }


                try {
                    // Time left in this frame, in ms: the pass start plus one frame minus now. A
                    // pass that overran gives zero or less, so it does not sleep.
                    long ms = (lastLoopTime - System.nanoTime() + OPTIMAL_TIME) / 1000000L;
                    if (ms > 0) sleep(ms);
                } catch (InterruptedException ex) {
                    Log.e("error", ex + "");
                }
            } else {
                // Until the surface exists, lastLoopTime follows the clock, so the first delta
                // does not cover the wait.
                lastLoopTime = System.nanoTime();
            }
        }
    }

    void setRunning(boolean b) {
        running = b;
    }
}
