/*
 * Draws recent snapshots of an audio buffer as a line waveform, with older snapshots fading out.
 * Each setSamples call samples the buffer once per horizontal pixel into a flat array of line
 * segments, appends it to a history of at most six arrays, and schedules a redraw. onDraw then
 * paints the history oldest first with rising alpha. onSizeChanged records the size each snapshot
 * is laid out against and empties the history, because stored arrays were sized to the old width.
 */
package com.minezo.audioeditor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.LinkedList;

public class WaveformView extends View {

    private Rect drawRect;
    private Paint mStrokePaint;
    private Paint mFillPaint;
    private Paint mMarkerPaint;
    private TextPaint mTextPaint;
    private float centerY;
    /**
     * Pixels per unit of audio length; computed only in onSizeChanged, so it reflects mAudioLength
     * as it was at the last resize.
     */
    private float xStep;
    private int width;
    private int height;
    private int mMarkerPosition;
    private short[] mSamples;
    private int mSampleRate;
    private int mChannels;
    private int mAudioLength;
    /**
     * Alpha step per history level: HISTORY_SIZE is a compile-time constant, so this is 255 / 7 =
     * 36 with integer division.
     */
    private int colorDelta = 255 / (HISTORY_SIZE + 1);
    private int brightness;
    private static final int HISTORY_SIZE = 6;

    /**
     * Oldest snapshot first, newest last; each array holds x0, y0, x1, y1 groups in the layout
     * Canvas.drawLines expects.
     */
    private LinkedList<float[]> mHistoricalData;


    public WaveformView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {

        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.WaveformView, defStyleAttr, 0);

        float lineWidth = a.getFloat(R.styleable.WaveformView_waveformLineWidth, 2.0f); //Default is 2
        int strokeColor = ContextCompat.getColor(context, R.color.default_waveform);
        int fillColor = ContextCompat.getColor(context, R.color.default_waveformFill);
        int textColor = ContextCompat.getColor(context, R.color.default_timecode);

        a.recycle();

        // Set up a default TextPaint object
        mTextPaint = new TextPaint();
        mTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(textColor);

        // Set up a default RecordingPaint object
        mStrokePaint = new Paint();
        mStrokePaint.setColor(strokeColor);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(lineWidth);
        mStrokePaint.setAntiAlias(true);

        mFillPaint = new Paint();
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setColor(fillColor);

        mMarkerPaint = new Paint();
        mMarkerPaint.setStyle(Paint.Style.STROKE);
        // Width 0 gives a hairline stroke, one pixel wide whatever the canvas scale.
        mMarkerPaint.setStrokeWidth(0);
        mMarkerPaint.setAntiAlias(true);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        width = getMeasuredWidth();
        height = getMeasuredHeight();

        // Calculate the number of pixels to move for every sample
        xStep = this.width / (mAudioLength * 1.0f);

        // Center of the view
        centerY = height / 2f;

        drawRect = new Rect(0, 0, width, height);
        // Arrays already in the history were sized for the old width, so they are dropped and the
        // next snapshot allocates at the new width.
        if (mHistoricalData != null) {
            mHistoricalData.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mHistoricalData != null) {
            // Alpha restarts each frame; six snapshots are drawn at 36, 72, and so on up to 216,
            // so the newest, drawn last and on top, is the most opaque.
            brightness = colorDelta;
            for (float[] mDatum : mHistoricalData) {
                mStrokePaint.setAlpha(brightness);
                canvas.drawLines(mDatum, mStrokePaint);
                brightness += colorDelta;
            }
        }
    }

    public void setSamples(short[] samples) {
        this.mSamples = samples;
        calculateAudioLength();
        onSamplesChanged();
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
        calculateAudioLength();
    }

    public void setChannels(int channels) {
        mChannels = channels;
        calculateAudioLength();
    }

    /**
     * Returns early and keeps the previous length until samples, a non-zero rate and a non-zero
     * channel count are all set.
     */
    private void calculateAudioLength() {
        // Calculate the duration of the audio
        if (mSamples == null || mSampleRate == 0 || mChannels == 0)
            return;
        mAudioLength = AudioUtils.calculateAudioLength(mSamples.length, mSampleRate, 2);
    }

    private void onSamplesChanged() {

        if (mHistoricalData == null) {
            mHistoricalData = new LinkedList<>();
        }

        // Works on a copy and then swaps the reference, so the list onDraw may be iterating is
        // never structurally changed; only a reused array is rewritten in place.
        LinkedList<float[]> mTempHistoryData = new LinkedList<>(mHistoricalData);

        float[] linePoints;

        // Once the history is full, the oldest array is recycled as the buffer for the new
        // snapshot instead of allocating another.
        if (mTempHistoryData.size() == HISTORY_SIZE) {
            linePoints = mTempHistoryData.removeFirst();
        } else {
            // Before layout the width is 0, giving an empty array and a snapshot that draws
            // nothing.
            linePoints = new float[this.width * 4];
        }
        drawRecordingWaveform(mSamples, linePoints);
        mTempHistoryData.addLast(linePoints);
        mHistoricalData = mTempHistoryData;
        postInvalidate();
    }

    /**
     * Called by {@link #onSamplesChanged} Draws the waveform line given the samples from the audio file
     *
     * @param samples    short array of samples read from audio
     * @param linePoints float array of x and y coordinates for the line
     */
    void drawRecordingWaveform(short[] samples, float[] linePoints) {
        // Used to alternate between the start point and the end point of the line
        // We need 4 points, two for the start, two for the end
        float lastX = -1;
        float lastY = -1;
        int pointIndex = 0;

        // Map the sample to the y coordinate for each x position in the drawRect
        for (int x = 0; x < this.width; x++) {
            // Maps pixel x proportionally into the buffer: with width 400 and 8000 samples, x =
            // 100 reads sample 2000. samples must be non-null and non-empty, since x = 0 always
            // reads index 0.
            float index = ((x / (float) this.width) * samples.length);
            short sample = samples[(int) index];
            // Full positive scale reaches the top: with centerY 100, a sample of 16384 gives y of
            // about 50, 0 gives 100, and -32768 lands just below 200.
            float y = centerY - ((sample / (float) Short.MAX_VALUE) * centerY);

            // The first pixel only seeds lastX and lastY, so width pixels yield width - 1
            // segments, filling 4 * width - 4 floats.
            if (lastX != -1) {
                linePoints[pointIndex++] = lastX;
                linePoints[pointIndex++] = lastY;
                linePoints[pointIndex++] = x;
                linePoints[pointIndex++] = 1 * y;
            }

            lastX = x;
            lastY = y;
        }
    }

}
