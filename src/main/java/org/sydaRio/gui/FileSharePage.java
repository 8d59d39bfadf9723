/*
 * Hosts the JavaFX file-share page inside a Swing frame through a JFXPanel. Callers set the QR
 * image, task manager, paths, file controller and info list, then call createScene to load the
 * FXML and show the frame, then showFileShare to hand that state to the page controller. Each
 * method that uses the controller posts its work with Platform.runLater, which runs tasks in the
 * order they were submitted, so calls made after createScene find the controller set, while calls
 * made before it find it null.
 */
package org.sydaRio.gui;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.sydaRio.core.FileController;
import org.sydaRio.core.TaskManager;
import org.sydaRio.entity.FileInfo;

public class FileSharePage extends JFrame {

    private final JFXPanel panel = new JFXPanel();
    private FileSharePageController pageController;
    private FileController fileController;

    private String appDownPath;
    /**
     * getInfoList returns this list itself, so whatever callers add to it is what showFileShare
     * passes on.
     */
    private List<FileInfo> infoList = new ArrayList<>();
    private String pcPath;

    private Scene scene;
    private TaskManager taskManager;

    public static int init = 0;

    /**
     * Read when the scene is built, so setQrImage must come before createScene for the first QR
     * code to appear.
     */
    private Image qrImage;

    public FileSharePage() {
        setResizable(true);
    }

    public void setQrImage(Image qrImage) {
        this.qrImage = qrImage;
    }

    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    public void createScene() {

        // The FXML load and scene setup must run on the FX thread. The panel is then added and the
        // frame shown on the Swing thread once the panel has its scene.
        Platform.runLater(() -> {
            try {
                URL resource = getClass().getResource("/org/sydaRio/gui/fileShare.fxml");
                FXMLLoader fxmlLoader = new FXMLLoader();
                fxmlLoader.setLocation(resource);
                fxmlLoader.setBuilderFactory(new JavaFXBuilderFactory());
                Parent root = fxmlLoader.load();
                pageController = fxmlLoader.getController();
                // The scene takes the frame's size at this moment, so the frame should be sized
                // before createScene.
                scene = new Scene(root, getWidth(), getHeight());
                panel.setScene(scene);
                pageController.initQRCode(qrImage);
                pageController.showQRcode();
                // The task-list button starts hidden; hideList shows it again.
                pageController.btnTaskList.setVisible(false);
                pageController.panel.setPrefSize(getWidth(), getHeight());
                pageController.updateLanguage();
                SwingUtilities.invokeLater(() -> {
                    add(panel);
                    setVisible(true);
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void showFileShare() {
        Platform.runLater(() -> {
            // All state is pushed before init and showFileShare run, so both see the current list,
            // paths and managers.
            pageController.setFileInfos(infoList);
            pageController.setPath(appDownPath);
            pageController.setPcPathStr(pcPath);
            pageController.setController(fileController);
            pageController.setTaskManager(taskManager);
            pageController.init();
            pageController.showFileShare();
        });
    }

    public void setAppDownPath(String appDownPath) {
        this.appDownPath = appDownPath;
    }

    public List<FileInfo> getInfoList() {
        return infoList;
    }

    public void setPcPath(String pcPath) {
        this.pcPath = pcPath;
    }

    public void setFileController(FileController fileController) {
        this.fileController = fileController;
    }

    public void hideList() {
        Platform.runLater(() -> {
            pageController.btnTaskList.setVisible(true);
            pageController.showQRcode();
        });
    }

    public void updateQRImage(Image image) {
        // The field is kept as well, so a scene built later starts with the new image.
        qrImage = image;
        Platform.runLater(() -> pageController.initQRCode(qrImage));
    }

    public void updateLanguage() {
        Platform.runLater(() -> pageController.updateLanguage());
    }

}
