/*
 * Draws an image button that slides between a start position (sx, sy) and a target (x, y) by the
 * static interp shared by all buttons, optionally fading with it. It also hit-tests touches
 * against the button's current position and plays the click sound.
 */
package com.pelvobex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Button {
	public float x;
	public float y;
	public float sx;
	public float sy;
	public static float interp;
	public boolean alpha_mode;
	public Bitmap image;
	Paint mP = new Paint();
	public static Bitmap image_focus;	
	
	public static float getInterp() {
		return interp;
	}
	
	public Button(float x, float y, float sx, float sy, boolean alpha_mode, Bitmap image) {
		this.x = x;
		this.y = y;
		this.sx = sx;
		this.sy = sy;
		this.alpha_mode = alpha_mode;
		this.image = image;
	}	
	
	public static void setInterp(float interp) {
		Button.interp = interp;
		// Clamped to 0..1; 0 puts every button at its start and 1 at its target.
		if (interp > 1.0f) {
			Button.interp = 1.0f;
		} else if (interp < 0.0f) {
			Button.interp = 0.0f;
		}		
	}
	
	public void render(Canvas c,boolean focus) {
		Paint p = null;
		
		if (alpha_mode) {
			p = mP;
			p.setAlpha((int)(255*interp));
		}
		c.drawBitmap(image, getX(), getY(), p);
		
		if (focus) {
			// The focus image is drawn bottom-aligned with the button.
			c.drawBitmap(image_focus, getX(), getY()+image.getHeight()-image_focus.getHeight(), p);
		}
	}
	
	public float getX() {
		// Linear blend: sx 0, x 100 and interp 0.25 give 25.
		return sx*(1.0f-interp)+x*interp;
	}

	public float getY() {
		return sy*(1.0f-interp)+y*interp;
	}
	
	public boolean collides(float cx, float cy) {
		// Strict comparisons, so a touch exactly on an edge misses.
		return (cx > getX() && cx < getX()+image.getWidth() &&
				cy > getY() && cy < getY()+image.getHeight());
	}
	
	public static void click() {
		SoundManager.singleton.playSound(R.raw.fx_button_001);
	}
}
