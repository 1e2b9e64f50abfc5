/*
 * Declares the callbacks an implementer provides for moving between fragments, asking for encoding
 * input, starting filter and decoder work, receiving the completed or failed results of filtering,
 * decoding and encoding, resetting the editor and deleting its session.
 */
package com.minezo.audioeditor.asInterface;

import java.io.File;

public interface FragmentInteractionInterface {
    void onFragmentInteraction(String sourceTAG, int mode, String targetTAG);
    void getuserInputForEncoding();
    void startFilterProcessingTask(int filterID, boolean isPreview);
    void startDecoderTask(File file);
    void onFilterProcessingTaskCompleted(File tmpAudioFile, boolean isPreview);
    void onFilterProcessingTaskFailed();
    void DecoderTaskCompleted(File decoderTmpFile);
    void DecoderTaskFailed();
    void onEncodingTaskCompleted(File file);
    void onEncodingTaskFailed(boolean shouldExitActivity);
    void onDialogInteraction(int filterID);
    void resetEditor();
    void deleteEditorSession();
    boolean showInterstitialAds();

}
