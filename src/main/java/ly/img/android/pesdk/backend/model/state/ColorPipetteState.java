package ly.img.android.pesdk.backend.model.state;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ly.img.android.pesdk.backend.layer.ColorPipetteLayer;
import ly.img.android.pesdk.backend.layer.base.Layer;
import ly.img.android.pesdk.utils.FrameTimer;

public class ColorPipetteState extends LayerListSettings.UILayerState implements FrameTimer.FrameListener<Enum> {

  /**
   * With 10, each sample moves the current color a tenth of the way to the target. The timer is
   * scheduled for 10 * 1000 / 60 = 166 ms in integer math.
   */
  private static int smoothingDivisor = 10;
  /**
   * This starts true, so the first consumeResetFlag() call returns true.
   */
  private AtomicBoolean resetPending = new AtomicBoolean(true);
  /**
   * -1 means no position. hasPosition() needs both values above 0, so the 0 that setPosition
   * clamps negatives to also counts as unset.
   */
  private float posX = -1;
  private float posY = -1;
  private int targetColor = 0;
  private int currentColor = 0;
  private int sampledColor = 0;

  /**
   * writeLock serialises writers. readLock guards the buffer swap and is held by a reader from
   * getBitmap() until releaseBitmap().
   */
  private Lock writeLock = new ReentrantLock();
  private Lock readLock = new ReentrantLock();

  private Bitmap latestBitmap = null;
  private Bitmap pendingBitmap = null;
  private FrameTimer<Enum> colorAnimator = new FrameTimer<Enum>(null).setListener(this);

  public ColorPipetteState() {
  }

  /**
   * Set the position of the touch event
   */
  public void setPosition(float x, float y) {
    this.posX = Math.max(x, 0);
    this.posY = Math.max(y, 0);
    dispatchEvent("ColorPipetteState.POSITION");
  }

  /**
   * Writes pixels to Bitmap
   */
  public void writePixels(int[] pixel, int w, int h) {
    // The pending buffer is reused while the size matches; otherwise a new w by h bitmap is
    // created.
    writeLock.lock();
    Bitmap bitmap = pendingBitmap;

    // Create working (pending) buffer if null or different from the requested size
    if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
      bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    // Write sampled color value
    this.sampledColor = pixel[(pixel.length - 1) / 2];
    // pixel must hold at least w * h values, one row of w per line.
    bitmap.setPixels(pixel, 0 /* offset */, w /* stride */, 0, 0, w, h);

    // Swap pending with latest bitmap
    readLock.lock();
    pendingBitmap = latestBitmap;
    latestBitmap = bitmap;
    readLock.unlock();

    // Unlock to allow the next write
    writeLock.unlock();
  }

  /**
   * Smooths the current color towards the sampled color value
   */
  public void applySample() {
    smoothToColor(sampledColor);
  }

  /**
   * Unlock the mutex after all work is done.
   */
  public void releaseBitmap() {
    // This must run once per getBitmap() call, on the same thread, or the ReentrantLock throws.
    readLock.unlock();
  }

  /**
   * Snaps the current color to the target color.
   */
  public void snapToTargetColor() {
    this.currentColor = this.targetColor;
    dispatchEvent("ColorPipetteState.SMOOTH_COLOR");
  }

  @Override
  protected Layer createLayer() {
    return new ColorPipetteLayer(getStateHandler());
  }

  @Override
  public void onStateChanged(Enum aData) {
    // When the timer fires, the smoothed color snaps to the target, but only while enabled.
    if (isEnabled()) {
      currentColor = targetColor;
      dispatchEvent("ColorPipetteState.SMOOTH_COLOR");
    }
  }

  @Override
  public Integer getPriority() {
    return 2;
  }

  @Override
  public boolean isAvailable() {
    return true;
  }

  @Override
  public String getIdentifier() {
    return null;
  }

  /**
   * Returns true once if a reset was pending and clears the flag.
   */
  public boolean consumeResetFlag() {
    return resetPending.compareAndSet(true, false);
  }

  /**
   * Return target color
   */
  public int getTargetColor() {
    return targetColor;
  }

  /**
   * Return the x-coordinate
   */
  public float getPositionX() {
    return posX;
  }

  /**
   * Return the y-coordinate
   */
  public float getPositionY() {
    return posY;
  }

  /**
   * Return smoothed color out of the current and the target
   */
  public int getCurrentColor() {
    return currentColor;
  }

  /**
   * Whether position is set
   */
  public boolean hasPosition() {
    return posX > 0 && posY > 0;
  }

  /**
   * Gets latest bitmap buffer with read-lock.
   * Lock needs to be unlocked after use, since it blocks the push of new bitmap buffers from the writer thread.
   */
  public Bitmap getBitmap() {
    // This returns with readLock held and may return null before the first write. Writers block
    // until releaseBitmap().
    readLock.lock();
    return latestBitmap;
  }

  protected void smoothToColor(int nextColor) {
    // The sample is forced fully opaque.
    nextColor |= 255 << 24;

    int currentAlpha = Color.alpha(currentColor);
    int nextAlpha = Color.alpha(nextColor);
    int currentRed = Color.red(currentColor);
    int nextRed = Color.red(nextColor);
    int currentGreen = Color.green(currentColor);
    int nextGreen = Color.green(nextColor);
    int currentBlue = Color.blue(currentColor);
    int nextBlue = Color.blue(nextColor);

    // Example: red 0 toward 200 gives round(0 * 0.9 + 200 * 0.1) = 20. Rounding can stall short of
    // the target, since red 196 toward 200 stays 196; the timer's snap finishes the move.
    float fac = 1f / smoothingDivisor;
    float invFac = 1f - fac;

    currentColor = Color.argb(
        Math.round(currentAlpha * invFac + nextAlpha * fac + 0.001f),
        Math.round(currentRed * invFac + nextRed * fac),
        Math.round(currentGreen * invFac + nextGreen * fac),
        Math.round(currentBlue * invFac + nextBlue * fac)
    );

    // COLOR fires only when the target changes. SMOOTH_COLOR fires whenever the smoothed color
    // still differs from the sample.
    if (targetColor != nextColor) {
       targetColor = nextColor;
      dispatchEvent("ColorPipetteState.COLOR");
    }

    if (nextColor != currentColor) {
      dispatchEvent("ColorPipetteState.SMOOTH_COLOR");
    }

    colorAnimator.schedule(smoothingDivisor * 1000 / 60);
  }

  public void enableReset() {
    resetPending.set(true);
  }


  @Override
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
  }

  /**
   * Only the super state is restored. Position, colors, bitmaps and locks start at their defaults.
   */
  protected ColorPipetteState(Parcel in) {
    super(in);
  }

  @Override
  public boolean isHistoryEnabled() {
    // This state has no history
    return false;
  }

  public static final Parcelable.Creator<ColorPipetteState> CREATOR = new Creator<ColorPipetteState>() {
    @Override
    public ColorPipetteState createFromParcel(Parcel source) {
      return new ColorPipetteState(source);
    }

    @Override
    public ColorPipetteState[] newArray(int size) {
      return new ColorPipetteState[size];
    }
  };
}
