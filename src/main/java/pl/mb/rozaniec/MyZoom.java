/*
 * Turns raw touches on a view into one-finger and two-finger pinch callbacks. The field tryb holds
 * the mode (0 none, 1 one finger, 2 pinch), and r holds the finger distance when the pinch began.
 * Moves report zoom in steps of 10 pixels of change in that distance, and only when the step
 * changes. Lifting a finger ends the pinch with the last step reported.
 */
package pl.mb.rozaniec;

import android.view.MotionEvent;
import android.view.View;

public class MyZoom implements View.OnTouchListener {

    int tryb = 0;
    float r = 0;
    float ts = 0;
    int last = 0;
    OnZoomListener zoomListener;

    public void setOnZoomListener(OnZoomListener listener) {
        zoomListener = listener;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int a = event.getAction() & MotionEvent.ACTION_MASK;
        switch (a) {
            case MotionEvent.ACTION_DOWN:
                tryb = 1;
                if (zoomListener != null)
                    zoomListener.onTouchOne(view);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                tryb = 2;
                // A new pinch starts from step 0, so the first reported step is relative to this
                // moment.
                last = 0;
                // The starting distance is measured from where the first finger is now.
                float x1=event.getX(1);
                float y1=event.getY(1);
                float x=event.getX(0)-x1;
                float y=event.getY(0)-y1;
                r = (float) Math.sqrt(x*x+y*y);
                if (zoomListener != null)
                    zoomListener.onStartZoom(view);
                break;
            case MotionEvent.ACTION_UP:
                if (tryb == 2) {
                    if (zoomListener != null)
                        zoomListener.onStopZoom(view, last);
                }
                tryb = 0;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (tryb == 2) {
                    if (zoomListener != null)
                        zoomListener.onStopZoom(view, last);
                }
                tryb = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (tryb == 2) {
                    x=event.getX(0);
                    y=event.getY(0);
                    x1=event.getX(1);
                    y1=event.getY(1);
                    float dx=x-x1;
                    float dy=y-y1;
                    float rr = (float) Math.sqrt(dx*dx+dy*dy);
                    // Example: a pinch that starts 200 px apart and grows to 235 px gives
                    // round(3.5) = 4; shrinking to 180 px gives -2.
                    int zm = Math.round((rr - r) / 10);
                    if (last != zm) {
                        last = zm;
                        if (zoomListener != null)
                            zoomListener.onZoom(view, zm);
                    }
                }
                break;
            default:
                break;
        }
        // Always consumes the event so the view keeps receiving the rest of the gesture.
        return true;
    }
}
