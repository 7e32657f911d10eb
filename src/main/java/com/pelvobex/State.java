/*
 * Lifecycle of a game screen: init, then repeated update and render, then deInit.
 */
package com.pelvobex;

import android.graphics.Canvas;

public interface State {

  void init();
  void deInit();
  void render(Canvas c);
  void update();

    }
