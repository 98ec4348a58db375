package com.BelveTra.TeeGrizzley;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * Animated bird drawn from a horizontal strip of frameNr equal-width frames. It falls under
 * acceleration and jumps when the screen is tapped.
 */
class BirdSprite {

    private int x = 0;
    private int y = 0;

    private Bitmap bmpBird = null;

    private Rect sourceRect;
    private Rect destRect;
    private int birdSpriteHeight = 0;
    private int birdSpriteWidth = 0;

    private int currentFrame;
    private int frameNr = 3;

    private long frameTicker;
    private int framePeriod;

    private float speed;
    private float startspeed;
    private float acceleration;
    private float jump;

    private float accelerationTemp;
    private float jumpTemp;

    private int mCanvasHeight;
    private int groundHeight = 0;
    private int rotation = 1;

    private GameView gameView;

    // CONSTRUCTOR
    BirdSprite(GameView gameView, Bitmap bmp) {
        this.gameView = gameView;
        this.bmpBird = bmp;
    }

    // BOUNDS
    Rect getBounds() {
        return destRect;
    }

    // RESET BIRD
    void reset(int mCanvasHeight) {
        // reset does not re-read resources, so setSizes must run first to set startspeed and
        // groundHeight.
        y = ((mCanvasHeight - groundHeight) / 2);
        speed = startspeed;
        rotation = 1;
    }


    // SETUP BIRD SIZES AND PLACEMENT
    void setSizes(int mCanvasWidth, int mCanvasHeight, Rect rectGround) {

        this.mCanvasHeight = mCanvasHeight;
        groundHeight = rectGround.height();

        // The bird sits at one eighth of the canvas width, so a canvas 1080 wide gives x = 135.
        x = ((mCanvasWidth / 2) / 4);
        y = ((mCanvasHeight - groundHeight) / 2);
        // The resource integers hold tenths, so a value of 5 gives 0.5 pixels per frame.
        speed = gameView.getResources().getInteger(R.integer.birdfallspeed) / 10f;
        startspeed = speed;
        acceleration = gameView.getResources().getInteger(R.integer.birdaccelerationspeed) / 10f;
        jump = gameView.getResources().getInteger(R.integer.birdjumpheight);
        accelerationTemp = acceleration;
        jumpTemp = jump;
        currentFrame = 0;

        frameNr = 3; // how many bird pics
        // Frames sit side by side, so a strip 300 pixels wide gives frames 100 pixels wide.
        birdSpriteWidth = bmpBird.getWidth() / frameNr;
        birdSpriteHeight = bmpBird.getHeight();

        sourceRect = new Rect(0, 0, birdSpriteWidth, birdSpriteHeight);
        destRect = new Rect(x, y, x + birdSpriteWidth, y + birdSpriteHeight);

        framePeriod = 100; // milliseconds between each frame
        frameTicker = 0L;
    }

    // UPDATE BIRD MOVEMENT
    void update(long gameTime, double delta) {

        // UPDATE BIRD WINGS
        if (gameTime > frameTicker + framePeriod) {
            frameTicker = gameTime;
            // increment the frame
            currentFrame++;
            if (currentFrame >= frameNr) {
                currentFrame = 0;
            }
        }

        // ONLY MOVE THE BIRD IF THE GAME HAS BEEN STARTED
        if (gameView.gameStarted && !gameView.dead) {
            // IF THE BIRD IS NOT OFF SCREEN THEN MOVE IT
            // IF BIRD IS OFF TOP OF SCREEN OR HITS THE GROUND THEN YOU DIE.
            if (y > 0 && y < (mCanvasHeight - gameView.rectGround.height())) {
                if (!gameView.gamePaused) {
                    // MOVE THE BIRD
                    acceleration = (float) (accelerationTemp * delta);
                    jump = (float) (jumpTemp / delta);
                    speed += acceleration;
                    y += speed;
                    // TILT THE BIRD DOWNWARD WHILE FALLING
                    rotation = rotation + 2;
                    if (rotation > 45) {
                        rotation = 45;
                    }
                }
            } else {
                gameView.dead = true;
                // STOP GAME IF OUT OF LIVES
                gameView.gameOver = Start.lives <= 0;

            }
        }
        int srcX = currentFrame * birdSpriteWidth;
        sourceRect.set(srcX, 0, srcX + birdSpriteWidth, birdSpriteHeight);
        // destRect follows y on every update, so getBounds matches the drawn position.
        destRect = new Rect(x, y, x + birdSpriteWidth, y + birdSpriteHeight);
    }

    // DRAW THE BIRD
    void draw(Canvas canvas) {

        canvas.save();
        // The sprite rotates about its centre, and save/restore keeps the rotation off later
        // draws.
        canvas.rotate(rotation, destRect.centerX(), destRect.centerY());
        try {
            canvas.drawBitmap(bmpBird, sourceRect, destRect, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();
    }


    // WHEN TAP SCREEN
    void jump() {
        // A negative speed moves the bird up, because y grows downward.
        speed = (jump * -1);
        rotation = -25;

    }

    // RECYCLE BITMAPS
    void recycleBitmaps() {
        bmpBird.recycle();
    }
}
