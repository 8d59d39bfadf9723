/*
 * Runs a Download through the main window's aria manager instead of the inherited HTTP copy, and
 * when the item's status becomes STOPED it also asks that manager to stop the item's gid.
 */
package org.sydaRio.core.download;

import org.sydaRio.entity.ItemInfo;
import org.belvatro.xdman.gui.MainWindow;

public class AriaDownload extends Download {
    public AriaDownload(ItemInfo info, String key) {
        super(info, key);
        info.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.intValue() == ItemInfo.STOPED)
                MainWindow.mainWindow.getAriaManager().stop(info.getGid());
        });
    }

    @Override
    public void downloadFile() {
        MainWindow.mainWindow.getAriaManager().downAppFile(getInfo(), getKey());
    }

}
