/*
 * Static helpers for driving aria2: fetching a tracker list as one comma-joined string, mapping
 * JSON-RPC results onto ItemInfo and GlobalStat beans, preparing FTP links, building a
 * brace-grouped mirror URL, and checking for a running Windows process. FTP links go through
 * ftpAnalysis, which normalises the URL and percent-encodes its path in the server's charset. The
 * two static host sets cache that charset per host. The first link to a host triggers
 * encodeFtpUrl, which connects, asks for UTF-8 and records the answer, and later links to that
 * host are encoded without connecting.
 */
package org.zendezo.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONObject;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.zendezo.aria.FilesInfo;
import org.zendezo.aria.GlobalStat;
import org.zendezo.aria.ItemInfo;
import org.zendezo.aria.TorrentInfo;
import org.zendezo.aria.Uris;

public class AriaUtil {
    /**
     * Hosts already probed, keyed by host name alone, so different ports on one host share a
     * charset; only encodeFtpUrl adds to these sets.
     */
    private  static Set<String> GBKFtps = new HashSet<String>();
    private static Set<String> UTFFtps = new HashSet<String>();
    private static String trackerUrl = "https://raw.githubusercontent.com/ngosang/trackerslist/master/trackers_all.txt";
    public static boolean isDebug = false;

