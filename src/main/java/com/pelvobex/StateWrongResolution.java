/*
 * Fallback screen state that shows a message asking the user to rotate the phone, with two images,
 * and closes the application when the back key is pressed. init() decodes both images from
 * ObjectManager's resources and must run before render(); deInit() drops them.
 */
package com.pelvobex;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.KeyEvent;

public class StateWrongResolution implements State {
    public static StateWrongResolution singleton;

    Bitmap      mIcon;
    Bitmap      mIconClose;

    public StateWrongResolution() {
        singleton = this;
    }

    @Override
    public void deInit() {

        mIcon = null;
        mIconClose = null;

    }

    @Override
    public void init() {
        Resources r         = ObjectManager.singleton.mRes;

        mIcon               = BitmapFactory.decodeResource(r, R.drawable.icon);
        mIconClose          = BitmapFactory.decodeResource(r, R.drawable.force_close);
    }

    @Override
    public void render(Canvas canvas) {
        // The canvas is first filled black, so nothing drawn earlier shows through.
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        /* clear screen. */
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        // Three centred text lines sit 40 above, 10 above and 20 below the vertical middle; the
        // icon's bottom edge ends 60 above the middle and the close image starts 30 below it.
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setAlpha(255);

        /* Draw message text. */
        canvas.drawText("Wrong resolution", canvas.getWidth() / 2,
                canvas.getHeight() / 2 - 40,
                paint);
        canvas.drawText("Please rotate your phone", canvas.getWidth() / 2,
                canvas.getHeight() / 2 - 10,
                paint);
        canvas.drawText("(=> close keyboard)", canvas.getWidth() / 2,
                canvas.getHeight() / 2 + 20,
                paint);
        // Subtracting half the bitmap width centres each image horizontally.
        canvas.drawBitmap(mIcon, canvas.getWidth() / 2 - mIcon.getWidth() / 2,
                canvas.getHeight() / 2 - mIcon.getHeight() - 60, null);
        canvas.drawBitmap(mIconClose, canvas.getWidth() / 2 - mIconClose.getWidth() / 2,
                canvas.getHeight() / 2 + 30, null);
    }

    @Override
    public void update() {
        // Back calls finish() on Application.singleton; all other input is ignored.
        if (InputManager.singleton.isKeyHit(KeyEvent.KEYCODE_BACK)) {
            Application.singleton.finish();
        }
    }
}
