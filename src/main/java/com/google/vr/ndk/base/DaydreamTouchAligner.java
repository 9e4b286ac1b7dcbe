package com.google.vr.ndk.base;

import android.content.Context;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.cardboard.DisplayUtils;
import com.google.vr.cardboard.VrParamsProvider;
import com.google.vr.cardboard.VrParamsProviderFactory;
import com.google.vr.sdk.proto.nano.CardboardDevice;
import com.google.vr.sdk.proto.nano.Phone;

/**
 * Matches touch pointers against the viewer's screen alignment markers and passes the
 * resulting lens offset to the GvrApi.
 */
class DaydreamTouchAligner implements View.OnTouchListener {

  private final VrParamsProvider vrParamsProvider;

  // Estimation of the touch offset, in pixels.
  private float[] touchOffset = new float[2];

  // Whether touchOffset holds a valid estimate.
  private boolean hasTouchOffset;

  private DisplayMetrics displayMetrics;
  private float metersPerPixelX;
  private float metersPerPixelY;

  // Distance to the visible area of the screen from the edge of the phone.
  // Loaded from the VrParamsProvider.
  private float borderSizeMeters;

  // Array of screen positions of the alignment markers, in pixels.
  private float[][] alignmentMarkers;
  // Maximum pointer count that we've had to process, to avoid gc thrashing.
  private int maxPointerCount;
  // Mapping from pointer index to alignmentMarker index, used to detect swapped fingers.
  private int[] pointerToMarker;
  // Inverse mapping from alignmentMarker index to pointer index, used to detect swapped fingers.
  private int[] markerToPointer;
  // Squared distance, in meters, from each marker to its closest pointer.
  private double[] markerDistances;

  private boolean enabled = true;
  private final boolean alignmentRequired;
  private float[] lastLensOffset = new float[2];
  private float[] lensOffset = new float[2];

  private final GvrApi gvrApi;

  public DaydreamTouchAligner(Context context, GvrApi gvrApi) {
    alignmentRequired = gvrApi.getSdkConfigurationParams().daydreamImageAlignment.intValue() != 1;

    vrParamsProvider = VrParamsProviderFactory.create(context);

    PhoneParamsLoader phoneParamsLoader = new PhoneParamsLoader();
    phoneParamsLoader.display = DisplayUtils.getDefaultDisplay(context);
    // display must be assigned before execute(), because onPostExecute reads it later on the main
    // thread.
    phoneParamsLoader.execute();

    this.gvrApi = gvrApi;
  }

  @Override
  public boolean onTouch(View unusedView, MotionEvent motionEvent) {
    if (processTouch(motionEvent)) {
      computeLensOffset(lensOffset);
      // GvrApi is only called when the offset changes. Since lastLensOffset starts at (0, 0), an
      // initial zero offset is never sent.
      if (lensOffset[0] != lastLensOffset[0] || lensOffset[1] != lastLensOffset[1]) {
        lastLensOffset[0] = lensOffset[0];
        lastLensOffset[1] = lensOffset[1];
        gvrApi.setLensOffset(lensOffset[0], lensOffset[1]);
      }
      return true;
    }

    return false;
  }

