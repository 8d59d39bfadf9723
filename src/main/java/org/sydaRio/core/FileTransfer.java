/*
 * HTTP client for the mobile app's server at appServerHost; every request carries the key header,
 * so setKey and setAppServerHost must come first, as onOpen does. getInfoList fetches a JSON
 * folder listing and turns it into FileInfo objects. upload and download hand an ItemInfo to
 * UploadFile, AriaDownload or Download on TaskManager's pool threads. checkAppServer, polled by
 * the controller's timer, calls appListener.onClose(true) when the app says it is not alive or
 * cannot be reached.
 */
package org.sydaRio.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.util.JSONTokener;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.sydaRio.core.download.AriaDownload;
import org.sydaRio.core.download.Download;
import org.sydaRio.core.upload.UploadFile;
import org.sydaRio.entity.FileInfo;
import org.sydaRio.entity.ItemInfo;
import org.belvatro.xdman.gui.MainWindow;

public class FileTransfer {
    private String appServerHost;
    private String key;
    private AppListener appListener;
    /**
     * Static and shared by every instance; FileShareController clears it when an iOS app connects.
     */
    static boolean useAria = true;
    private static String CHECK_APP_ALIVE = "/isAlive.html";

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    void setAppServerHost(String appServerHost) {
        this.appServerHost = appServerHost;
    }

    void setAppListener(AppListener appListener) {
        this.appListener = appListener;
    }

    /**
     * Returns "root" and "fileList" only when the body is a JSON object; any other body, a refused
     * connection or an IO error gives an empty map.
     */
    Map<String, Object> getInfoList(String path) {
        Map<String, Object> map = new HashMap<>();
        List<FileInfo> infos = new ArrayList<>();
        String method = "/getRootList.html";

        CloseableHttpClient httpClient = HttpClients.createDefault();
        HttpGet httpGet = new HttpGet("http://" + appServerHost + (path == null ? method : path));
        httpGet.addHeader("key", getKey());
        CloseableHttpResponse response = null;
        try {
            response = httpClient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String result = EntityUtils.toString(entity);
                Object o = new JSONTokener(result).nextValue();
                if (o instanceof JSONObject) {
                    JSONObject json = (JSONObject) o;
                    // The body is expected as an object with a "path" string and a "files" array;
                    // each entry gets that path as its parent.
                    String root = json.getString("path");
                    JSONArray files = json.getJSONArray("files");
                    for (int i = 0; i < files.size(); i++) {
                        JSONObject fileJson = files.getJSONObject(i);
                        //JSONObject to FileInfo
                        FileInfo fileInfo = (FileInfo) JSONObject.toBean(fileJson, FileInfo.class);
                        fileInfo.setParent(root);
                        // Folders get the FOLDER extension and size -1; files get the text after
                        // the last dot, so "a.tar.gz" gives "gz" and "Makefile" gives "Makefile".
                        if (fileInfo.isDir()) {
                            fileInfo.setExt(FileInfo.FOLDER);
                            fileInfo.setSize(-1);
                        } else {
                            if (fileInfo.getName().contains(".")) {
                                fileInfo.setExt(fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".") + 1));
                            } else {
                                fileInfo.setExt(fileInfo.getName());
                            }
                        }

                        // Names and paths arrive URL-encoded and are decoded after the extension
                        // is taken: "a%20b.txt" gives extension "txt" and name "a b.txt".
                        fileInfo.setName(URLDecoder.decode(fileInfo.getName(), "UTF-8"));
                        fileInfo.setPath(URLDecoder.decode(fileInfo.getPath(), "UTF-8"));
                        infos.add(fileInfo);
                    }
                    map.put("root", root);
                    map.put("fileList", infos);
                }
            }
        } catch (HttpHostConnectException e) {
            // 无法连接应用端时返回空结果
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The response is closed first; the request is then aborted and the client closed
            // whether or not that close failed, and errors from these steps are ignored.
            try {
                if (response != null) {
                    response.close();
                }
            } catch (IOException e) {
                try {
                    httpGet.abort();
                    httpGet.releaseConnection();
                    httpClient.close();
                } catch (IOException ioException) {
                }
            } finally {
                try {
                    httpGet.abort();
                    httpGet.releaseConnection();
                    httpClient.close();
                } catch (IOException e) {
                }
            }
        }
        return map;
    }


    /**
     * Runs on a TaskManager pool thread with the current key.
     */
    void upload(ItemInfo info) {
        UploadFile uploadFile = new UploadFile(info, getKey());
        uploadFile.fileUpload();
    }

    public void download(ItemInfo info) {
        Download download;
        // AriaDownload is used only when MainWindow.mainWindow.isWSOpen() is true and useAria is
        // still set; otherwise the plain Download.
        if (MainWindow.mainWindow.isWSOpen() && useAria) {
            download = new AriaDownload(info, getKey());
        } else {
            download = new Download(info, getKey());
        }
        download.downloadFile();
    }

    /**
     * Called once a second by the controller's timer. The whole body is read and expected as
     * {"isAlive":1}; any other value, a refused connection or an IO error ends the session through
     * onClose(true).
     */
    public void checkAppServer() {
        BufferedReader in = null;
        String result = "";
        try {
            URL url = new URL("http://" + appServerHost + CHECK_APP_ALIVE);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("accept", "*/*");
            conn.setRequestProperty("connection", "Keep-Alive");
            conn.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            conn.setRequestProperty("key", key);
            conn.connect();
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                result = result + line;
            }
            JSONObject jsonObject = JSONObject.fromObject(result);
            int isAlive = jsonObject.getInt("isAlive");
            if (isAlive != 1) {
                appListener.onClose(true);
            }
        } catch (ConnectException e) {
            appListener.onClose(true);
        } catch (IOException e) {
            appListener.onClose(true);
            e.printStackTrace();
        } catch (Exception ignored) {
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

}
