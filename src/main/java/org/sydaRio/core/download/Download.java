/*
 * Downloads one item's URL over HTTP into its directory and mirrors the transfer onto its
 * ItemInfo. Progress, speed, completion and errors all pass through the single TaskListener built
 * in the constructor. downloadFile opens the request, checks the reply, checks the target path and
 * streams the body, and an IOException at any of these steps ends as error code 1. Stopping is
 * driven by the item's status: a change to STOPED sets the stop flag, which the copy loop polls
 * after every read.
 */
package org.sydaRio.core.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.sydaRio.core.TaskListener;
import org.sydaRio.entity.ItemInfo;
import org.belvatro.xdman.core.common.http.XDMHttpClient;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.down.DownUtil;

public class Download {
    private ItemInfo info;

    /**
     * Stop flag read through the listener's stop(); the STOPED status listener sets it to true.
     */
    private BooleanProperty stop = new SimpleBooleanProperty();

    /**
     * Time and byte count of the last speed sample. Because lastTime starts at 0, the first
     * progress update always passes the one-second check and mainly sets the baseline.
     */
    private long lastTime = 0L;

    private long lastCompletedLength = 0L;

    private TaskListener listener;

    private String key;

    public Download(ItemInfo info, String key) {
        this.info = info;
        this.key = key;
        info.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (((int) newValue) == ItemInfo.STOPED) setStop(true);
        });
        this.listener = new TaskListener() {

            @Override
            public void updateProgress(long completedLength) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastTime >= 1000L) {
                    // Speed is truncated to whole bytes per millisecond, then scaled to bytes per
                    // second: 3,000,000 bytes over 1,500 ms gives 2,000, then 2,000,000. A rate
                    // under 1,000 bytes per second shows as 0.
                    long speed = (completedLength - lastCompletedLength) / (nowTime - lastTime);
                    info.setSpeed(speed * 1000L);
                    lastTime = nowTime;
                    lastCompletedLength = completedLength;
                }
                // The completed length is updated on every call, even when no new speed sample is
                // taken.
                info.setCompletedLength(completedLength);
            }

            @Override
            public boolean stop() {
                return isStop();
            }

            @Override
            public void onCompleted() {
                info.setStatus(ItemInfo.COMPLETE);
            }

            @Override
            public void onError(int errorCode, String errorMassage) {
                info.setStatus(ItemInfo.ERROR);
                info.setErrorMassage(errorMassage);
                info.setErrorCode(errorCode);
            }
        };
    }

    public ItemInfo getInfo() {
        return info;
    }

    public void setInfo(ItemInfo info) {
        this.info = info;
    }

    public TaskListener getListener() {
        return listener;
    }

    public void setListener(TaskListener listener) {
        this.listener = listener;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isStop() {
        return stop.get();
    }

    public void setStop(boolean stop) {
        this.stop.set(stop);
    }

    /**
     * Every IOException, whether from the request, the reply check, the path check or the copy, is
     * reported with code 1 and the same fixed message, so its own message is not passed on.
     */
    public void downloadFile() {
        try {
            downloadByHttpClient(info.getUrl(), info.getDir(), info.getName());
        } catch (IOException e) {
            listener.onError(1, "文件不存在");
        }
    }

    private void downloadByHttpClient(String url, String dir, String name) throws IOException {
        // The name is made unique again at start, as a download queued earlier under the same
        // name may have taken it since.
        name = DownUtil.getUniqueFileName(dir, name);
        info.setName(name);
        XDMHttpClient httpClient = new XDMHttpClient(MainWindow.config);
        InputStream is = null;
        try {
            httpClient.connect(url);
            httpClient.setTimeOut(30000);
            httpClient.addHeader("key", key);
            httpClient.sendGET();
            int responseCode = httpClient.getResponseCode();
            // Only a 200 response writes a file. Any other code is reported as downloadFile's
            // error.
            if (responseCode == 200) {
                is = httpClient.getInputStream();
                File file = resolveInside(dir, name);
                writeToLocal(is, file, httpClient.getContentLength());
            } else {
                throw new IOException("HTTP " + responseCode);
            }
        } finally {
            // The stream is closed before the client, and both are closed even when the reply
            // check or the copy throws.
            if (is != null)
                is.close();
            httpClient.close();
        }
    }

    /**
     * Uses canonical paths, so .. and links are resolved, and rejects any name that lands on the
     * directory itself or outside it. With dir /d, the name ../x resolves to /x and fails the
     * prefix check, and the name . equals the base. The non-canonical file is what gets returned
     * for writing.
     */
    private static File resolveInside(String dir, String name) throws IOException {
        File base = new File(dir, ".").getCanonicalFile();
        File file = new File(dir, name);
        File target = file.getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
            throw new IOException("Invalid file name: " + name);
        return file;
    }

    private void writeToLocal(InputStream in, File file, long length) throws IOException {
        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the file before any byte arrives, so a later
            // failure leaves a partial file.
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int len;
            long completeLength = 0;
            // The stop flag is checked after each read, so stopping discards the chunk just read,
            // and a stopped download is not reported complete.
            while ((len = in.read(buffer)) != -1 && !(listener.stop())) {
                fos.write(buffer, 0, len);
                completeLength += len;
                listener.updateProgress(completeLength);
            }
            if (!listener.stop()) {
                // A reply that ends before its announced length is an error, not a complete file.
                if (length >= 0 && completeLength < length)
                    throw new IOException("Incomplete: " + completeLength + " of " + length);
                listener.onCompleted();
            }
        } finally {
            if (fos != null)
                fos.close();
        }
    }
}
