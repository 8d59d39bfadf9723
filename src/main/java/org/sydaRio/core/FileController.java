/*
 * File operations handed to the share page: list a folder on the app, and queue an upload or a
 * download of an item.
 */
package org.sydaRio.core;

import java.util.Map;

import org.sydaRio.entity.FileInfo;
import org.sydaRio.entity.ItemInfo;

public interface FileController {
    Map<String, Object> getFileList(String path);

    void addToUploadTask(ItemInfo information, FileInfo fileInfo);

    void addToDownTask(ItemInfo information, FileInfo fileInfo);
}
