/*
 * Uploads one item's file as a multipart POST and mirrors progress, speed, completion and errors
 * onto its ItemInfo. The public fileUpload reads the URL, name and file path from the item, calls
 * the private overload and maps each failure to an error code. Progress comes from
 * ObservableFileBody, which calls the shared TaskListener as bytes are written. A status change to
 * STOPED sets the stop flag, which that body polls between reads to cut the upload short.
 */
package org.sydaRio.core.upload;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.sydaRio.core.TaskListener;
import org.sydaRio.entity.ItemInfo;

public class UploadFile {

    private ItemInfo info;

    private BooleanProperty stop = new SimpleBooleanProperty();

    /**
     * Same sampling state as in Download: since lastTime starts at 0, the first update after
     * construction always takes a sample.
     */
    private long lastTime = 0L;

    private long lastCompletedLength = 0L;

    private TaskListener listener;

    private String key;

    /**
     * Used by main, with a fresh ItemInfo and no key.
     */
    private UploadFile() {
        this(new ItemInfo(), null);
    }

    public UploadFile(ItemInfo info, String key) {
        this.info = info;
        this.key = key;
        info.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (((int) newValue) == ItemInfo.STOPED)
                setStop(true);
        });
        this.listener = new TaskListener() {

            @Override
            public void updateProgress(long completedLength) {
                long nowTime = System.currentTimeMillis();
                if (nowTime - lastTime >= 1000L) {
                    // Truncated bytes per millisecond, times 1,000: 600,000 bytes over 2,000 ms
                    // gives 300, then 300,000 bytes per second.
                    long speed = (completedLength - lastCompletedLength) / (nowTime - lastTime);
                    info.setSpeed(speed * 1000L);
                    lastTime = nowTime;
                    lastCompletedLength = completedLength;
                }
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
                info.setErrorCode(errorCode);
                info.setErrorMassage(errorMassage);
            }
        };
    }

    public boolean isStop() {
        return stop.get();
    }

    /**
     * Returns the property itself, so callers can bind to it or set it without going through
     * setStop.
     */
    public BooleanProperty stopProperty() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop.set(stop);
    }

    /**
     * Error codes are 2 when the host refuses the connection, 1 for other IO failures with their
     * message, and 0 for anything else, including a non-200 reply. A stopped upload reports none.
     */
    public void fileUpload() {
        try {
            // For uploads, the item's dir holds the path of the file itself, not a folder.
            fileUpload(info.getUrl(), "form-data", info.getName(), new File(info.getDir()));
        } catch (HttpHostConnectException ee) {
            ee.printStackTrace();
            listener.onError(2, "链接断开，服务器关闭");
        } catch (IOException ie) {
            // A stopped upload ends with an IOException and keeps its STOPED status.
            if (!isStop())
                listener.onError(1, ie.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            listener.onError(0, "未知错误");
        }
    }


    private String fileUpload(String url, String contentType, String fileName, File f) throws Exception {
        String result = "";
        CloseableHttpClient httpClient = HttpClients.createDefault();
        try {
            HttpPost httppost = new HttpPost(url);
            FileBody file = new ObservableFileBody(f, ContentType.create(contentType), fileName, listener);
            // The whole file goes into a single part named member_status, with a content type
            // built from the string form-data.
            HttpEntity entity = MultipartEntityBuilder.create().addPart("member_status", file).build();
            httppost.setEntity(entity);
            // URL-encoding the name as UTF-8 sends a space as + and non-ASCII characters as %XX
            // bytes. file-length is taken from the item, not from the file on disk.
            httppost.addHeader("file-name", URLEncoder.encode(fileName, "UTF-8"));
            httppost.addHeader("file-length", info.getLength() + "");
            httppost.addHeader("key", key);
            // The body is streamed inside execute, so progress updates and a stop both happen
            // during this call.
            CloseableHttpResponse response = httpClient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode == 200) {
                try {
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        result = EntityUtils.toString(resEntity);
                        printLog(info.getName() + ": " + result);
                    }
                } finally {
                    // The connection is released only after the reply body has been read into
                    // result.
                    httppost.releaseConnection();
                    response.close();
                }

                // Only an ACTIVE or LINGING item becomes COMPLETE, so a STOPED or ERROR status set
                // while the reply was read is kept. The status is set here directly, not through
                // the listener.
                if (info.getStatus() == ItemInfo.ACTIVE || info.getStatus() == ItemInfo.LINGING)
                    info.setStatus(ItemInfo.COMPLETE);
            } else {
                throw new Exception("UnKnown :" + statusCode);
            }
        } finally {
            httpClient.close();
        }
        // This is the reply body, or an empty string when the reply had no entity.
        return result;
    }

    public static void printLog(String log) {
        System.out.println(log);
    }

    /**
     * Runs the private upload against a fixed file and URL. The length is set first because the
     * file-length header reads it from the item.
     */
    public static void main(String[] args) {
        File file = new File("D:\\[Skytree][海贼王][One_Piece][862][GB_JP][X264_AAC][720P][CRRIP][天空树双语字幕组].mp4");
        if (!file.exists()) {
            System.out.println("文件不存在");
            return;
        }
        String url = "http://172.16.1.54:62912/upload.html";
        String fileName = file.getName();
        UploadFile uploadFile = new UploadFile();
        uploadFile.info.setLength(file.length());
        try {
            String fileupload = uploadFile.fileUpload(url, "form-data", fileName, file);
            System.out.println(fileupload);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
