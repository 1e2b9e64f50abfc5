package com.minezo.audioeditor.asInterface;

import java.io.File;

/**
 * Callbacks the editor host receives from its fragments, dialogs and background tasks; the tasks
 * call them on the UI thread from onPostExecute.
 */
public interface FragmentInteractionInterface {
    void onFragmentInteraction(String command, int id, String whatProduct);
    void getuserInputForEncoding();
    void startFilterProcessingTask(int FILTER, boolean mPreview);
    void startDecoderTask(File file);
    void onFilterProcessingTaskCompleted(File tmpAudioFile, boolean mPreview);
    void onFilterProcessingTaskFailed();
    void DecoderTaskCompleted(File decoderTmpFile);
    void DecoderTaskFailed();
    void onEncodingTaskCompleted(File file);
    void onEncodingTaskFailed(boolean shouldExitActivity);
    void onDialogInteraction(int activity);
    void resetEditor();
    void deleteEditorSession();
    boolean showInterstitialAds();

}
