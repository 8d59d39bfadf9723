/*
 * Callbacks a running transfer reports to: progress, stop check, completion, error.
 */
package org.sydaRio.core;

public interface TaskListener {
    void updateProgress(long completed);

    boolean stop();

    void onCompleted();

    void onError(int errorCode, String msg);
}
