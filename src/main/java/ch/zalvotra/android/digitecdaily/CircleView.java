/*
 * Draws an image with a solid colored mask over it, leaving a circular hole in the center. The
 * hole's resting radius is mAvailability times half the height. extract animates the hole out to
 * the full half height, and retract animates it back. Each onDraw advances the animation one step
 * through animateStep, which calls invalidate to request the next frame. mState and mCounter carry
 * the progress between frames. The paths are filled in onSizeChanged, so before the first layout
 * they are empty.
 */
package ch.zalvotra.android.digitecdaily;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircleView extends ImageView {

  private enum State {IDLE, EXTRACTING ,EXTRACTED ,RETRACTING}

  /**
   * Extraction draws frames at counter values 0 through 15, which is 16 frames, and ends at the
   * full radius.
   */
  static final int ANIMATION_CYCLES = 15;

  private int mColor = Color.parseColor("#e6ffe94f");

  private Path largePath;
  private Path smallPath;

  private int mCounter;

  private State mState = State.IDLE;

  /**
   * Fraction of half the height used as the resting hole radius. With a height of 100 px, 0.9
   * gives a 45 px radius, which animates up to 50 px.
   */
  private float mAvailability = 0.9f;

  public void setColor(int color) {
    mColor = color;
  }

  public CircleView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public CircleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public CircleView(Context context) {
    super(context);
    init();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // Fills the canvas white before the image is drawn, so transparent parts of the image show
    // white.
    canvas.drawARGB(255, 255, 255, 255);
    super.onDraw(canvas);

    // Only the two moving states advance. Once the state is IDLE or EXTRACTED, animateStep stops
    // being called and redraws stop.
    if (mState != State.IDLE && mState != State.EXTRACTED)
      animateStep();

    // Clips to the full rectangle minus the circle, so drawColor paints only outside the hole.
    canvas.clipPath(largePath);
    canvas.clipPath(smallPath, Region.Op.DIFFERENCE);
    canvas.drawColor(mColor);
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // The paths depend on the view size, so they are built anew here rather than in init.
    largePath.reset();
    smallPath.reset();
    largePath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
    smallPath.addCircle(getWidth() / 2, getHeight() / 2, mAvailability * getHeight() / 2f, Path.Direction.CW);
  }

  private void init() {
    largePath = new Path();
    smallPath = new Path();
  }

  private void startAnimation(State endState) {
    // With zero availability the state is left unchanged and no animation starts.
    if (mAvailability == 0)
      return;
    // Both end states start from the current mCounter. A retract right after an extract therefore
    // shrinks from wherever the growth reached.
    if (endState == State.EXTRACTED)
      mState = State.EXTRACTING;
    else if (endState == State.IDLE)
      mState = State.RETRACTING;

    invalidate();
  }

  private void animateStep() {
      if (mState == State.EXTRACTING) {
          smallPath.reset();
          // The radius moves linearly from the base to half the height as the counter rises. For
          // example, with a height of 100, availability 0.9 and counter 5, the radius is 45 + 5 ×
          // 5/15 ≈ 46.7.
          float radius = (mAvailability * getHeight() / 2f) + (((1f - mAvailability) * getHeight() / 2) * ((float) mCounter / ANIMATION_CYCLES));
          smallPath.addCircle(getWidth() / 2, getHeight() / 2, radius, Path.Direction.CW);

          mCounter++;
          if (mCounter > ANIMATION_CYCLES) {
              mState = State.EXTRACTED;
              mCounter = ANIMATION_CYCLES;
          }
      }
      else if (mState == State.RETRACTING) {
          smallPath.reset();
          // Same formula as extraction, read with a falling counter.
          float radius = mAvailability * getHeight() / 2f + ((1f - mAvailability) * getHeight() / 2 * (float) mCounter / ANIMATION_CYCLES);
          smallPath.addCircle(getWidth() / 2, getHeight() / 2, radius, Path.Direction.CW);
          // Retracting steps by 2, so it takes about half as many frames as extracting; from 1 it
          // steps to 0, so the last frame has the base radius.
          mCounter-= mCounter > 1 ? 2 : 1;
          // Starting from 15, the frames are drawn at 15, 13, 11, 9, 7, 5, 3, 1 and 0. The counter
          // then reaches -1, which ends the animation here.
          if (mCounter < 0) {
              mState = State.IDLE;
              mCounter = 0;
          }
      }


    invalidate();
  }

  public void extract() {
    startAnimation(State.EXTRACTED);
  }

  public void retract() {
    startAnimation(State.IDLE);
  }

  public void setAvailability(float availability) {
      // Resets the animation so the new base radius takes effect at once. With mCounter at 0, the
      // second term of the radius is zero.
      mCounter = 0;
      mState = State.IDLE;

    mAvailability = availability;
    smallPath.reset();
    float radius = (mAvailability * getHeight() / 2f) + (((1f - mAvailability) * getHeight() / 2) * ((float) mCounter / ANIMATION_CYCLES));
    // Before layout getHeight() is 0, so this circle has radius 0 until onSizeChanged rebuilds it.
    smallPath.addCircle(getWidth() / 2, getHeight() / 2, radius, Path.Direction.CW);
    // postInvalidate, unlike invalidate, may be called from a thread other than the UI thread.
    postInvalidate();
  }

  public void reset() {

  }
}
