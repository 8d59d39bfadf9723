/*
 * Receives batch requests: URL lists with folder and cookies, or prepared BatchItems.
 */
package org.belvatro.xdman.gui;

import java.util.List;

public interface BatchDownloadListener {
    public void initBatchDownload(List<String> urlList, String folder, String cookies);
    public void download(List<BatchItem> items, boolean now);
}