    /**
     * Joins every non-blank line of the tracker list with commas, in file order, keeping each line
     * as read; lines "a", "" and "b" give "a,b". Returns an empty string for a blank list and null
     * when the download fails.
     */
    public static String updateTracker(){
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(trackerUrl);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(20000);
            InputStream in = urlConnection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in));
            StringBuffer temp = new StringBuffer();
            String line = bufferedReader.readLine();

            while (line != null){
                if(!line.trim().equals("")){
                    temp.append(line).append(",");
                }
                line = bufferedReader.readLine();
            }
            bufferedReader.close();




            // Drops the trailing comma left by the loop, if any.
            return temp.length() == 0 ? "" : temp.toString().substring(0, temp.length()-1);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }finally {
            if(urlConnection != null)
                urlConnection.disconnect();

        }
    }
    public static ItemInfo parseData(JSONObject data){

        // The class map tells json-lib which bean types to build for the nested values under
        // "files", "bittorrent" and "uris".
        Map<String,Class> classMap = new HashMap<>();
        classMap.put("files",FilesInfo.class);
        classMap.put("bittorrent",TorrentInfo.class);
        classMap.put("uris", Uris.class);
        return (ItemInfo)JSONObject.toBean(data,ItemInfo.class,classMap);
    }

    public static GlobalStat parseGlobal(JSONObject data){

        return (GlobalStat)JSONObject.toBean(data,GlobalStat.class);
    }
    public static Map<String,Object> ftpAnalysis(String ftp) throws MalformedURLException {
        URL url = new URL(ftp);
        String host = url.getHost();
        String path = url.getPath();
        // a link without a port uses FTP's own (21)
        int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
        String userInfo = url.getUserInfo();
        // The port is written out because encodeUrl copies url.getPort() into its result, which
        // would be -1 for a link without one; user info and any query are left out.
        ftp = "ftp://"+host+":"+port+path;
        if(GBKFtps.contains(host)){
            ftp = encodeUrl(ftp,true,"GBK");
        }else if(UTFFtps.contains(host)){
            ftp = encodeUrl(ftp,true,"UTF-8");
        }else{
            ftp = encodeFtpUrl(ftp,userInfo);
        }
        HashMap<String,Object> result = new HashMap<>();
        result.put("ftp",ftp);
        result.put("fileName",path.substring(path.lastIndexOf("/")+1));
        if(userInfo != null && !"".equals(userInfo)){
            // As in encodeFtpUrl, user info without ':' serves as both user name and password.
            String[] user = userInfo.contains(":") ? userInfo.split(":", -1) : new String[]{userInfo, userInfo};
            // "u:" keeps an empty password, and "a:b:c" gives three parts, since the password may
            // itself contain ':'.
            result.put("user",user);
        }

        return result;
    }

    private static String encodeUrl(String urlpath, Boolean isFile, String encode) {
        if (urlpath == null) return "";
        urlpath = urlpath.replaceAll("\\\\+", "/");// 替换\\的情况
        String encodedUrl = "";
        try {
            URL url = new URL(urlpath);
            encodedUrl = "ftp://" + url.getHost() + ":" + url.getPort();

            String path = url.getPath();
            System.out.println(path);
            String[] paths = path.split("\\/");

            String fileExtension = ""; // 文件扩展名
            if (isFile == true && paths.length > 0 && paths[paths.length - 1].contains(".")) {
                String laststr = paths[paths.length - 1];
                String[] splits = laststr.split("\\.");
                fileExtension = "." + splits[splits.length - 1];
                // 截取文件名
                int index = laststr.length() - fileExtension.length();
                paths[paths.length - 1] = laststr.substring(0, index);
            }

            // 对路径进行编码
            String encodedPath = "";
            for (int i = 0; i < paths.length; i++) {
                if (paths[i] != null && paths[i].length() > 0) {
                    String str = "";
                    // URLEncoder turns a space into '+', which an FTP path would read literally,
                    // so it becomes %20; a real '+' was already encoded as %2B and is unaffected.
                    str = URLEncoder.encode(paths[i], encode).replace("+", "%20");
                    encodedPath += ("/" + str);
                }
            }
            encodedUrl += (encodedPath + fileExtension);
        } catch (Exception e) {
            encodedUrl = urlpath;
        }
        return encodedUrl;
    }

    /**
     * Probes the server: it connects, logs in when user info is present, then sends OPTS UTF8 ON.
     * A 2xx reply marks the host as UTF-8 and any other reply as GBK, and the link is encoded in
     * that charset. If connecting, logging in or the command throws an IOException, the host stays
     * unrecorded and the link is returned unencoded, so the next call for that host probes again.
     */
    private static String encodeFtpUrl(String ftp,String userInfo) throws MalformedURLException {
        URL url = new URL(ftp);
        FTPClient ftpClient = new FTPClient();
        String LOCAL_CHARSET = "GBK";
        String[] user = {
                "","",
        };
        if(userInfo != null){
            if(userInfo.contains(":"))
                user = userInfo.split(":", -1);
            else {
                user[0] = userInfo;
                user[1] = userInfo;
            }
        }

        try {
            ftpClient.connect(url.getHost(),url.getPort());
            if(userInfo != null)
                ftpClient.login(user[0],user[1]);
            if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) {
                LOCAL_CHARSET = "UTF-8";
                UTFFtps.add(url.getHost());
            }else {
                GBKFtps.add(url.getHost());
            }
            ftp=encodeUrl(ftp,true,LOCAL_CHARSET);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                ftpClient.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return ftp;
    }

    /**
     * Relies on the runtime name having the form pid@host, as on common JVMs; without an '@' the
     * whole name is returned.
     */
    public static String getPid(){
        String name = ManagementFactory.getRuntimeMXBean().getName();
        return name.split("@")[0];
    }

    public static String getPURL(List<String> list,String downurl) throws MalformedURLException {
        StringBuilder purl = new StringBuilder();
        URL url = new URL(downurl);
        purl.append("http://{");
        for(int i = 0;i<list.size();i++){
            purl.append(list.get(i));
            if(i<list.size()-1)
                purl.append(",");
            else {
                purl.append("}");
                purl.append(url.getFile());
            }
        }
        return purl.toString();
    }
    private static void testGetPURL(){
        String url = "http://203.0.113.10/view?module=fileService&action=downfile&userId=demouser&fileId=c09018d4&vid=5099debb&vid1=VID1_PLACEHOLDER&membership=2&visitUserId=samplevisitor&md5=MD5_PLACEHOLDER&fid=demouserc09018d45099debb, http://203.0.113.20/view?module=fileService&action=downfile&userId=demouser&fileId=c09018d4&vid=5099debb&vid1=VID1_PLACEHOLDER&membership=2&visitUserId=samplevisitor&md5=MD5_PLACEHOLDER&fid=demouserc09018d45099debb, http://203.0.113.20/view?module=fileService&action=downfile&userId=demouser&fileId=c09018d4&vid=5099debb&vid1=VID1_PLACEHOLDER&membership=2&visitUserId=samplevisitor&md5=MD5_PLACEHOLDER&fid=demouserc09018d45099debb, http://203.0.113.20/view?module=fileService&action=downfile&userId=demouser&fileId=c09018d4&vid=5099debb&vid1=VID1_PLACEHOLDER&membership=2&visitUserId=samplevisitor&md5=MD5_PLACEHOLDER&fid=demouserc09018d45099debb, http://203.0.113.20/view?module=fileService&action=downfile&userId=demouser&fileId=c09018d4&vid=5099debb&vid1=VID1_PLACEHOLDER&membership=2&visitUserId=samplevisitor&md5=MD5_PLACEHOLDER&fid=demouserc09018d45099debb";
        String[] split = url.split(",");
        List<String> list = Arrays.asList(split);
        try {
            String purl = getPURL(list,"");
            System.out.println(purl);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies into a new, resizable ArrayList, unlike Arrays.asList, which is fixed-size and backed
     * by the array.
     */
    public static <T> List<T> toArray(T[] a) {
        List<T> list = new ArrayList<T>();
        Collections.addAll(list, a);
        return list;
    }

    /**
     * Runs Windows tasklist filtered by image name and returns true as soon as an output line
     * contains processName, a case-sensitive substring check. Any exception, such as on a system
     * without tasklist, is printed and yields false.
     */
    public static boolean isRunning(String processName) {
        Process proc;
        BufferedReader bufferedReader = null;
        try {
            proc = Runtime.getRuntime().exec(new String[]{"tasklist", "/FI", "IMAGENAME eq " + processName});
            bufferedReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String line = null;

            while ((line = bufferedReader.readLine()) != null) {
                if (line.contains(processName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                }
            }
        }

        return false;
    }
    public static void main(String[] args){
        // Prints the joined tracker list, or "null" when the download failed.
        String s = updateTracker();
        System.out.println(s);;
    }



}
