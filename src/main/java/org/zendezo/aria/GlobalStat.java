/*
 * A plain bean: each field has a matching getter and setter so a mapper can fill it by property
 * name, and any field never set keeps Java's default of 0.
 */
package org.zendezo.aria;

/**
 * aria2's getGlobalStat reply, filled by JSONObject.toBean (AriaUtil.parseGlobal). Speeds in
 * bytes/s; the counts are numbers of downloads.
 */
public class GlobalStat {
    /**
     * long so large byte rates fit without overflow.
     */
    private long downloadSpeed;
    private long uploadSpeed;
    /**
     * The four counts are int and independent; nothing here checks that they agree with each
     * other.
     */
    private int numActive;
    private int numWaiting;
    private int numStopped;
    /**
     * numStoppedTotal is a separate figure from numStopped, not derived from it.
     */
    private int numStoppedTotal;

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public long getUploadSpeed() {
        return uploadSpeed;
    }

    public void setUploadSpeed(long uploadSpeed) {
        this.uploadSpeed = uploadSpeed;
    }

    public int getNumActive() {
        return numActive;
    }

    public void setNumActive(int numActive) {
        this.numActive = numActive;
    }

    public int getNumWaiting() {
        return numWaiting;
    }

    public void setNumWaiting(int numWaiting) {
        this.numWaiting = numWaiting;
    }

    public int getNumStopped() {
        return numStopped;
    }

    public void setNumStopped(int numStopped) {
        this.numStopped = numStopped;
    }

    public int getNumStoppedTotal() {
        return numStoppedTotal;
    }

    public void setNumStoppedTotal(int numStoppedTotal) {
        this.numStoppedTotal = numStoppedTotal;
    }
}
