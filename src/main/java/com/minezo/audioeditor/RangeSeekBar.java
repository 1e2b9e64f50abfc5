/*
 * Draws the waveform of a 16-bit PCM WAV as vertical min-max lines, with mm:ss time ticks beneath
 * it and a start and an end thumb over a shaded selection, and lets the user drag the thumbs.
 * setAudio stores a stream, and start reads it on a worker thread into max/min pairs. Those pairs
 * are posted back to the UI thread and cut to one pair per pixel column at draw time. The setters
 * give the millisecond range. Touches map x to a value through toValue, move the nearer thumb and
 * report through SeekBarChangeListener.
 */
package com.minezo.audioeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.minezo.audioeditor.backgroundTask.TaskEncodeWAV;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * The editor's range view: the waveform of a 16-bit PCM WAV under a start and an end thumb.
 * Thumb values and the maximum are milliseconds of the audio.
 */
public class RangeSeekBar extends View {

    /**
     * onStartedSeeking comes on touch down, onValueChanged only when a thumb value really changes,
     * and onStoppedSeeking on up or cancel.
     */
    public interface SeekBarChangeListener {
        void onValueChanged(int minValue, int maxValue);

        void onStartedSeeking();

        void onStoppedSeeking();
    }

    // At most this many samples (a max and a min per group of frames) are kept of the waveform.
    private static final int MAX_POINTS = 1 << 16;
    /**
     * Candidate gaps between time labels, in seconds. onDraw takes the first gap whose labels sit
     * at least 1.5 label widths apart.
     */
    private static final int[] TICK_SECONDS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 1800, 3600};

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectionPaint = new Paint();
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Width of a thumb handle in pixels (8dp); handles are drawn twice as tall.
     */
    private final float mThumbSize;
    private SeekBarChangeListener mListener;
    private InputStream mAudio;
    /**
     * Interleaved max and min values from readWaveform; null before reading or after a failed
     * read.
     */
    private short[] mSamples;
    /**
     * Per-column extremes cached from mSamples. They are reset to null when the samples or the
     * size change, so onDraw rebuilds them.
     */
    private short[][] mExtremes;
    /**
     * Largest absolute sample, kept at least 1 so the vertical scale never divides by zero.
     */
    private int mPeak = 1;
    private int mMax;
    private int mMinValue;
    private int mMaxValue;
    /**
     * When set, only the start thumb is drawn and dragged, and the end thumb no longer bounds it.
     */
    private boolean mStartMarkerOnly;
    /**
     * Which thumb the current gesture moves, chosen on ACTION_DOWN.
     */
    private boolean mDraggingMin;

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        mThumbSize = 8 * density;
        mWavePaint.setColor(ContextCompat.getColor(context, R.color.rangebar_waveform));
        mWavePaint.setStrokeWidth(density);
        mSelectionPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_selection));
        mThumbPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_thumb));
        mThumbPaint.setStrokeWidth(2 * density);
        mTextPaint.setColor(ContextCompat.getColor(context, R.color.rangebar_timecode));
        // Uses the theme's small text size, falling back to 12sp when the lookup gives 0 or less.
        float textSize = TextUtils.getFontSize(context, android.R.attr.textAppearanceSmall);
        mTextPaint.setTextSize(textSize > 0 ? textSize
                : TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Keeps the audio to read; start() reads its waveform and closes it.
     */
    public void setAudio(InputStream audio) {
        mAudio = audio;
    }

    /**
     * Reads the waveform of the audio given to setAudio on a worker thread and draws it when done.
     */
    public void start() {
        // The stream is captured so the posted result can tell whether setAudio replaced it in the
        // meantime.
        final InputStream audio = mAudio;
        if (audio == null) return;
        new Thread(() -> {
            final short[] samples = readWaveform(audio);
            int peak = 1;
            if (samples != null) {
                // Math.abs works on the int-promoted sample, so Short.MIN_VALUE gives 32768
                // without overflow.
                for (short sample : samples) peak = Math.max(peak, Math.abs(sample));
            }
            final int samplesPeak = peak;
            post(() -> {
                // Runs on the UI thread and drops the result if another stream was set while this
                // one was being read.
                if (audio != mAudio) return;
                mSamples = samples;
                mPeak = samplesPeak;
                // Forces onDraw to rebuild the per-column extremes from the new samples.
                mExtremes = null;
                invalidate();
            });
        }, "RangeSeekBar").start();
    }

    public void setMax(int max) {
        mMax = Math.max(0, max);
        invalidate();
    }

    public void setMinThumbValue(int value) {
        mMinValue = Math.max(0, value);
        invalidate();
    }

    public void setMaxThumbValue(int value) {
        mMaxValue = Math.max(0, value);
        invalidate();
    }

    public void showStartMarkerOnly(boolean startMarkerOnly) {
        mStartMarkerOnly = startMarkerOnly;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The column count depends on the width, so the cached extremes are rebuilt on the next
        // draw.
        mExtremes = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float top = getPaddingTop();
        float textBottom = getHeight() - getPaddingBottom();
        // Reserves one and a half text heights under the waveform for the tick marks and time
        // labels.
        float bottom = textBottom - mTextPaint.getTextSize() * 1.5f;
        if (right <= left || bottom <= top) return;
        float middle = (top + bottom) / 2;

        canvas.drawLine(left, middle, right, middle, mWavePaint);
        if (mSamples != null && mSamples.length > 0) {
            // One line per pixel column, but never more lines than samples. For example, 1000 px
            // and 600 samples give 600 lines about 1.67 px apart.
            int blocks = Math.min((int) (right - left), mSamples.length);
            if (mExtremes == null || mExtremes.length != blocks) {
                mExtremes = SamplingUtils.getExtremes(mSamples, blocks);
            }
            // Maps the peak to half the waveform height, so the loudest sample reaches the top or
            // bottom. Positive values go up because canvas y grows downward.
            float scale = (bottom - top) / 2 / mPeak;
            float step = (right - left) / blocks;
            for (int i = 0; i < blocks; i++) {
                float x = left + i * step;
                canvas.drawLine(x, middle - mExtremes[i][0] * scale, x, middle - mExtremes[i][1] * scale, mWavePaint);
            }
        }

        if (mMax > 0) {
            float labelWidth = mTextPaint.measureText("00:00") * 1.5f;
            // Falls back to the largest gap, one hour, when every gap would crowd the labels.
            int stepMs = TICK_SECONDS[TICK_SECONDS.length - 1] * 1000;
            for (int seconds : TICK_SECONDS) {
                // Pixel gap for this step is width * seconds * 1000 / mMax. For example, with 600
                // px, a 60000 ms maximum and a 60 px label width, 1 s gives 10 px, 2 s gives 20
                // and 5 s gives 50, so 10 s at 100 px is chosen.
                if ((right - left) * seconds * 1000 / mMax >= labelWidth) {
                    stepMs = seconds * 1000;
                    break;
                }
            }
            // ms is a long, so adding the step near a large mMax can't overflow.
            for (long ms = 0; ms <= mMax; ms += stepMs) {
                float x = toX(ms);
                // Stops before a label would run past the right edge; labelWidth / 1.5 is the
                // plain text width.
                if (x + labelWidth / 1.5f > right) break;
                canvas.drawLine(x, bottom, x, bottom + mTextPaint.getTextSize() / 3, mTextPaint);
                // Minutes are not wrapped at 60, so 3725000 ms reads 62:05.
                canvas.drawText(String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60),
                        x, textBottom - mTextPaint.descent(), mTextPaint);
            }
        }

        // The start thumb's handle is at the top right of its line, the end thumb's at the bottom
        // left of its line, so both stay inside the view and apart when the thumbs meet.
        float minX = toX(mMinValue);
        // In start-only mode the selection, the end line and its handle are skipped. The start
        // thumb is drawn last, so it stays on top.
        if (!mStartMarkerOnly) {
            float maxX = toX(mMaxValue);
            canvas.drawRect(minX, top, maxX, bottom, mSelectionPaint);
            canvas.drawLine(maxX, top, maxX, bottom, mThumbPaint);
            canvas.drawRect(maxX - mThumbSize, bottom - 2 * mThumbSize, maxX, bottom, mThumbPaint);
        }
        canvas.drawLine(minX, top, minX, bottom, mThumbPaint);
        canvas.drawRect(minX, top, minX + mThumbSize, top + 2 * mThumbSize, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view or an empty range takes no touches; returning false lets the event go
        // elsewhere.
        if (!isEnabled() || mMax <= 0) return false;
        int value = toValue(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb nearer the touch moves; from between two thumbs that meet, the side
                // of the touch decides.
                int toMin = Math.abs(value - mMinValue);
                int toMax = Math.abs(value - mMaxValue);
                // Equal distances happen when the thumbs meet. With both at 5000, a touch at 4000
                // moves the start thumb and a touch at 6000 moves the end thumb.
                mDraggingMin = mStartMarkerOnly || toMin < toMax || (toMin == toMax && value <= mMinValue);
                // Keeps scrolling parents from taking over the drag.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartedSeeking();
                // The chosen thumb jumps to the touch at once, not only on the first move.
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(value);
                return true;
            case MotionEvent.ACTION_UP:
                moveThumb(value);
                if (mListener != null) mListener.onStoppedSeeking();
                return true;
            // A cancelled gesture keeps the position set by the last move event.
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStoppedSeeking();
                return true;
            default:
                return false;
        }
    }

    private void moveThumb(int value) {
        int min = mMinValue;
        int max = mMaxValue;
        if (mDraggingMin) {
            // A dragged thumb never crosses the other one, except the start thumb in start-only
            // mode.
            mMinValue = mStartMarkerOnly ? value : Math.min(value, mMaxValue);
        } else {
            mMaxValue = Math.max(value, mMinValue);
        }
        // Redraw and the listener call happen only on a real change, so repeated events at one
        // value stay quiet.
        if (min == mMinValue && max == mMaxValue) return;
        invalidate();
        if (mListener != null) mListener.onValueChanged(mMinValue, mMaxValue);
    }

    private float toX(long value) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingRight() - left;
        if (mMax <= 0) return left;
        // Values past mMax pin to the right edge. For example, left 0, width 500 and mMax 10000
        // put 2500 at x 125.
        return left + width * Math.min(value, mMax) / mMax;
    }

    private int toValue(float x) {
        float left = getPaddingLeft();
        float width = getWidth() - getPaddingRight() - left;
        if (width <= 0) return 0;
        // Inverse of toX, rounded and clamped to 0..mMax, so touches outside the track land on the
        // ends.
        return Math.max(0, Math.min(mMax, Math.round((x - left) * mMax / width)));
    }

    /**
     * Reads a 16-bit PCM WAV into pairs of the largest and smallest mono sample of each group of
     * frames, at most MAX_POINTS values; null when the audio can't be read.
     */
    private static short[] readWaveform(InputStream audio) {
        // Closing this wrapper also closes the stream handed to setAudio.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(audio))) {
            TaskEncodeWAV.WavInfo info = TaskEncodeWAV.readHeader(in);
            int channels = info.channels;
            int frameSize = 2 * channels;
            long frames = info.dataSize / frameSize;
            // Frames per group, chosen so that two values per group fit in MAX_POINTS. For
            // example, 1000000 frames give ceil(2000000 / 65536) = 31 frames per group, which
            // makes 32259 groups and 64518 values.
            int group = (int) Math.max(1, (frames * 2 + MAX_POINTS - 1) / MAX_POINTS);
            int groups = (int) ((frames + group - 1) / group);
            short[] samples = new short[2 * groups];
            byte[] buffer = new byte[group * frameSize];
            for (int g = 0; g < groups; g++) {
                // The last group may be short; count keeps the read inside the data chunk.
                int count = (int) Math.min(group, frames - (long) g * group);
                // readFully throws EOFException if the file ends early; it is an IOException, so
                // the method then returns null.
                in.readFully(buffer, 0, count * frameSize);
                int max = Short.MIN_VALUE;
                int min = Short.MAX_VALUE;
                for (int f = 0; f < count; f++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) {
                        int offset = (f * channels + c) * 2;
                        // Little-endian sample: the low byte is masked to unsigned and the high
                        // byte keeps its sign.
                        sum += (short) ((buffer[offset] & 0xff) | (buffer[offset + 1] << 8));
                    }
                    // Channels are averaged into one mono value. The int sum can't overflow
                    // because the channel count comes from a 16-bit field.
                    max = Math.max(max, sum / channels);
                    min = Math.min(min, sum / channels);
                }
                // Each group stores its max first, then its min.
                samples[2 * g] = (short) max;
                samples[2 * g + 1] = (short) min;
            }
            return samples;
        } catch (IOException e) {
            return null;
        }
    }
}
