/*
 * Shows one upload or download as a row of the file-share list and keeps that row in step with its
 * ItemInfo. The constructor loads the row layout with this object as both root and controller. It
 * then listens to the item's completed length, speed and status, and redraws through
 * Platform.runLater, since those properties may change off the JavaFX thread. The buttons open the
 * file or its folder on the desktop, or delete the task: stopping it, removing its row through the
 * page controller, and removing partial files inside the item's directory.
 */
package org.sydaRio.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

import javax.swing.SwingUtilities;

import org.apache.commons.lang.StringUtils;
import org.sydaRio.entity.ItemInfo;
import org.sydaRio.util.FileShareUtil;
import org.belvatro.xdman.util.I18n;

public class TaskItem extends GridPane {

    /**
     * Binary units: 1 KB is 1,024 bytes, 1 MB is 1,024 KB and 1 GB is 1,024 MB.
     */
    static final int MB = 1048576;
    static final int KB = 1024;
    static final long GB = 1073741824;

    @FXML
    Label name;
    @FXML
    Label size;
    @FXML
    Label speed;
    @FXML
    Button btn_open_dir;
    @FXML
    Button btn_open_file;
    @FXML
    Button btn_delete;
    @FXML
    ImageView icon;
    @FXML
    Label errorMsg;


    private ItemInfo info;
    /**
     * For an upload, this is the uploaded file itself; openFile uses it only for uploads.
     */
    private File file;
    private FileSharePageController controller;
    // Set when the transfer starts and cleared once delete has removed its files, so a row that
    // never started, or is cleared later, leaves a newer download's file of the same name alone.
    private volatile boolean hasFiles;

