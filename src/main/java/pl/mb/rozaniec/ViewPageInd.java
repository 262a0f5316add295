/*
 * Draws a centred row of dots that marks the selected page among ile pages, and hides itself three
 * seconds after the latest select(). select() shows the view, redraws it and restarts the hide
 * timer, whose task posts the hide back to the UI thread. With a single page the view stays gone.
 */
package pl.mb.rozaniec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public class ViewPageInd extends View {
    int ile = 2;
    int sel = 0;
    int color = Color.BLACK;
    Timer timer = new Timer("INDTIMER");
    TimerTask task;
    Paint paint;
    public ViewPageInd(Context context) {
        super(context);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public ViewPageInd(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public ViewPageInd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        int w = getWidth();

        paint.setColor(color);

        // odstep, half the height, is both the selected dot's diameter and the gap between dots;
        // the other dots are half that size, centred in the same slot. Example: width 200, height
        // 40 and ile 3 give odstep 20 and a start x of (200-60-40)/2 = 50, with dots at 50, 90 and
        // 130.
        int odstep = h/2;
        int mniejszy = odstep / 2;
        int x = (w-ile * odstep-(ile-1)*odstep)/2;
        for (int i = 0; i < ile; i++){
            if (i == sel){
                canvas.drawOval(new RectF(x,odstep / 2, x+odstep,odstep / 2+odstep), paint);
            }else {
                canvas.drawOval(new RectF(x+mniejszy/2,odstep / 2+mniejszy/2, x+mniejszy/2+mniejszy,odstep / 2+mniejszy/2+mniejszy), paint);
            }
            x+=odstep*2;
        }
    }

    public void select(int pos){
        show();
        sel = pos;
        invalidate();
        if (ile>1) {
            czas();
        }
    }

    public void setIle(int value) {
        ile = value;
        invalidate();

        if (ile==1){
            setVisibility(View.GONE);
        }
    }


    private void czas() {
        // A newer select() restarts the 3 s.
        if (task != null) task.cancel();
        timer.schedule(task = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the visibility change is posted
                // to the UI thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.GONE);
                    }
                });

            }
        }, 3000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends the timer thread when the view leaves the window.
        timer.cancel();
    }

    public void show() {
        if (ile > 1) {
            setVisibility(View.VISIBLE);
        }
    }
}