  /**
   * Enables or disables touch alignment. Disabling also resets the current touch offset.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    if (!enabled) {
      this.reset();
    }
  }

  /**
   * Process a single touch event.
   *
   * @param motionEvent Event to process.
   * @return Returns whether the device is able to compute the lens offset.
   */
  public boolean processTouch(MotionEvent motionEvent) {
    if (!isTrackingReady()) {
      // Consider the offset stale
      hasTouchOffset = false;
      return false;
    }
    if (!isAlignmentRequired()) {
      // Here touchOffset is left untouched, so the caller's computeLensOffset uses whatever it
      // last held, which is zeros after reset().
      return true;
    }

    float averageDx = 0;
    float averageDy = 0;
    int pointerCount = 0;

    // First, look at each pointer, and determine which pointer is closest to each marker.
    int motionPointerCount = motionEvent.getPointerCount();
    // The array only grows, so it always has at least as many slots as this event has pointers.
    // reset() zeroes maxPointerCount, which forces a fresh allocation on the next event.
    if (motionPointerCount > maxPointerCount) {
      pointerToMarker = new int[motionPointerCount];
      maxPointerCount = motionPointerCount;
    }

    // Pre-fill the distances and mapping.
    for (int i = 0; i < alignmentMarkers.length; i++) {
      markerToPointer[i] = -1;
      markerDistances[i] = 0.000225; // (1.5cm)^2: ignore anything > 1.5cm away.
    }

    // Pick the best marker match for each pointer.
    // Also pick the best pointer match for each marker.
    for (int iPointer = 0; iPointer < motionPointerCount; iPointer++) {
      double bestPointerDistance = 0.000225; // (1.5cm)^2: ignore anything > 1.5cm away.
      pointerToMarker[iPointer] = -1;

      for (int iMarker = 0; iMarker < alignmentMarkers.length; iMarker++) {
        float dxPixels = alignmentMarkers[iMarker][0] - motionEvent.getX(iPointer);
        float dyPixels = alignmentMarkers[iMarker][1] - motionEvent.getY(iPointer);
        // We use physical distance (in meters), so that we reject pointers that are too far
        // in physical space.
        float dxMeters = dxPixels * metersPerPixelX;
        float dyMeters = dyPixels * metersPerPixelY;

        // This is the squared distance in square meters, compared against squared thresholds, so
        // no square root is needed.
        double distance = dxMeters * dxMeters + dyMeters * dyMeters;
        if (distance < bestPointerDistance) {
          pointerToMarker[iPointer] = iMarker;
          bestPointerDistance = distance;
        }
        if (distance < markerDistances[iMarker]) {
          // It's the closest so far. Remember it!
          markerDistances[iMarker] = distance;
          markerToPointer[iMarker] = iPointer;
        }
      }
    }
    // Now, if a marker is closest to the pointer that ISN'T closest to that marker, then it's
    // the wrong pointer.
    for (int iMarker = 0; iMarker < markerToPointer.length; iMarker++) {
      int iPointer = markerToPointer[iMarker];
      if (iPointer == -1) {
        // No pointer close to this marker, so ignore it.
      } else if (pointerToMarker[iPointer] != iMarker) {
        // Mismatch. Ignore this pointer.
        markerToPointer[iMarker] = -1;
      } else {
        // A pair counts only when each side is the other's nearest match within 1.5 cm. This keeps
        // one finger from being credited to two markers.
        pointerCount++;
        // The offset is pointer minus marker, the opposite sign of dxPixels above. For example, a
        // touch at x=1285 on a marker at x=1280 adds +5.
        averageDx += motionEvent.getX(markerToPointer[iMarker]) - alignmentMarkers[iMarker][0];
        averageDy += motionEvent.getY(markerToPointer[iMarker]) - alignmentMarkers[iMarker][1];
      }
    }

    if (pointerCount > 0) {
      // We have a valid screen-space translation.
      hasTouchOffset = true;
      // Two matched pairs with dx 3 and 5 give an offset of 4 px.
      touchOffset[0] = averageDx / pointerCount;
      touchOffset[1] = averageDy / pointerCount;
    } else {
      // No valid data, so clear the corresponding state.
      hasTouchOffset = false;
      touchOffset[0] = 0;
      touchOffset[1] = 0;
    }
    return true;
  }

  public void computeLensOffset(float[] translationGl) {
    if (translationGl.length < 2) {
      throw new IllegalArgumentException("Translation array too small");
    }

    // Normalize the pixel offset by the screen size.
    translationGl[0] = touchOffset[0] / displayMetrics.widthPixels;
    // This needs displayMetrics, which is only set once PhoneParamsLoader has finished.
    translationGl[1] = touchOffset[1] / displayMetrics.heightPixels;

    // Now we want to convert from touch coordinates to viewer coordinates.
    float kScreenTouchToViewX = 4;
    // The sign flip turns touch y, which grows downward, into GL y, which grows upward. For
    // example, with a width of 2560, an x offset of 27 px gives 27/2560*4 ≈ 0.042.
    float kScreenTouchToViewY = -2;
    translationGl[0] *=  kScreenTouchToViewX;
    translationGl[1] *=  kScreenTouchToViewY;
  }

  /**
   * @return True if the lens offset can be applied, false otherwise.
   */
  boolean isTrackingReady() {
    // Markers only appear after both loaders finish, phone params first, because applyPhoneParams
    // starts the device load.
    return enabled && alignmentMarkers != null && alignmentMarkers.length > 0;
  }

  boolean isAlignmentRequired() {
    return alignmentRequired;
  }

  public void loadDeviceParams() {
    DeviceParamsLoader deviceParamsLoader = new DeviceParamsLoader();
    deviceParamsLoader.execute();
  }

  public void close() {
    vrParamsProvider.close();
  }

