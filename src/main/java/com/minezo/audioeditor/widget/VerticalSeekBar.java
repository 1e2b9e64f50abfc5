/*
 * Turns a horizontal SeekBar on its side. Layout sizes are swapped so the superclass lays out its
 * track along the view's height, and drawing is rotated so that track runs bottom to top.
 * trackTouch turns touches into progress in place of the superclass's horizontal handling. The
 * listener is also kept in a field, so trackTouch can mute it while setting progress and then
 * report the change itself.
 */
package com.minezo.audioeditor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * A SeekBar drawn bottom to top. A drag reports its progress to the listener with fromUser true.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    /**
     * Copy of the listener given to setOnSeekBarChangeListener. trackTouch needs it to detach and
     * reattach the listener, and onTouchEvent calls its start and stop methods.
     */
    private OnSeekBarChangeListener mListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Width and height are swapped, so the superclass sizes its track and thumb as if the view
        // were as wide as it is tall.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped, then the result is swapped back. A bar given 40 wide
        // and 300 tall measures as a 300 by 40 horizontal bar and ends up 40 by 300.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 and then shifting by the height maps drawing x 0 to the bottom edge and
        // x equal to the height to the top. The superclass's left-to-right track, left padding
        // first, is therefore drawn upward from the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed along the rotated length.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar consumes nothing, so the touch goes on to the views below.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over a vertical drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                setPressed(true);
                if (mListener != null) mListener.onStartTrackingTouch(this);
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The lift position is also applied, so movement between the last move event and
                // the lift still counts.
                trackTouch(event.getY());
                setPressed(false);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
            default:
                // Other actions, such as a second finger going down, are not consumed.
                return false;
        }
        return true;
    }

    private void trackTouch(float y) {
        // Along the rotated track the left padding lies at the bottom and the right padding at the
        // top. Example: height 200, both paddings 10, max 100, touch at y 100 gives length 180,
        // fromBottom 90, and progress round(100 * 90 / 180) = 50.
        int length = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - y;
        int progress = length > 0 ? Math.round(getMax() * fromBottom / length) : 0;
        // Clamped so a finger beyond either end pins the bar at 0 or at max.
        progress = Math.max(0, Math.min(getMax(), progress));
        // A move that leaves the value unchanged reports nothing, so a drag does not send the same
        // value twice in a row.
        if (progress == getProgress()) return;
        // Set without the listener, which then hears the change once, as the user's.
        super.setOnSeekBarChangeListener(null);
        // This goes through the override above, so the thumb is placed again along the rotated
        // length.
        setProgress(progress);
        super.setOnSeekBarChangeListener(mListener);
        if (mListener != null) mListener.onProgressChanged(this, getProgress(), true);
    }
}