    public TaskItem(ItemInfo info, FileSharePageController controller) {
        // The @FXML fields are injected by load, so they stay null until it returns.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("downItem.fxml"));
        loader.setRoot(this);
        loader.setController(this);
        this.controller = controller;
        try {
            loader.load();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        this.info = info;
        this.name.setText(info.getName());
        this.icon.setImage(FileShareUtil.getFileShareImage(info.getExt()));
        // Shows completed length over total length; an unknown negative total shows as UnKnow.
        this.size.setText(getFormattedLength(info.getCompletedLength()) + "/" + getFormattedLength(info.getLength()));
        file = new File(info.getDir());
        // The speed label stays hidden until the item becomes ACTIVE, and until then the error
        // label carries the waiting message.
        this.speed.setText(getFormattedLength(0d) + "/" + getFormattedLength(info.getLength()));
        this.speed.setVisible(false);
        errorMsg.setVisible(true);
        errorMsg.setText(I18n.getMessage("lining"));
        info.completedLengthProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            this.size.setText(getFormattedLength((Long) newValue) + "/" + getFormattedLength(info.getLength()));
        }));
        info.speedProperty().addListener((observable, oldValue, newValue) -> Platform.runLater(() -> {
            speed.setText(TaskItem.getFormattedLength((Long) newValue) + "/s");
        }));
        info.statusProperty().addListener((observable, oldValue, newValue) -> {
            // Setting the same status again is ignored.
            if (((int) newValue) == ((int) oldValue)) return;
            int state = (int) newValue;
            if (state == ItemInfo.ACTIVE) {
                // hasFiles is set right away, outside the queued UI work, so delete sees it at
                // once.
                hasFiles = true;
                Platform.runLater(() -> {
                    errorMsg.setVisible(false);
                    speed.setVisible(true);
                });
            }
            if (state == ItemInfo.ERROR) {
                Platform.runLater(() -> {
                    // An error code of -1 leaves the row unchanged.
                    if (info.getErrorCode() == -1) {
                        return;
                    }
                    if (!StringUtils.isEmpty(info.getErrorMassage()))
                        errorMsg.setText(info.getErrorMassage());
                    else
                        errorMsg.setText("Unknown");
                    errorMsg.setVisible(true);
                    speed.setVisible(false);

                });
            }
            if (state == ItemInfo.STOPED) {
                Platform.runLater(() -> {
                    errorMsg.setText("已取消");
                    errorMsg.setVisible(true);
                    speed.setVisible(false);
                });
            }
            if (state == ItemInfo.COMPLETE) {
                Platform.runLater(() -> {
                    btn_open_dir.setVisible(true);
                    btn_open_file.setVisible(true);
                    speed.setVisible(false);
                    // Once complete, the size label shows only the total.
                    size.setText(getFormattedLength(info.getLength()));
                });
            }

        });
        // The open buttons stay hidden until the item is COMPLETE.
        btn_open_file.setVisible(false);
        btn_open_dir.setVisible(false);
        ImageView fileIcon = new ImageView(FileShareUtil.getImgByExt("openFile.png"));
        ImageView dir = new ImageView(FileShareUtil.getImgByExt("openDir.png"));
        ImageView cancel = new ImageView(FileShareUtil.getImgByExt("cecal.png"));
        fileIcon.setFitWidth(20D);
        fileIcon.setFitHeight(20D);
        dir.setFitHeight(20D);
        dir.setFitWidth(20D);
        cancel.setFitHeight(20D);
        cancel.setFitWidth(20D);
        btn_open_file.setText(null);
        btn_open_file.setGraphic(fileIcon);
        btn_open_dir.setText(null);
        btn_open_dir.setGraphic(dir);
        btn_delete.setText(null);
        btn_delete.setGraphic(cancel);
    }

    /**
     * An ACTIVE item is only stopped, and the row stays. For a download, its partial file and the
     * matching .aria file are also removed. In every other state the row is removed, and an
     * unfinished download that started and still has them also deletes its partial and .aria
     * files. A LINGING item is also marked STOPED after removal, which signals any transfer
     * listening on its status.
     */
    public void delete() {
        if (info.getStatus() == ItemInfo.ACTIVE) {
            // STOPED is set before the files are deleted. It is the status the transfers' own
            // listeners watch, to set the stop flag and, for aria downloads, to stop the gid.
            info.setStatus(ItemInfo.STOPED);
            if (info.getType() == ItemInfo.DOWNLOADFILE) {
                File file = new File(info.getDir(), info.getName());
                File file1 = new File(info.getDir(), info.getName() + ".aria");
                // isInside keeps deletion within the item's directory even when the name contains
                // .. or a link.
                if (file.exists() && isInside(info.getDir(), file))
                    file.delete();
                if (file1.exists() && isInside(info.getDir(), file1))
                    file1.delete();
                // After this branch the status is STOPED, so the LINGING block below does not run
                // for it.
                hasFiles = false;
            }
        } else if (info.getType() == ItemInfo.UPLOADFILE) {
            controller.delete(this);
        } else {
            // A completed download has only its row removed, so the finished file stays on disk.
            if (info.getType() == ItemInfo.DOWNLOADFILE && info.getStatus() != ItemInfo.COMPLETE && hasFiles) {
                controller.delete(this);
                File file = new File(info.getDir(), info.getName());
                File file1 = new File(info.getDir(), info.getName() + ".aria");
                if (file.exists() && isInside(info.getDir(), file)) {
                    file.delete();
                }
                if (file1.exists() && isInside(info.getDir(), file1)) {
                    file1.delete();
                }
            } else {
                controller.delete(this);
            }
        }
        if (info.getStatus() == ItemInfo.LINGING) {
            controller.delete(this);
            info.setStatus(ItemInfo.STOPED);
        }
    }

    /**
     * Same canonical check as Download.resolveInside, except that an IOException while resolving
     * counts as outside, so nothing is deleted. For dir /d, ../x gives false and a/b gives true.
     */
    private static boolean isInside(String dir, File file) {
        try {
            File base = new File(dir, ".").getCanonicalFile();
            File target = file.getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            return false;
        }
    }

    public void openDir() {
        File file = new File(info.getDir());
        // Uploads store the file path in dir, so its parent is the folder to open.
        if (info.getType() == ItemInfo.UPLOADFILE)
            file = file.getParentFile();
        if (file.exists()) {
            open(file);
        }
    }

    public void openFile() {
        if (info.getType() == ItemInfo.UPLOADFILE)
            open(file);
        else
            open(new File(info.getDir(), info.getName()));
    }

    /**
     * Desktop is AWT: called on the JavaFX thread it hangs the page on Linux (GTK), so it runs on
     * the Swing thread.
     */
    private static void open(File file) {
        SwingUtilities.invokeLater(() -> {
            try {
                Desktop.getDesktop().open(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The thresholds are strict, so exactly 1,024 prints 1024 Bytes and 1,536 prints 1.500 KB.
     * Values are divided as floats and formatted in the default locale.
     */
    public static String getFormattedLength(double length) {
        if (length < 0) {
            return "UnKnow";
        }
        if (length > GB) {
            return String.format("%.3f GB", (float) length / (float) GB);
        } else if (length > MB) {
            return String.format("%.3f MB", (float) length / (float) MB);
        } else if (length > KB) {
            return String.format("%.3f KB", (float) length / (float) KB);
        } else {
            // Values up to 1,024 are cut to a whole int.
            return String.format("%d Bytes", (int) length);
        }
    }
}