  // Loads the viewer device params (alignment markers).
  private class DeviceParamsLoader
      extends AsyncTask<Void, Void, CardboardDevice.DeviceParams>  {

    @Override
    protected CardboardDevice.DeviceParams doInBackground(Void... params) {
      return readDeviceParams(params);
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
      onProgress(progress);
    }

    @Override
    protected void onPostExecute(CardboardDevice.DeviceParams deviceParams) {
      applyDeviceParams(deviceParams);
    }

    protected CardboardDevice.DeviceParams readDeviceParams(Void... unused) {
      return vrParamsProvider.readDeviceParams();
    }

    protected void onProgress(Void... unused) {
      // Do nothing
    }

    protected void applyDeviceParams(CardboardDevice.DeviceParams deviceParams) {
      if (deviceParams == null || deviceParams.daydreamInternal == null
          || deviceParams.daydreamInternal.alignmentMarkers == null) {
        // Device has no alignment markers
        alignmentMarkers = null;
        return;
      }
      CardboardDevice.ScreenAlignmentMarker[] alignmentMarkers =
          deviceParams.daydreamInternal.alignmentMarkers;
      DaydreamTouchAligner.this.alignmentMarkers = new float[alignmentMarkers.length][];
      // These arrays are sized with the markers, because processTouch indexes all three by the
      // same marker index.
      markerDistances = new double[alignmentMarkers.length];
      markerToPointer = new int[alignmentMarkers.length];
      for (int i = 0; i < alignmentMarkers.length; i++) {
        CardboardDevice.ScreenAlignmentMarker alignmentMarker = alignmentMarkers[i];
        DaydreamTouchAligner.this.alignmentMarkers[i] = new float[2];
        // The horizontal marker position is in meters from the screen center. Note that
        // widthPixels / 2 is integer division, so 1439 gives 719.
        DaydreamTouchAligner.this.alignmentMarkers[i][0] =
            DaydreamTouchAligner.this.displayMetrics.widthPixels / 2
            + alignmentMarker.getHorizontal() / DaydreamTouchAligner.this.metersPerPixelX;
        // The vertical position is measured up from the bottom edge, then flipped into pixel rows.
        // For example, (0.010 + 0.035 - 0.003) m at 400 dpi (0.0000635 m/px) is about 661 px, so
        // on a height of 1440 the row is about 779.
        DaydreamTouchAligner.this.alignmentMarkers[i][1] =
            DaydreamTouchAligner.this.displayMetrics.heightPixels
                - (alignmentMarker.getVertical()
                    + deviceParams.getTrayToLensDistance()
                    - borderSizeMeters)
                / DaydreamTouchAligner.this.metersPerPixelY;
      }
    }
  }

  // Loads the Phone specific params (display scaling).
  private class PhoneParamsLoader extends AsyncTask<Void, Void, Phone.PhoneParams>  {
    public Display display;

    @Override
    protected Phone.PhoneParams doInBackground(Void... params) {
      return readPhoneParams(params);
    }

    @Override
    protected void onProgressUpdate(Void... progress) {
      onProgress(progress);
    }

    @Override
    protected void onPostExecute(Phone.PhoneParams phoneParams) {
      applyDisplayMetrics(phoneParams);
    }

    protected Phone.PhoneParams readPhoneParams(Void... unused) {
      return vrParamsProvider.readPhoneParams();
    }

    protected void onProgress(Void... unused) {
      // Do nothing
    }

    protected void applyDisplayMetrics(Phone.PhoneParams phoneParams) {
      DisplayMetrics displayMetrics =
          DisplayUtils.getDisplayMetricsLandscapeWithOverride(display, phoneParams);
      applyPhoneParams(displayMetrics, phoneParams);
    }
  }

  private void applyPhoneParams(DisplayMetrics displayMetrics, Phone.PhoneParams phoneParams) {
    this.displayMetrics = displayMetrics;
    this.borderSizeMeters = DisplayUtils.getBorderSizeMeters(phoneParams);
    this.metersPerPixelX =
        DisplayUtils.getMetersPerPixelFromDotsPerInch(this.displayMetrics.xdpi);
    this.metersPerPixelY =
        DisplayUtils.getMetersPerPixelFromDotsPerInch(this.displayMetrics.ydpi);
    // Marker pixel positions depend on metersPerPixel and borderSizeMeters, so the state is reset
    // and the markers are rebuilt after these change.
    this.reset();

    // Reload device parameters when phone parameters change, since they contain dependent values
    this.loadDeviceParams();
  }

  private void reset() {
    // This will become true when we get valid touch data.
    hasTouchOffset = false;
    // This is used to accumulate samples, so it MUST be reset before accumulation begins.
    touchOffset[0] = 0.0f;
    touchOffset[1] = 0.0f;
    // Avoid gc thrashing, don't clear garbage. Just be smart.
    maxPointerCount = 0;
  }
}
