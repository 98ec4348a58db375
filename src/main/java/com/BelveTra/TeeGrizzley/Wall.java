/*
 * Moves one pair of columns leftward across the canvas, with a fixed opening between the top and
 * bottom columns and a star centred above the bottom one. GameView passes a wall index of 1 or 2,
 * which picks the start offset and which star rect and scored flag apply. setSizes must run before
 * update, since it reads gameView.rectGround and the canvas size. After that, update positions
 * every Rect each frame and draw paints them.
 */
package com.BelveTra.TeeGrizzley;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

class Wall {

	private Random rnd = new Random();
	private int x = 0, y = 0;
	private int mCanvasWidth = 0, mCanvasHeight = 0;
	private int starWidth = 0, starHeight = 0;
	private int groundHeight = 0;
	private int speed = 0;
	private Bitmap bmpColumnTop = null;
	private Bitmap bmpColumnBottom = null;
	private Bitmap bmpStar1 = null;
	private Bitmap bmpStar2 = null;
	private int actualColumnHeight = 0;
	private int columnWidth = 0;
	private Rect columnRectTop = new Rect(0, 0, 0, 0);
	private Rect columnRectBottom = new Rect(0, 0, 0, 0);
	private Rect starRect1 = new Rect(0, 0, 0, 0);
	private Rect starRect2 = new Rect(0, 0, 0, 0);
	private GameView gameView;
	private int distanceBetweenColumns;
	private int speedModifier;
	private int columnGap;
	private int starHeightAdjustment;

	Wall (GameView gameView, Bitmap bmpColumnTop, Bitmap bmpColumnBottom){

		this.gameView = gameView;
		this.bmpColumnTop = bmpColumnTop;
		this.bmpColumnBottom = bmpColumnBottom;

		int starSize = gameView.getResources().getInteger(R.integer.starsize);

		bmpStar1 = BitmapFactory.decodeResource(gameView.getResources(),R.drawable.star);
		bmpStar1 = Bitmap.createScaledBitmap(bmpStar1, starSize, starSize, false);

		bmpStar2 = BitmapFactory.decodeResource(gameView.getResources(),R.drawable.star);
		bmpStar2 = Bitmap.createScaledBitmap(bmpStar2, starSize, starSize, false);

		distanceBetweenColumns = gameView.getResources().getInteger(R.integer.distancebetweencolumns);
		speedModifier = gameView.getResources().getInteger(R.integer.columnspeed);
		columnGap = gameView.getResources().getInteger(R.integer.columngap);
		starHeightAdjustment = gameView.getResources().getInteger(R.integer.starheight);

	}

	Rect getRectTop(){

		return columnRectTop;
	}

	Rect getRectBottom(){

		return columnRectBottom;
	}

	Rect getStarRect1(){

		return starRect1;
	}

	Rect getStarRect2(){

		return starRect2;
	}

	void reset(int wall){

		// y is the top edge of the bottom column. nextInt needs a positive bound, so the canvas
		// must be more than 500 pixels taller than the ground; with height 1920 and ground 200, y
		// falls in 300..1519.
		y = rnd.nextInt((mCanvasHeight - groundHeight - 500)) + 300;

		// At or below columnGap the top column would end at or above the screen top, so moving y
		// to columnGap + 100 leaves 100 pixels of it showing.
		if(y <= columnGap){
			y = columnGap + 100;
		}

		if(wall == 1){
			x = mCanvasWidth;
		} else {
			// Wall 2 starts half a screen plus half a column further right, plus the spacing; with
			// width 1080 and columnWidth 200 that is 1720 + distanceBetweenColumns.
			x = mCanvasWidth + (mCanvasWidth / 2 + columnWidth / 2) + distanceBetweenColumns;
		}


		// The Rects are replaced rather than reused, so Rects fetched earlier through the getters
		// stop tracking this wall; update sets their real bounds.
		columnRectTop = new Rect(mCanvasWidth, 0, bmpColumnTop.getWidth(), bmpColumnTop.getHeight());
		columnRectBottom = new Rect(mCanvasWidth, 0, bmpColumnBottom.getWidth(), bmpColumnBottom.getHeight());

		starRect1 = new Rect(mCanvasWidth, 0, starWidth, starHeight);
		starRect2 = new Rect(mCanvasWidth, 0, starWidth, starHeight);


	}

