/*
 * Scrolls one canvas-wide ground bitmap left by the column speed on each unpaused frame, and moves
 * it two widths right once it is a full width off the left edge. setSizes must run first: it sets
 * the width and places tile 1 at x 0 and any other tile at x width.
 */
package com.BelveTra.TeeGrizzley;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * One ground tile as wide as the canvas. Two tiles, one behind the other, scroll left at the walls'
 * speed and wrap, so the ground never shows a gap.
 */
class Ground {

	private int x = 0;
	private int mCanvasWidth = 0;
	private int speed = 0;
	private Bitmap bmpGround = null;
	private Rect groundRect = new Rect(0, 0, 0, 0);
	private GameView gameView;

	Ground (GameView gameView, Bitmap bmp){

		this.gameView = gameView;
		this.bmpGround = bmp;

		speed = gameView.getResources().getInteger(R.integer.columnspeed) * -1;
	}

	void setSizes(int width, int height, Rect rectGround, int ground){

		mCanvasWidth = width;

		// Ground 1 starts at the left edge and ground 2 right behind it.
		if(ground == 1){
			x = 0;
		} else {
			x = mCanvasWidth;
		}

		groundRect.set(x, rectGround.top, x + mCanvasWidth, rectGround.bottom);
	}

	void update(){

		if(!gameView.gamePaused){
			x = x + speed;
		}

		// A tile that has left the screen goes back behind the other one.
		if(x <= -mCanvasWidth){
			// With width 720, x -720 becomes 720, beside the other tile at 0.
			x = x + mCanvasWidth * 2;
		}

		groundRect.offsetTo(x, groundRect.top);
	}

	void draw(Canvas canvas){

		canvas.drawBitmap(bmpGround, null, groundRect, null);
	}

	void recycleBitmaps(){
		bmpGround.recycle();
	}
}
