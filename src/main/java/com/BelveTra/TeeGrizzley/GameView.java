/*
 * Runs a tap-to-jump scrolling game on a fixed 720x1280 drawing surface: the two-argument
 * constructor loads and scales every bitmap, builds the bird, two grounds and two walls, and
 * restores the saved life count. surfaceChanged sizes those sprites, paints and tap boxes to the
 * surface and starts a GameThread, which is handed this view and its holder. update advances
 * sprites, death sounds and the death-screen slide, while draw renders each frame and also checks
 * collisions and star pickups, setting the public flags (dead, gameStarted, gameOver) that
 * onTouchEvent and died() read. Lives, high score and sound setting live in SharedPreferences, and
 * a lost life below the maximum starts an alarm plus BroadcastService whose results arrive through
 * setLives.
 */
package com.BelveTra.TeeGrizzley;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.VelocityTracker;

/**
 * Registers itself as its own SurfaceHolder callback in the two-argument constructor, so the
 * surface lifecycle decides when the game thread starts and stops.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Created in surfaceChanged only while still null and replaced by setRunning(true);
     * surfaceDestroyed stops and joins it but leaves the reference set, so a later surfaceChanged
     * does not start another one.
     */
    private GameThread gameThread;

    private SurfaceHolder holder;
    private Bitmap bmpBird;
    private Bitmap bmpColumnTop;
    private Bitmap bmpColumnBottom;
    private Bitmap bmpGround;
    private Bitmap bmpBackground;
    private Bitmap bmpGetReady;
    private Bitmap bmpGameOver;
    private Bitmap bmpContinue;
    private Bitmap bmpLives;
    private Bitmap bmpBtnPauseOff;
    private Bitmap bmpBtnPauseOn;
    private Bitmap bmpBtnSoundOff;
    private Bitmap bmpBtnSoundOn;
    private BirdSprite birdSprite;
    private Ground ground1;
    private Ground ground2;
    private Wall wall1;
    private Wall wall2;
    /**
     * Height in pixels of the ground strip at the bottom of the surface; rectGround's top edge is
     * the canvas height minus this value.
     */
    private int groundHeightModifier;
    private String fontName = "fonts/Eurostile LT Bold.ttf";

    private int mCanvasWidth;
    private int mCanvasHeight;
    /**
     * Set by draw when the bird's bounds meet a column; while true, taps go to the continue or
     * game-over screen and walls stop updating.
     */
    public boolean dead = false;
    /**
     * Makes died() run once per death: draw calls it only while this is false, and died() sets it
     * true.
     */
    public boolean callDied = false;
    /**
     * Together with scored2, stops a star from scoring on every frame the bird overlaps it;
     * reset() clears both.
     */
    public boolean scored1 = false;
    public boolean scored2 = false;
    public boolean gameStarted = false;
    public int score = 0;
    private int highScore = 0;
    public boolean gamePaused = false;
    public boolean soundOn = true;
    public boolean gameOver = false;
    /**
     * Current lives, loaded from the "lives" preference and written back whenever it changes.
     */
    public int lives = 5;
    private int maxLives = 5;
    /**
     * Stars collected since the last extra life or death; when it reaches starsForNextLife, update
     * grants a life and sets it back to zero.
     */
    private int scoreForNextLife = 0;
    private int starsForNextLife = 0;
    /**
     * Label drawn at the bottom of the ground, followed directly by timeToDisplay.
     */
    private String newLivesIn;
    private String timeToDisplay;
    /**
     * Any value other than 1 hides the lives display and skips extra lives; only a value of 0
     * makes died() end the game on every death.
     */
    private int livesOnOrOff = 1; //1 = on
    private Rect rectBtnYes = new Rect(0, 0, 0, 0);
    private Rect rectBtnNo = new Rect(0, 0, 0, 0);
    public Rect rectGround = new Rect(0, 0, 0, 0);
    private Paint paintScore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintScoreOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintGameOverScore = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintGameOverScoreOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintLives = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintLivesOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintNewLivesIn = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint paintNewLivesInOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Default only; surfaceChanged replaces it with the scorefromtop resource.
     */
    private float scoreFromTop = 30;
    private int origin_x = 0;
    private int origin_y = 0;
    /**
     * Death-screen score and high score sit 70 pixels left and right of the horizontal centre,
     * each shifted by transition while the screen slides in.
     */
    private float deathScreenScoreX = 0.0f;
    private float deathScreenHighScoreX = 0.0f;
    private boolean deadSoundPlayed = false;
    public boolean scoreSoundPlayed1 = false;
    public boolean scoreSoundPlayed2 = false;
    private VelocityTracker mVelocityTracker = null;
    /**
     * Horizontal pixel offset of the sliding overlay (get-ready, continue, game-over); set to the
     * canvas width to start off-screen right and cut by screenTransitionSpeed per step until it is
     * 0. With width 720 and speed 72: 720, 648 … 72, 0 after ten steps. Overlay buttons accept
     * taps only at 0.
     */
    private int transition = 0;
    private int screenTransitionSpeed = 72;
    private Rect rectBtnStart = new Rect(0, 0, 0, 0);
    private Rect rectBtnPause = new Rect(0, 0, 0, 0);
    private Rect rectBtnSound = new Rect(0, 0, 0, 0);
    /**
     * Static and replaced each time the two-argument constructor runs, so all code reaching it
     * goes through the most recently built view's SoundClass.
     */
    public static SoundClass soundPlayer;
    private SharedPreferences prefs;

    /**
     * This class only ever sets it to true, in surfaceCreated.
     */
    public static boolean IS_SURFACE_CREATED = false;
    /**
     * Ratio of display pixels to the fixed surface size, used to turn touch coordinates into
     * surface coordinates. On a 1080x1920 display both are 1.5, so a tap at (540, 960) maps to
     * (360, 640), the surface centre.
     */
    private float screenScaleFactorX;
    private float screenScaleFactorY;

    /**
     * Loads preferences only; holder callback, bitmaps and sprites stay unset, so surface
     * callbacks and drawing from this class depend on the two-argument constructor.
     */
    public GameView(Context context) {
        super(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The surface buffer is fixed at this size whatever the screen, and all game coordinates
        // and tap boxes use it.
        int holderWidth = 720;
        int holderHeight = 1280;

        holder = getHolder();
        holder.addCallback(this);
        holder.setFixedSize(holderWidth, holderHeight);
        // A transparent pixel format lets the bitmaps drawn each frame set what is visible.
        holder.setFormat(PixelFormat.TRANSPARENT);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        float realScreenWidth = displayMetrics.widthPixels;
        float realScreenHeight = displayMetrics.heightPixels;


        screenScaleFactorX = realScreenWidth / holderWidth;
        screenScaleFactorY = realScreenHeight / holderHeight;

        int birdsize = getResources().getInteger(R.integer.birdsize);

        bmpBird = BitmapFactory.decodeResource(getResources(), R.drawable.bird);
        // Scaled to three birdsize-wide cells side by side, birdsize tall; BirdSprite receives the
        // whole strip.
        bmpBird = Bitmap.createScaledBitmap(bmpBird, birdsize * 3, birdsize, false);

        int columnsize = getResources().getInteger(R.integer.columnsize);
        groundHeightModifier = getResources().getInteger(R.integer.groundHeightModifier);
        screenTransitionSpeed = getResources().getInteger(R.integer.screentransitionspeed);

        bmpColumnTop = BitmapFactory.decodeResource(getResources(), R.drawable.column_top);
        // Both column bitmaps are columnsize wide and nine times that tall.
        bmpColumnTop = Bitmap.createScaledBitmap(bmpColumnTop, columnsize, columnsize * 9, false);

        bmpColumnBottom = BitmapFactory.decodeResource(getResources(), R.drawable.column_bottom);
        bmpColumnBottom = Bitmap.createScaledBitmap(bmpColumnBottom, columnsize, columnsize * 9, false);

        bmpGround = BitmapFactory.decodeResource(getResources(), R.drawable.ground);
        bmpBackground = BitmapFactory.decodeResource(getResources(), R.drawable.background);
        bmpGetReady = BitmapFactory.decodeResource(getResources(), R.drawable.getready);
        bmpGameOver = BitmapFactory.decodeResource(getResources(), R.drawable.gameover);
        bmpContinue = BitmapFactory.decodeResource(getResources(), R.drawable.continuescreen);
        bmpLives = BitmapFactory.decodeResource(getResources(), R.drawable.lives);
        int heartsize = getResources().getInteger(R.integer.livesheartsize);
        bmpLives = Bitmap.createScaledBitmap(bmpLives, heartsize, heartsize, false);
        int buttonsize = getResources().getInteger(R.integer.buttonsize);
        bmpBtnPauseOff = BitmapFactory.decodeResource(getResources(), R.drawable.btnpauseoff);
        bmpBtnPauseOff = Bitmap.createScaledBitmap(bmpBtnPauseOff, buttonsize, buttonsize, false);
        bmpBtnPauseOn = BitmapFactory.decodeResource(getResources(), R.drawable.btnpauseon);
        bmpBtnPauseOn = Bitmap.createScaledBitmap(bmpBtnPauseOn, buttonsize, buttonsize, false);
        bmpBtnSoundOff = BitmapFactory.decodeResource(getResources(), R.drawable.btnsoundoff);
        bmpBtnSoundOff = Bitmap.createScaledBitmap(bmpBtnSoundOff, buttonsize, buttonsize, false);
        bmpBtnSoundOn = BitmapFactory.decodeResource(getResources(), R.drawable.btnsoundon);
        bmpBtnSoundOn = Bitmap.createScaledBitmap(bmpBtnSoundOn, buttonsize, buttonsize, false);

        // Each sprite gets a reference to this view; the two walls and two grounds share bitmaps
        // and are told apart later by the index 1 or 2 passed to setSizes, update, draw and reset.
        birdSprite = new BirdSprite(this, bmpBird);
        ground1 = new Ground(this, bmpGround);
        ground2 = new Ground(this, bmpGround);
        wall1 = new Wall(this, bmpColumnTop, bmpColumnBottom);
        wall2 = new Wall(this, bmpColumnTop, bmpColumnBottom);

        soundPlayer = new SoundClass(getContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        starsForNextLife = getResources().getInteger(R.integer.starsforextralife);
        // Saved lives default to the same resource as maxLives, so a first run starts full.
        lives = prefs.getInt("lives", getResources().getInteger(R.integer.lives));
        maxLives = getResources().getInteger(R.integer.lives);
        livesOnOrOff = getResources().getInteger(R.integer.livesonoroff);

        // Full lives show the fulloflife text with no time; otherwise the newlivesin text with
        // "00:00" until setLives supplies a real time.
        if (lives >= maxLives) {
            newLivesIn = getResources().getString(R.string.fulloflife);
            timeToDisplay = "";
        } else {
            newLivesIn = getResources().getString(R.string.newlivesin);
            timeToDisplay = "00:00";
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only flags creation; sizing waits for surfaceChanged, which is the first callback that
        // carries the dimensions.
        IS_SURFACE_CREATED = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mCanvasWidth = width;
        mCanvasHeight = height;
        // Surface centre, the anchor for the start button, continue buttons and death-screen
        // scores.
        origin_x = mCanvasWidth / 2;
        origin_y = mCanvasHeight / 2;
        float scoreTextSize = getResources().getInteger(R.integer.scoretextsize);
        float scoreStrokeWidth = getResources().getInteger(R.integer.scorestrokewidth);
        float gameOverTextSize = getResources().getInteger(R.integer.gameovertextsize);
        float gameOverStrokeWidth = getResources().getInteger(R.integer.gameoverstrokewidth);
        float livesTextSize = getResources().getInteger(R.integer.livestextsize);
        float livesStrokeWidth = getResources().getInteger(R.integer.livesstrokewidth);
        float newLivesInTextSize = getResources().getInteger(R.integer.newlivesintextsize);
        float newLivesInStrokeWidth = getResources().getInteger(R.integer.newlivesinstrokewidth);

        scoreFromTop = getResources().getInteger(R.integer.scorefromtop);
        // Full-screen images are stretched to the exact canvas size so they can be drawn at x =
        // transition, y = 0 with no further scaling.
        bmpBackground = Bitmap.createScaledBitmap(bmpBackground, mCanvasWidth, mCanvasHeight, false);
        bmpGetReady = Bitmap.createScaledBitmap(bmpGetReady, mCanvasWidth, mCanvasHeight, false);
        bmpGameOver = Bitmap.createScaledBitmap(bmpGameOver, mCanvasWidth, mCanvasHeight, false);
        // Bottom strip of the surface; with height 1280 and a modifier of 200 it spans y 1080 to
        // 1280. The bird and grounds get this rectangle to know where the floor is.
        rectGround.set(0, mCanvasHeight - groundHeightModifier, mCanvasWidth, mCanvasHeight);
        // A 200x200 box centred horizontally, 120 to 320 pixels below centre; it is only tested on
        // the game-over screen.
        rectBtnStart.set(origin_x - 100, origin_y + 120, origin_x + 100, origin_y + 320);
        // Hit boxes are the button bitmap plus 10 pixels, matching draw, which places both buttons
        // 10 pixels in from their corners.
        rectBtnPause.set(0, 0, bmpBtnPauseOn.getWidth() + 10, bmpBtnPauseOn.getHeight() + 10);
        rectBtnSound.set(mCanvasWidth - bmpBtnSoundOn.getWidth() - 10, 0, mCanvasWidth, bmpBtnSoundOn.getHeight() + 10);
        birdSprite.setSizes(mCanvasWidth, mCanvasHeight, rectGround);
        ground1.setSizes(mCanvasWidth, mCanvasHeight, rectGround, 1);
        ground2.setSizes(mCanvasWidth, mCanvasHeight, rectGround, 2);
        wall1.setSizes(mCanvasWidth, mCanvasHeight, 1);
        wall2.setSizes(mCanvasWidth, mCanvasHeight, 2);
        deathScreenScoreX = origin_x - 70;
        deathScreenHighScoreX = origin_x + 70;

        bmpContinue = Bitmap.createScaledBitmap(bmpContinue, mCanvasWidth, mCanvasHeight, false);
        // The Yes box uses an absolute x range (120 to 320) while No is placed relative to the
        // centre; both sit 150 to 370 pixels below centre.
        rectBtnYes.set(120, origin_y + 150, 320, origin_y + 370);
        rectBtnNo.set(origin_x + 50, origin_y + 150, origin_x + 250, origin_y + 370);
        // Each text element has a white fill paint and a black stroke paint with the same
        // typeface, size and centre alignment; draw paints the fill then the stroke at the same
        // point to outline the digits.
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), fontName);
        paintScore.setTypeface(tf);
        paintScore.setColor(Color.WHITE);
        paintScore.setAntiAlias(true);
        paintScore.setTextAlign(Paint.Align.CENTER);
        paintScore.setTextSize(scoreTextSize);
        paintScoreOutline.setTypeface(tf);
        paintScoreOutline.setAntiAlias(true);
        paintScoreOutline.setStyle(Paint.Style.STROKE);
        paintScoreOutline.setColor(Color.BLACK);
        paintScoreOutline.setStrokeWidth(scoreStrokeWidth);
        paintScoreOutline.setTextAlign(Paint.Align.CENTER);
        paintScoreOutline.setTextSize(scoreTextSize);
        paintGameOverScore.setTypeface(tf);
        paintGameOverScore.setAntiAlias(true);
        paintGameOverScore.setColor(Color.WHITE);
        paintGameOverScore.setTextAlign(Paint.Align.CENTER);
        paintGameOverScore.setTextSize(gameOverTextSize);
        paintGameOverScoreOutline.setTypeface(tf);
        paintGameOverScoreOutline.setAntiAlias(true);
        paintGameOverScoreOutline.setStyle(Paint.Style.STROKE);
        paintGameOverScoreOutline.setColor(Color.BLACK);
        paintGameOverScoreOutline.setStrokeWidth(gameOverStrokeWidth);
        paintGameOverScoreOutline.setTextAlign(Paint.Align.CENTER);
        paintGameOverScoreOutline.setTextSize(gameOverTextSize);
        paintLives.setTypeface(tf);
        paintLives.setAntiAlias(true);
        paintLives.setColor(Color.WHITE);
        paintLives.setTextAlign(Paint.Align.CENTER);
        paintLives.setTextSize(livesTextSize);
        paintLivesOutline.setTypeface(tf);
        paintLivesOutline.setAntiAlias(true);
        paintLivesOutline.setStyle(Paint.Style.STROKE);
        paintLivesOutline.setColor(Color.BLACK);
        paintLivesOutline.setStrokeWidth(livesStrokeWidth);
        paintLivesOutline.setTextAlign(Paint.Align.CENTER);
        paintLivesOutline.setTextSize(livesTextSize);
        paintNewLivesIn.setTypeface(tf);
        paintNewLivesIn.setAntiAlias(true);
        paintNewLivesIn.setColor(Color.WHITE);
        paintNewLivesIn.setTextAlign(Paint.Align.CENTER);
        paintNewLivesIn.setTextSize(newLivesInTextSize);
        paintNewLivesInOutline.setTypeface(tf);
        paintNewLivesInOutline.setAntiAlias(true);
        paintNewLivesInOutline.setStyle(Paint.Style.STROKE);
        paintNewLivesInOutline.setColor(Color.BLACK);
        paintNewLivesInOutline.setStrokeWidth(newLivesInStrokeWidth);
        paintNewLivesInOutline.setTextAlign(Paint.Align.CENTER);
        paintNewLivesInOutline.setTextSize(newLivesInTextSize);
        // Starts the get-ready screen off the right edge so draw slides it in.
        transition = mCanvasWidth;
        highScore = prefs.getInt("highscore", 0);
        soundOn = prefs.getBoolean("soundon", true);

        // The null check keeps a repeated surfaceChanged (such as a resize) from starting a second
        // thread.
        if (gameThread == null) {
            gameThread = new GameThread(this, holder);
            gameThread.setRunning(true);
            gameThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Clears the running flag, then joins until the thread actually ends, retrying after each
        // interruption, so no frame is drawn once the surface is gone.
        boolean retry = true;
        gameThread.setRunning(false);

        while (retry) {
            try {
                gameThread.join();
                retry = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes the flag to the current thread; for true a fresh GameThread is started, since a
     * Thread object cannot be started twice. Any exception, such as a null thread reference, is
     * only logged.
     */
    public void setRunning(boolean b) {
        try {
            gameThread.setRunning(b);
            if (b) {
                gameThread = new GameThread(this, holder);
                gameThread.setRunning(true);
                gameThread.start();
            }
        } catch (Exception e) {
            Log.d("setRunning", "Thread catching up.");
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {

            case (MotionEvent.ACTION_DOWN): {

                // One tracker is kept across gestures and cleared rather than reallocated on each
                // new touch.
                if (mVelocityTracker == null) {
                    mVelocityTracker = VelocityTracker.obtain();
                } else {
                    mVelocityTracker.clear();
                }
                mVelocityTracker.addMovement(event);

                // Converts screen pixels to surface pixels so they can be tested against
                // rectangles set in surfaceChanged.
                int x = (int)(event.getX() / screenScaleFactorX);
                int y = (int)(event.getY() / screenScaleFactorY);

                // Taps are routed by state: dead but not game over uses the Yes/No buttons, dead
                // and game over uses the start button, and alive uses pause, sound, jump or start.
                if (dead) {
                    if (!gameOver) {
                        // Yes continues the run with the current score: flags are cleared,
                        // gameStarted goes false so the get-ready screen slides in again, and
                        // died() has already taken the life.
                        if (rectBtnYes.contains(x, y) && transition == 0) {
                            dead = false;
                            gameStarted = false;
                            deadSoundPlayed = false;
                            callDied = false;
                            scoreSoundPlayed1 = false;
                            scoreSoundPlayed2 = false;
                            transition = mCanvasWidth;
                        } else if (rectBtnNo.contains(x, y) && transition == 0) {
                            if (soundOn) soundPlayer.playSound(getContext(), soundPlayer.sound_end);
                            gameOver = true;
                            transition = mCanvasWidth;
                        }
                    } else {
                        // Start restarts from zero, and the interstitial ad held statically by
                        // Start is shown if it has finished loading.
                        if (rectBtnStart.contains(x, y) && transition == 0) {
                            dead = false;
                            gameStarted = false;
                            deadSoundPlayed = false;
                            callDied = false;
                            scoreSoundPlayed1 = false;
                            scoreSoundPlayed2 = false;
                            transition = mCanvasWidth;
                            score = 0;
                            if (Start.mInterstitialAd.isLoaded()) {
                                Start.mInterstitialAd.show();
                            }
                        }
                    }
                } else {
                    // Within this class gamePaused only chooses which pause bitmap draw shows.
                    if (rectBtnPause.contains(x, y)) {
                        gamePaused = !gamePaused;
                    } else if (rectBtnSound.contains(x, y)) {
                        // Saved at once so surfaceChanged reads the same setting next time.
                        soundOn = !soundOn;
                        prefs.edit().putBoolean("soundon", soundOn).apply();
                    } else {
                        // A tap elsewhere jumps during play; before play it starts the game only
                        // once the get-ready slide has finished, and sets transition back to the
                        // width so the death screen later slides in from the right.
                        if (gameStarted) {
                            birdSprite.jump();
                        } else {
                            if (transition == 0) {
                                gameStarted = true;
                                callDied = false;
                                transition = mCanvasWidth;
                            }
                        }
                    }
                }
                break;
            }
            case (MotionEvent.ACTION_MOVE): {
                mVelocityTracker.addMovement(event);
                // Units of 1000 give velocity in pixels per second; the result is not read in this
                // class.
                mVelocityTracker.computeCurrentVelocity(1000);
                break;
            }
            case (MotionEvent.ACTION_CANCEL): {
                // Only a cancelled gesture releases the tracker; after a normal lift it is kept
                // for the next ACTION_DOWN.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
            }
        }
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }

    /**
     * Called by draw when the bird first overlaps wall1's star. The sound plays once per round
     * until scoreSoundPlayed1 is cleared, and the high score is compared with the stored value
     * each time, so with 12 stored, reaching 13 saves 13.
     */
    public void score1() {
        score++;
        scored1 = true;
        scoreForNextLife++;
        if (!scoreSoundPlayed1 && soundOn) {
            soundPlayer.playSound(getContext(), soundPlayer.sound_hit);
            scoreSoundPlayed1 = true;
        }
        if (score > prefs.getInt("highscore", 0)) {
            highScore = score;
            prefs.edit().putInt("highscore", score).apply();
        }
    }

    /**
     * Same as score1 for wall2's star, with its own flags so stars on the two walls score
     * independently.
     */
    public void score2() {
        score++;
        scored2 = true;
        scoreForNextLife++;
        if (!scoreSoundPlayed2 && soundOn) {
            soundPlayer.playSound(getContext(), soundPlayer.sound_hit);
            scoreSoundPlayed2 = true;
        }
        if (score > prefs.getInt("highscore", 0)) {
            highScore = score;
            prefs.edit().putInt("highscore", score).apply();
        }
    }

    /**
     * Bird and grounds move every call; walls move only during live play, so they freeze on the
     * get-ready and death screens. delta is passed on to the bird and walls unchanged.
     */
    public void update(double delta) {

        birdSprite.update(System.currentTimeMillis(), delta);
        ground1.update();
        ground2.update();

        if (gameStarted && !dead) {
            wall1.update(1, delta);
            wall2.update(2, delta);
        }

        if (dead) {

            // Marked as played even with sound off, so turning sound on during the death screen
            // does not replay it; the end sound is added only when no lives remain.
            if (!deadSoundPlayed) {
                if (soundOn) {
                    soundPlayer.playSound(getContext(), soundPlayer.sound_lose);
                    if (lives <= 0) {
                        soundPlayer.playSound(getContext(), soundPlayer.sound_end);
                    }
                }
                deadSoundPlayed = true;
            }
            // Slides the death screen in; the get-ready slide is handled in draw instead.
            if (transition > 1) {
                transition = transition - screenTransitionSpeed;
            }
            if (transition < 0) {
                transition = 0;
            }

        }

        // With starsForNextLife of 10, the tenth star since the last reset adds one life, saves it
        // and restarts the count.
        if (livesOnOrOff == 1) {
            if (scoreForNextLife >= starsForNextLife) {
                scoreForNextLife = 0;
                lives++;
                prefs.edit().putInt("lives", lives).apply();
            }
        }
    }

    /**
     * Besides rendering, this performs collision and star checks, so game state changes only as
     * often as frames are drawn. Ground and the lives display are drawn last so they cover
     * anything below the ground line.
     */
    @Override
    public void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        try {
            canvas.drawBitmap(bmpBackground, 0, 0, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (dead) {
            // The game-over image is used either after No or when lives are used up; otherwise the
            // continue prompt is shown.
            if (gameOver || lives <= 0) {
                canvas.drawBitmap(bmpGameOver, transition, 0, null);
            } else {
                canvas.drawBitmap(bmpContinue, transition, 0, null);
            }

            // Subtracting ascent, which is negative, puts the top of the digits at the vertical
            // centre; with an ascent of -40 the baseline lands at origin_y + 40.
            canvas.drawText("" + score, deathScreenScoreX + transition, origin_y - paintGameOverScore.ascent(), paintGameOverScore);
            canvas.drawText("" + score, deathScreenScoreX + transition, origin_y - paintGameOverScoreOutline.ascent(), paintGameOverScoreOutline);
            canvas.drawText("" + highScore, deathScreenHighScoreX + transition, origin_y - paintGameOverScore.ascent(), paintGameOverScore);
            canvas.drawText("" + highScore, deathScreenHighScoreX + transition, origin_y - paintGameOverScoreOutline.ascent(), paintGameOverScoreOutline);
            // The first frame after a death draws the screen before died() takes the life, so with
            // one life left the continue image shows for that frame and the game-over image from
            // the next.
            if (!callDied) {
                died();
            }
        } else {
            birdSprite.draw(canvas);
            if (gameStarted) {
                wall1.draw(canvas, 1);
                wall2.draw(canvas, 2);
                canvas.drawText("" + score, origin_x, scoreFromTop - paintScore.ascent(), paintScore);
                canvas.drawText("" + score, origin_x, scoreFromTop - paintScoreOutline.ascent(), paintScoreOutline);
            } else {
                try {
                    canvas.drawBitmap(bmpGetReady, transition, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // transition is only lowered while the get-ready screen is shown, which is why a
                // tap to start checks for 0.
                if (transition > 1) {
                    transition = transition - screenTransitionSpeed;
                }
                if (transition < 0) {
                    transition = 0;
                }
            }
            if (gamePaused) {
                canvas.drawBitmap(bmpBtnPauseOn, 10, 10, null);
            } else {
                canvas.drawBitmap(bmpBtnPauseOff, 10, 10, null);
            }
            if (soundOn) {
                // Both sound states are placed using the On bitmap's width; both are scaled to
                // buttonsize.
                canvas.drawBitmap(bmpBtnSoundOn, mCanvasWidth - bmpBtnSoundOn.getWidth() - 10, 10, null);
            } else {
                canvas.drawBitmap(bmpBtnSoundOff, mCanvasWidth - bmpBtnSoundOn.getWidth() - 10, 10, null);
            }

            Rect birdBounds = birdSprite.getBounds();

            if (gameStarted) {
                // Touching any of the four column rectangles ends the round; gameOver is set at
                // once only if no lives remain, and died() decides the rest on the next frame.
                if (Rect.intersects(wall1.getRectTop(), birdBounds) || Rect.intersects(wall1.getRectBottom(), birdBounds) ||
                        Rect.intersects(wall2.getRectTop(), birdBounds) || Rect.intersects(wall2.getRectBottom(), birdBounds)) {
                    dead = true;
                    gameOver = lives <= 0;
                }
            }
            // Star checks run whenever the bird is alive, and the scored flags stop repeats until
            // reset().
            if (!scored1 && Rect.intersects(wall1.getStarRect1(), birdBounds)) {
                score1();
            }
            if (!scored2 && Rect.intersects(wall2.getStarRect2(), birdBounds)) {
                score2();
            }
        }

        ground1.draw(canvas);
        ground2.draw(canvas);

        if (livesOnOrOff == 1) {
            // The heart sits just left of and above the ground's centre, and the count is drawn
            // one digit-width right of centre on the centre line.
            canvas.drawBitmap(bmpLives, rectGround.centerX() - bmpLives.getWidth(), rectGround.centerY() - bmpLives.getHeight(), null);
            canvas.drawText("" + lives, rectGround.centerX() + paintLives.measureText("0"), rectGround.centerY(), paintLives);
            canvas.drawText("" + lives, rectGround.centerX() + paintLivesOutline.measureText("0"), rectGround.centerY(), paintLivesOutline);
            canvas.drawText(newLivesIn + timeToDisplay, rectGround.centerX(), rectGround.bottom - 20, paintNewLivesIn);
            canvas.drawText(newLivesIn + timeToDisplay, rectGround.centerX(), rectGround.bottom - 20, paintNewLivesInOutline);
        }

    }

    /**
     * Takes one life if any remain, ending the game when that leaves zero; with lives switched off
     * every death ends it. Progress toward an extra life is discarded, and the life-refill
     * countdown starts only when below the maximum and the "isBroadcastRunning" preference is
     * false. callDied is set even when not dead so draw stops calling this.
     */
    public void died() {
        if (dead) {
            if (lives > 0) {
                lives--;
                if (lives <= 0) {
                    lives = 0;
                    gameOver = true;
                }
            }
            if (livesOnOrOff == 0) {
                gameOver = true;
            }
            prefs.edit().putInt("lives", lives).apply();
            reset();
            scoreForNextLife = 0;

            if (lives < maxLives && !prefs.getBoolean("isBroadcastRunning", false)) {
                startCountdown();
            }

        }
        callDied = true;
    }

    /**
     * Returns the bird and both walls to their starting places and re-enables scoring for both
     * stars.
     */
    public void reset() {
        birdSprite.reset(mCanvasHeight);
        scored1 = false;
        scored2 = false;
        wall1.reset(1);
        wall2.reset(2);
    }

    /**
     * Uses the canvas size from the last surfaceChanged, so called earlier it passes zeros.
     */
    public void setBirdSpriteSizes() {
        birdSprite.setSizes(mCanvasWidth, mCanvasHeight, rectGround);
    }

    /**
     * Takes a new life count and remaining-time text from outside this class and picks the label
     * by the same rule as the constructor.
     */
    public void setLives(int livesNew, String timeString) {
        lives = livesNew;
        if (lives >= maxLives) {
            newLivesIn = getResources().getString(R.string.fulloflife);
            timeToDisplay = "";
        } else {
            newLivesIn = getResources().getString(R.string.newlivesin);
            timeToDisplay = timeString;
        }
    }

    private void startCountdown() {
        try {
            long realStartTime = System.currentTimeMillis();
            // Minutes from resources turned into milliseconds: 30 minutes gives 1,800,000 ms, and
            // the alarm repeats every half of that, 900,000 ms, starting now. The product is
            // computed in int before widening, so it is exact up to 35,791 minutes.
            final int timeLivesReset = getResources().getInteger(R.integer.timelivesreset); //minutes
            long timeLivesResetInRealTime = (timeLivesReset * 60 * 1000);
            AlarmManager alarmMgr = (AlarmManager)getContext().getSystemService(Context.ALARM_SERVICE);
            Intent receiverIntent = new Intent(getContext(), BackgroundReceiver.class);
            // FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent, so calling
            // this again replaces the existing alarm instead of adding another.
            PendingIntent receiverPendingIntent = PendingIntent.getBroadcast(getContext(), BackgroundReceiver.REQUEST_CODE, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, realStartTime, timeLivesResetInRealTime / 2, receiverPendingIntent);
            // Requires the hosting context to be the Start activity; any other context throws
            // ClassCastException, which the catch below only prints.
            Start activity = ((Start)getContext());
            Intent broadcastServiceIntent = new Intent(activity, BroadcastService.class);
            activity.startService(broadcastServiceIntent);
            activity.registerReceiver(activity.broadcastReceiver, new IntentFilter(BroadcastService.BROADCAST_ACTION));
            // Stores the countdown start time under "elapsedTime" for whatever later computes the
            // remaining time.
            prefs.edit().putLong("elapsedTime", System.currentTimeMillis()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Frees the sprites' bitmaps and then this view's own; drawing a recycled bitmap throws, so
     * the game thread must be stopped before this runs.
     */
    public void recycleBitmaps() {
        birdSprite.recycleBitmaps();
        wall1.recycleBitmaps();
        wall2.recycleBitmaps();
        ground1.recycleBitmaps();
        ground2.recycleBitmaps();
        bmpBird.recycle();
        bmpColumnTop.recycle();
        bmpColumnBottom.recycle();
        bmpGround.recycle();
        bmpBackground.recycle();
        bmpGetReady.recycle();
        bmpGameOver.recycle();
        bmpContinue.recycle();
        bmpLives.recycle();
        bmpBtnPauseOn.recycle();
        bmpBtnPauseOff.recycle();
        bmpBtnSoundOff.recycle();
        bmpBtnSoundOn.recycle();
    }
}