	void setSizes(int width, int height, int wall){

		mCanvasWidth = width;
		mCanvasHeight = height;

		starWidth = bmpStar1.getWidth();
		starHeight = bmpStar1.getHeight();

		groundHeight = gameView.rectGround.height();

		columnRectTop = new Rect(mCanvasWidth, 0, bmpColumnTop.getWidth(), bmpColumnTop.getHeight());
		columnRectBottom = new Rect(mCanvasWidth, 0, bmpColumnBottom.getWidth(), bmpColumnBottom.getHeight());

		starRect1 = new Rect(mCanvasWidth, 0, starWidth, starHeight);
		starRect2 = new Rect(mCanvasWidth, 0, starWidth, starHeight);

		columnWidth = bmpColumnTop.getWidth();
		actualColumnHeight = bmpColumnTop.getHeight();

		speed = speedModifier * -1;

		if(wall == 1){
			x = mCanvasWidth;
		} else {
			x = mCanvasWidth + (mCanvasWidth / 2 + columnWidth / 2) + distanceBetweenColumns;
		}


		y = rnd.nextInt((mCanvasHeight - groundHeight - 500)) + 300;

		if(y <= columnGap){
			y = columnGap + 100;
		}
	}

	void update(int wall, double delta){


		if(!gameView.gamePaused){
			// A larger delta gives a smaller step: speed -10 with delta 2 moves 5 pixels left, and
			// the int cast truncates toward zero.
			x = (int) (x + (speed / delta));
		}

		// The top column ends columnGap above y, where the bottom column begins, so the opening is
		// exactly columnGap tall.
		columnRectTop.set(x, y - actualColumnHeight, x + columnWidth, y - columnGap);
		columnRectBottom.set(x, y, x + columnWidth, y + actualColumnHeight);

		//Stretches the columns to reach the top of the screen and the ground
		if(columnRectTop.top > 0){
			columnRectTop.top = 0;
		}

		if(columnRectBottom.bottom < mCanvasHeight - groundHeight){
			// Leaves the bottom column ending 2 pixels above the ground's top edge.
			columnRectBottom.bottom = mCanvasHeight - groundHeight-2;
		}

		if(wall == 1){
			// Centres the star on the column and lifts it starHeightAdjustment above the bottom
			// column's top.
			starRect1.set(x + (columnWidth / 2 - starWidth / 2),
					columnRectBottom.top - starHeight - starHeightAdjustment,
					x + (columnWidth / 2 - starWidth / 2) + starWidth,
					columnRectBottom.top - starHeightAdjustment);

		}

		if(wall == 2){

			starRect2.set(x + (columnWidth / 2 - starWidth / 2),
					columnRectBottom.top - starHeight - starHeightAdjustment,
					x + (columnWidth / 2 - starWidth / 2) + starWidth,
					columnRectBottom.top - starHeightAdjustment);


		}

		//recalculate position of columns
		if (x <= -distanceBetweenColumns - columnWidth){

			// Either wall wrapping clears the flags of both walls, so both stars become drawable
			// again.
			gameView.scored1 = false;
			gameView.scored2 = false;
			gameView.scoreSoundPlayed1 = false;
			gameView.scoreSoundPlayed2 = false;

			x = mCanvasWidth + distanceBetweenColumns;
			y = rnd.nextInt((mCanvasHeight - groundHeight - 500)) + 300;

			if(y <= columnGap){
				y = columnGap + 100;
			}
		}
	}

	void draw(Canvas canvas, int wall){

		//Draws the star first, so the columns will be drawn over it
		if(!gameView.scored1 && wall == 1){
			canvas.drawBitmap(bmpStar1, null, starRect1, null);
		}

		if(!gameView.scored2 && wall == 2){
			canvas.drawBitmap(bmpStar2, null, starRect2, null);
		}

		canvas.drawBitmap(bmpColumnTop, null, columnRectTop, null);
		canvas.drawBitmap(bmpColumnBottom, null, columnRectBottom, null);
	}

	void recycleBitmaps(){
		// The column bitmaps came from the caller and are recycled too, so none may be drawn after
		// this.
		bmpColumnTop.recycle();
		bmpColumnBottom.recycle();

		bmpStar1.recycle();
		bmpStar2.recycle();

	}
}
