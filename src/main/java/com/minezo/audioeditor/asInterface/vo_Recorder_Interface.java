/*
 * Declares a single callback that takes no arguments and returns nothing.
 */
package com.minezo.audioeditor.asInterface;

public interface vo_Recorder_Interface {
    void stopRecorderRemote();
}
