/*
 * Runs the PC side of a share session. openFileShare starts the FileShareServer on its own thread
 * and builds the page, whose QR code encodes each LAN address with the port and the key; showPage
 * draws a new key and QR image before showing it. onOpen accepts an app whose "key" parameter
 * matches, points a FileTransfer at its "ip", starts a one-second liveness timer, loads the app's
 * root listing, makes a new TaskManager and fills the page on the Swing thread. getFileList and
 * both add methods need onOpen to have set transfer, appHost and taskManager first; onClose stops
 * the tasks and the timer.
 */
package org.sydaRio.core;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.sydaRio.core.server.FileShareServer;
import org.sydaRio.entity.FileInfo;
import org.sydaRio.entity.ItemInfo;
import org.sydaRio.gui.FileSharePage;
import org.sydaRio.util.FileShareUtil;
import org.sydaRio.util.NetUtil;
import org.sydaRio.util.QRUtil;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.gui.MsgDlg;
import org.belvatro.xdman.util.I18n;

public class FileShareController implements FileController, AppListener {
    /**
     * Built on the first startServer call only; later calls run the same instance again.
     */
    private FileShareServer shareServer;
    private String qrString = "";
    private static String PROTOCOL_HEADER = "wifiTransfer://";
    /**
     * Starting value handed to NetUtil.getLocalPort; its result replaces it and is the port
     * written into every QR string.
     */
    private int port = 39629;
    private FileTransfer transfer;
    /**
     * Static copy of the app's root listing, replaced by each accepted onOpen before it is copied
     * into the page's list.
     */
    private static List<FileInfo> infoList = new ArrayList<>();
    private String pcInitPath;
    /**
     * An onOpen whose "key" parameter differs from this is ignored; FileTransfer sends it as a
     * request header.
     */
    private String key;
    private String appDownPath;
    private TaskManager taskManager;
    private String appHost;
    private static String protocol_head = "http://";
    private FileSharePage page;
    private Timer timer;
    private TimerTask task;

    public void setAppDownPath(String appDownPath) {
        this.appDownPath = appDownPath;
    }

    public void setPcInitPath(String pcInitPath) {
        this.pcInitPath = pcInitPath;
    }


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * A new TaskManager per connection; because its task lists are static, its init stops what an
     * earlier manager left running. The transfer must be set here, as the pool threads call it for
     * every task.
     */
    public void init() {
        //创建任务管理器
        taskManager = new TaskManager();
        //初始化
        taskManager.init();
        //为任务管理器设置FileTransFerl类
        //用于执行上传/下载任务
        taskManager.setFileTransfer(transfer);
    }


    /**
     * 开启服务
     *
     * @return boolean
     */
    private boolean startServer() {
        //如果能够获取当前的网络地址
        try {
            //shareServer == null，进行端口值的设置，
            //shareServer不会每次都进行初始化操作
            if (shareServer == null) {
                port = NetUtil.getLocalPort(port);
                // Thirty seconds in milliseconds, handed to the server.
                int TIMEOUT = 30 * 1000;
                shareServer = new FileShareServer(port, TIMEOUT, this);
            }
            // The server runs on its own thread so this method can return and openFileShare can go
            // on to build the page; IO or interrupt errors end that thread and are shown in a
            // dialog.
            new Thread(() -> {
                try {
                    shareServer.run();
                } catch (IOException | InterruptedException ex) {
                    JOptionPane.showConfirmDialog(page, ex.getMessage());
                }
            }).start();

            //获取局域网地址
            List<String> localHostLANAddress = NetUtil.getLocalHostLANAddress();
            //对局域网地址进行拼接字符串
            qrString += PROTOCOL_HEADER;
            // With addresses A and B and port P the string becomes PROTOCOL_HEADER followed by
            // "A:P;B:P;" and then the key.
            for (int i = 0; i < localHostLANAddress.size(); i++) {
                String ip = localHostLANAddress.get(i);
                qrString += ip + ":" + (port) + ";";
            }
            qrString += key;
            return true;
        } catch (UnknownHostException e) {
            // Returning false makes openFileShare skip building the page.
            JOptionPane.showConfirmDialog(page, e.getMessage());
            return false;
        }
    }

    /**
     * 校验密钥后连接应用端并显示文件共享页面
     *
     * @param param 参数
     */
    @Override
    public void onOpen(Map<String, String> param) {
        // A wrong key leaves the transfer, timer and page untouched.
        if (!(param.get("key").equals(key))) {
            return;
        }
        if (transfer == null) {
            transfer = new FileTransfer();
            transfer.setAppListener(this);
        }
        // The transfer outlives a connection, but each QR code shown has a new key.
        transfer.setKey(key);
        // onClose cancels and nulls the timer, so each connection gets a new Timer and TimerTask.
        // A TimerTask can be scheduled only once, so a second connect before onClose keeps the
        // running one, which polls the app's new address.
        if (timer == null) {
            task = new TimerTask() {
                @Override
                public void run() {
                    transfer.checkAppServer();
                }
            };
            timer = new Timer();
            timer.schedule(task, 1000, 1000);
        }

        // Must be stored before init and the add methods run, since they build URLs from it.
        appHost = param.get("ip");
        if (param.containsKey("os")) {
            // useAria is static, so after an iOS app connects, later downloads take the plain
            // Download path; nothing here sets it back to true.
            if ("ios".equals(param.get("os"))) {
                FileTransfer.useAria = false;
            }
        }

        transfer.setAppServerHost(appHost);

        // A null path asks for the root list; the map holds the app's root path under "root" and
        // its entries under "fileList".
        Map<String, Object> listing = transfer.getInfoList(null);
        appDownPath = (String) listing.get("root");
        FileShareController.infoList.clear();
        FileShareController.infoList.addAll((List<FileInfo>) listing.get("fileList"));

        // Runs after the transfer exists, so the new TaskManager gets a non-null FileTransfer.
        init();
        // Swing components are changed only on the event thread; the page's list is cleared and
        // refilled from the static listing.
        SwingUtilities.invokeLater(() -> {
            page.setAppDownPath(appDownPath);
            page.getInfoList().clear();
            page.getInfoList().addAll(FileShareController.infoList);

            page.setPcPath(pcInitPath);
            page.setFileController(this);
            page.setTaskManager(taskManager);
            page.showFileShare();
        });
    }

