/*
 * Declares two callbacks, one saving and one discarding a recovery session.
 */
package com.minezo.audioeditor.asInterface;

public interface vo_Main_Activity_Interface {
    void  discardRecoverySession();
    void saveRecoverySession(String soundPath, String recoveryPath);
}
