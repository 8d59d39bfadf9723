/*
 * Callbacks through which AriaWSServer reports item status, global stats, download events and
 * connection open and close; stop and error events arrive as onDownloadPause.
 */
package org.zendezo.aria;

public interface IDownListener {
    public void updateStatus(ItemInfo item);

    public void onComplete(String gid);

    public void onDownloadPause(String gid);

    public void onDownloadStart(String gid);

    public void onOpen();
    public void onClose();

    void updateGlobalstat(GlobalStat globalstat);
}
