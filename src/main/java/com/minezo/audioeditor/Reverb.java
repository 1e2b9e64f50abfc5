/*
 * Binds a reverb panel's five sliders, their number labels and nine preset buttons to five static
 * float settings: room size, wet, dry, damping and width. A preset click first clears every
 * preset's highlight, then highlights the clicked button and hands its five values to
 * updateReverbConfig, which stores them and moves the labels and sliders to match. A slider drag
 * instead writes one setting as (progress + 1) / 10 and shows progress + 1 in its label. The
 * constructor must run before either path, since it finds the views and attaches both listeners.
 */
package com.minezo.audioeditor;

import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public class Reverb {
    public static String TAG = "Equalizer";

    private TextView tvReverbRoomSize, tvReverbWet, tvReverbDry, tvReverbDamping, tvReverbWidth;
    private SeekBar sbReverbRoomSize, sbReverbWet, sbReverbDry, sbReverbDamping, sbReverbWidth;

    public Button btnReverbVocal_I, btnReverbVocal_II, btnReverbBathroom,
            btnReverbSRB, btnReverbSRD,
            btnReverbMR, btnReverbLR, btnReverbCH, btnReverbCathedral;

    View manualView, presetView;

    /**
     * Static, so these hold the last preset or drag result for the class as a whole rather than
     * per instance; drags give steps of 0.1, while presets can store any value passed in.
     */
    public static float mReverbRoomSize, mReverbWet, mReverbDry, mReverbDamping, mReverbWidth;

    private ConstraintLayout mReverbManual;

    /**
     * Buttons and the manual layout are looked up in presetRoot, and sliders and labels in
     * sliderRoot. Every id must exist in its layout, or the listener setup below throws a
     * NullPointerException.
     */
    public Reverb(View presetRoot, View sliderRoot) {
        presetView = presetRoot;
        manualView = presetRoot;

        mReverbManual = presetRoot.findViewById(R.id.reverbManualLayout);

        sbReverbRoomSize = sliderRoot.findViewById(R.id.sbReverbRoomSize);
        sbReverbWet = sliderRoot.findViewById(R.id.sbReverbWet);
        sbReverbDry = sliderRoot.findViewById(R.id.sbReverbDry);
        sbReverbDamping = sliderRoot.findViewById(R.id.sbReverbDamp);
        sbReverbWidth = sliderRoot.findViewById(R.id.sbReverbStereo);

        tvReverbRoomSize = sliderRoot.findViewById(R.id.tvReverbRoomSize);
        tvReverbWet = sliderRoot.findViewById(R.id.tvReverbWet);
        tvReverbDry = sliderRoot.findViewById(R.id.tvReverbDry);
        tvReverbDamping = sliderRoot.findViewById(R.id.tvReverbDamp);
        tvReverbWidth = sliderRoot.findViewById(R.id.tvReverbStereo);

        btnReverbVocal_I = presetRoot.findViewById(R.id.reverbV1);
        btnReverbVocal_II = presetRoot.findViewById(R.id.reverbV2);

        btnReverbBathroom = presetRoot.findViewById(R.id.reverbB);
        btnReverbSRB = presetRoot.findViewById(R.id.reverbSRB);
        btnReverbSRD = presetRoot.findViewById(R.id.reverbSRD);
        btnReverbMR = presetRoot.findViewById(R.id.reverbMR);
        btnReverbLR = presetRoot.findViewById(R.id.reverbLR);
        btnReverbCH = presetRoot.findViewById(R.id.reverbCH);
        btnReverbCathedral = presetRoot.findViewById(R.id.reverbC);

        // Listeners are attached only after every view is found, since the shared handlers touch
        // the label and button fields.
        sbReverbRoomSize.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbWet.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbDry.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbDamping.setOnSeekBarChangeListener(reverbSeekBar);
        sbReverbWidth.setOnSeekBarChangeListener(reverbSeekBar);

        btnReverbVocal_I.setOnClickListener(reverbPresetClickListener);
        btnReverbVocal_II.setOnClickListener(reverbPresetClickListener);
        btnReverbSRB.setOnClickListener(reverbPresetClickListener);
        btnReverbBathroom.setOnClickListener(reverbPresetClickListener);
        btnReverbSRD.setOnClickListener(reverbPresetClickListener);
        btnReverbMR.setOnClickListener(reverbPresetClickListener);
        btnReverbLR.setOnClickListener(reverbPresetClickListener);
        btnReverbCH.setOnClickListener(reverbPresetClickListener);
        btnReverbCathedral.setOnClickListener(reverbPresetClickListener);
    }

    /**
     * Shared by all nine preset buttons and told apart by view id; a click on a view whose id has
     * no case still clears every preset through setPresetSelection, but nothing is selected or
     * loaded.
     */
    private View.OnClickListener reverbPresetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Runs before the switch so the earlier choice loses its highlight and 17dip text; the
            // clicked button then regains both, leaving one preset marked at a time.
            setPresetSelection();

            switch (v.getId()) {
                case R.id.reverbV1:
                    v.setSelected(true);
                    // 17dip text, together with the selected state, marks the active preset;
                    // setPresetSelection puts back 14dip.
                    btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    // Values go in the order room size, wet, dry, damping, width, which is the
                    // parameter order of updateReverbConfig.
                    updateReverbConfig(0.2f, 0.1f, 0.8f, 1f, 0.9f);
                    break;
                case R.id.reverbV2:
                    btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.5f, 0.1f, 0.5f, 0.1f, 0.7f);
                    break;
                case R.id.reverbSRB:
                    btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1f);
                    break;
                case R.id.reverbSRD:
                    btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // The SRB and SRD presets pass identical values, so they differ only in which
                    // button is shown selected.
                    updateReverbConfig(0.3f, 0.1f, 0.1f, 0.5f, 1f);
                    break;
                case R.id.reverbB:
                    btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.4f, 0.5f, 0.5f, 0.9f, 0.7f);
                    break;
                case R.id.reverbCH:
                    btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.9f, 0.6f, 1f, 0.7f, 0.1f);
                    break;
                case R.id.reverbLR:
                    btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.85f, 0.2f, 0.3f, 0.5f, 0.9f);
                    break;
                case R.id.reverbMR:
                    btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    updateReverbConfig(0.75f, 0.1f, 0.1f, 0.5f, 0.7f);
                    break;
                case R.id.reverbC:
                    btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
                    v.setSelected(true);
                    // All five at 1 gives label 10 and slider progress 9 for each setting.
                    updateReverbConfig(1f, 1f, 1f, 1f, 1f);
                    break;
            }
        }
    };

    /**
     * Shared by the five sliders and dispatched by slider id.
     */
    private SeekBar.OnSeekBarChangeListener reverbSeekBar = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // setProgress calls from updateReverbConfig also reach this method, with fromUser
            // false; skipping them keeps the exact preset value, such as 0.85, instead of
            // replacing it with the slider step 0.8.
            if (fromUser) {
                int value = progress + 1;
                // Worked example: progress 4 gives value 5, label 5 and scale 0.5, the same
                // setting a preset of 0.5 stores.
                float scale = (float) value / 10;
                switch (seekBar.getId()) {
                    case R.id.sbReverbRoomSize:
                        mReverbRoomSize = scale;
                        tvReverbRoomSize.setText(Integer.toString(value));
                        break;
                    case R.id.sbReverbWet:
                        mReverbWet = scale;
                        tvReverbWet.setText(Integer.toString(value));
                        break;
                    case R.id.sbReverbDry:
                        mReverbDry = scale;
                        tvReverbDry.setText(Integer.toString(value));
                        break;
                    case R.id.sbReverbDamp:
                        mReverbDamping = scale;
                        tvReverbDamping.setText(Integer.toString(value));
                        break;
                    case R.id.sbReverbStereo:
                        mReverbWidth = scale;
                        tvReverbWidth.setText(Integer.toString(value));
                        break;
                }
            }
        }

        // Tracking start and stop need no work, because each progress change is applied as it
        // happens.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Stores the five values exactly as passed, so the statics can hold values between slider
     * steps, then moves every label and slider to the matching step. For 0.5 the label reads 5 and
     * the slider sits at 4, which a later drag maps back to 0.5.
     */
    private void updateReverbConfig(float mRoomSize,
                                    float mWet,
                                    float mDry,
                                    float mDam,
                                    float mWith) {
        mReverbRoomSize = mRoomSize;
        mReverbWet = mWet;
        mReverbDry = mDry;
        mReverbDamping = mDam;
        mReverbWidth = mWith;

        // Float-to-int truncation sets the label value, so 0.85 gives 8.5, which becomes 8. The
        // slider sits one below the label, as a drag maps progress p to label p + 1.
        tvReverbRoomSize.setText(Integer.toString((int) ((mRoomSize * 100) / 10)));
        // A value below 0.1 gives label 0 and progress -1, which SeekBar clamps to its minimum.
        sbReverbRoomSize.setProgress(((int) ((mRoomSize * 100) / 10)) - 1);
        tvReverbWet.setText(Integer.toString((int) ((mWet * 100) / 10)));
        tvReverbDry.setText(Integer.toString((int) ((mDry * 100) / 10)));
        tvReverbDamping.setText(Integer.toString((int) ((mDam * 100) / 10)));
        tvReverbWidth.setText(Integer.toString((int) ((mWith * 100) / 10)));

        sbReverbWet.setProgress(((int) ((mWet * 100) / 10)) - 1);
        sbReverbDry.setProgress(((int) ((mDry * 100) / 10)) - 1);
        sbReverbDamping.setProgress(((int) ((mDam * 100) / 10)) - 1);
        sbReverbWidth.setProgress(((int) ((mWith * 100) / 10)) - 1);
    }

    /**
     * Resets all nine preset buttons to unselected with 14dip text, the look of a preset not in
     * use.
     */
    private void setPresetSelection() {
        btnReverbSRB.setSelected(false);
        btnReverbSRB.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbBathroom.setSelected(false);
        btnReverbBathroom.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_I.setSelected(false);
        btnReverbVocal_I.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbVocal_II.setSelected(false);
        btnReverbVocal_II.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbSRD.setSelected(false);
        btnReverbSRD.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbMR.setSelected(false);
        btnReverbMR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbLR.setSelected(false);
        btnReverbLR.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCathedral.setSelected(false);
        btnReverbCathedral.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        btnReverbCH.setSelected(false);
        btnReverbCH.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }
}
