/*
 * Contract for a controller that supplies a View, is measured and laid out through a
 * MozzoReaderController, and receives gesture events, each answered with a boolean.
 */
package com.melvarex.mozzo;

import android.view.View;

public interface MozzoCmptOverController
{

  public void destroy();
  
  public void layout( MozzoReaderController a_oController );
  
  public void measure( MozzoReaderController a_oController, int a_nWidth, int a_nHeight );
  
  public View getView();

  // Gesture events
  public boolean onScroll(float distanceX, float distanceY, float x1, float y1);
  public boolean onSwipe(int nSwipeDirection, float velocityX, float velocityY, float x1, float y1);
  public boolean onSingleTap(float x1, float y1);
  public boolean onDoubleTap(float x1, float y1);
  public boolean onScale(float nScaleFactor, float focusX, float focusY);
  
}
