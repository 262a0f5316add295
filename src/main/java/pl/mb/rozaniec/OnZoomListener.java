package pl.mb.rozaniec;

import android.view.View;

/**
 * Callbacks from MyZoom for one-finger touches and pinch zoom steps.
 */
interface OnZoomListener {
    void onTouchOne(View view);
    void onStartZoom(View view);
    void onZoom(View view, int val);
    void onStopZoom(View view, int val);
}
