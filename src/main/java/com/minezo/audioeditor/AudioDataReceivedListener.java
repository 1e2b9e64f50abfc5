/*
 * Single-method callback handed one short[] buffer per call.
 */
package com.minezo.audioeditor;

public interface AudioDataReceivedListener {
    void onAudioDataReceived(short[] data);
}