    /**
     * The page is built only when startServer succeeded, so showPage, onClose and updateLanguage
     * need this to have run first.
     */
    public void openFileShare() {
        //开启服务
        if (startServer()) {

            //页面初始化
            page = new FileSharePage();
            //对关闭按钮进行初始化
            page.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            //添加窗口监听器
            page.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    int code = JOptionPane.showConfirmDialog(page, I18n.getMessage("FileShare Close"),
                            I18n.getMessage("fileShare"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // A confirmed close calls onClose(false), which shows no message, and only
                    // hides the window, so showPage can show it again.
                    if (code == JOptionPane.YES_OPTION) {
                        onClose(false);
                        page.setVisible(false);
                    }
                }
            });
            //设置二维码字符串
            page.setQrImage(QRUtil.buildFXImage(qrString));
            //根据屏幕尺寸设置显示的宽度和长度
            Toolkit t = Toolkit.getDefaultToolkit();
            Dimension d = t.getScreenSize();
            // Half the screen wide and two thirds high, centred: on 1920x1080 the page is 960x720
            // at (480, 180).
            page.setSize(d.width / 2, d.height - d.height / 3);
            //根据屏幕尺寸设置显示的位置
            page.setLocation(d.width / 2 - page.getWidth() / 2, d.height / 2 - page.getHeight() / 2);
            //设置图标
            page.setIconImage(MainWindow.icon.getImage());
            //设置标题
            page.setTitle(I18n.getMessage("fileShare"));
            // 创建场景
            page.createScene();
        }
    }

    /**
     * 显示页面
     */
    public void showPage() {
        // Each showing gets a new key and QR image, so a code shown earlier no longer passes the
        // check in onOpen.
        updateImage();
        page.setVisible(true);
    }

    private void updateImage() {
        // The key is derived from the license user id by FileShareUtil.getKey and replaces the one
        // onOpen checks against.
        String key = FileShareUtil.getKey(MainWindow.config.license.userid);
        this.key = key;
        // Starting from empty keeps only the current addresses, port and key in the string.
        qrString = "";
        try {
            List<String> localHostLANAddress = NetUtil.getLocalHostLANAddress();
            qrString += PROTOCOL_HEADER;
            for (int i = 0; i < localHostLANAddress.size(); i++) {
                String ip = localHostLANAddress.get(i);
                qrString += ip + ":" + (port) + ";";
            }
            qrString += this.key;
            page.updateQRImage(QRUtil.buildFXImage(qrString));
        } catch (UnknownHostException e) {
            // On failure the page keeps its previous image.
            e.printStackTrace();
        }
    }


    @Override
    public Map<String, Object> getFileList(String path) {
        // The path is used as the request path as it stands; null asks for the root list.
        return transfer.getInfoList(path);
    }

    @Override
    public void addToUploadTask(ItemInfo item, FileInfo fileInfo) {
        final String UPLOAD_METHOD = "/upload.html";
        // Uploads always go to "/upload.html" on the app; the item carries what to send.
        item.setUrl(protocol_head + appHost + UPLOAD_METHOD);
        taskManager.addTask(item);
    }

    @Override
    public void addToDownTask(ItemInfo item, FileInfo info) {
        // Blank segments are dropped and each other one is URL-encoded: "/My Docs//a b.txt"
        // becomes "/My+Docs/a+b.txt".
        String[] split = info.getPath().split("/");
        StringBuilder pathStr = new StringBuilder();
        for (String s : split) {
            if (!s.trim().equals("")) {
                try {
                    s = URLEncoder.encode(s, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                pathStr.append("/").append(s);
            }
        }
        item.setUrl(protocol_head + appHost + pathStr);
        taskManager.addTask(item);
    }


    @Override
    public void onClose(boolean show) {
        // show is true when FileTransfer finds the app gone, so the user is told on the event
        // thread; a confirmed window close passes false.
        if (show) {
            SwingUtilities.invokeLater(() -> {
                MsgDlg.showMessage(page, I18n.getMessage("msg"), I18n.getMessage("closePoint"));
            });
        }
        page.hideList();
        //关闭任务管理器
        if (taskManager != null) {
            taskManager.close();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    /**
     * Needs openFileShare to have built the page.
     */
    public void updateLanguage() {
        page.updateLanguage();
    }
}
