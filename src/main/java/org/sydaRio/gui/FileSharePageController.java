/*
 * Drives a JavaFX file-sharing page with four parts: a browser for a connected app device, listed
 * through FileController.getFileList; a browser for the local file system, read with java.io.File;
 * a transfer list split into unfinished, completed and stopped VBoxes; and a QR-code page. The
 * choosePane and chooseTransferPane properties record what is shown, and their listeners switch
 * visibility. enterDir, getParentDir and refreshDir branch on choosePane to act on the app side or
 * the PC side. Callers set the task manager, controller, app path, app listing and PC path before
 * calling init. addTask passes checked files to addUnComplete, which queues them with the
 * controller and moves each row as its status changes.
 */
package org.sydaRio.gui;

import com.jfoenix.controls.JFXButton;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Paint;
import javafx.util.Callback;

import javax.swing.SwingUtilities;

import org.sydaRio.core.FileController;
import org.sydaRio.core.TaskManager;
import org.sydaRio.entity.FileInfo;
import org.sydaRio.entity.ItemInfo;
import org.sydaRio.util.FileShareUtil;
import org.belvatro.xdman.gui.MainWindow;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.down.DownUtil;

public class FileSharePageController {

    //组件
    @FXML
    AnchorPane pcPane;
    @FXML
    AnchorPane appPane;
    @FXML
    AnchorPane transferPane;
    @FXML
    ScrollPane unCompletePane;
    @FXML
    ScrollPane completePane;
    @FXML
    ScrollPane stopPane;
    @FXML
    TableView<FileInfo> appFileList;
    @FXML
    TableView<FileInfo> pcFileList;
    @FXML
    VBox unCompleted;
    @FXML
    VBox completed;
    @FXML
    VBox stopTask;
    @FXML
    TableColumn selectColumn;
    @FXML
    TableColumn nameColumn;
    @FXML
    TableColumn sizeColumn;
    @FXML
    TableColumn iconColumn;
    @FXML
    TableColumn timeColumn;
    @FXML
    TableColumn typeColumn;
    @FXML
    JFXButton addTaskBtn;
    @FXML
    JFXButton appBtn;
    @FXML
    JFXButton pcBtn;
    @FXML
    JFXButton back;
    @FXML
    JFXButton refresh;
    @FXML
    HBox appPath;
    @FXML
    AnchorPane panel;

    @FXML
    TableColumn pcSelectColumn;
    @FXML
    TableColumn pcNameColumn;
    @FXML
    TableColumn pcSizeColumn;
    @FXML
    TableColumn pcIconColumn;

    @FXML
    TableColumn pcTimeColumn;
    @FXML
    TableColumn pcTypeColumn;

    @FXML
    ImageView backImage;
    @FXML
    ImageView refreshImage;

    @FXML
    HBox pcPath;
    @FXML
    JFXButton taskPage;
    @FXML
    JFXButton pcBack;
    @FXML
    JFXButton pcRefresh;
    @FXML
    ImageView pcBackImage;
    @FXML
    ImageView pcRefreshImage;

    @FXML
    ImageView qrCodeImage;
    @FXML
    JFXButton btn_uncompleted;
    @FXML
    JFXButton btn_completed;
    @FXML
    JFXButton btn_stop;
    @FXML
    JFXButton backQRBtn;
    @FXML
    JFXButton btnTaskList;
    @FXML
    Label downApp;
    @FXML
    Label useHelp;
    @FXML
    Label taskNum;
    @FXML
    Label point;
    @FXML
    GridPane fileSharePage;
    @FXML
    GridPane QRCode;

    //比较器
    private Comparator<FileInfo> infoComparator;
    //app 当前目录下的文件
    private List<FileInfo> fileInfos;
    //app 当前所处目录
    private String path;
    //文件列表的controller
    private FileController controller;
    //当前处于哪个面板中
    private IntegerProperty choosePane = new SimpleIntegerProperty(0);
    /**
     * Values stored in choosePane and switched on by selectPane; the transfer-list values 3 to 5
     * below are kept in chooseTransferPane instead.
     */
    private static final int APP_PANE = 0;
    private static final int PC_PANE = 1;
    private static final int TRANSFER = 2;
    //当前处于任务列表的哪个面板中
    private static final int UNCOMPLETE = 3;
    private static final int COMPLETED = 4;
    private static final int STOP = 5;
    /**
     * Starts at UNCOMPLETE. A property notifies only on a change, so setting UNCOMPLETE again does
     * nothing, which is why selectPane restyles the tab buttons itself when the transfer pane
     * opens.
     */
    private IntegerProperty chooseTransferPane = new SimpleIntegerProperty(UNCOMPLETE);
    //本机当前所处路径的字符串，为"/"时表示显示磁盘根列表
    private String pcPathStr;
    //当前PC目录下的上一级
    private String pcParent;
    //当前PC目录下的文件
    private List<FileInfo> pcInfos = new ArrayList<>();
    //任务管理器
    private TaskManager taskManager;
    /**
     * Icons for addTaskBtn, built once and reused. init makes download, and selectPane builds
     * either icon the first time its pane is shown while the field is still null.
     */
    private ImageView upload;
    private ImageView download;
    //init在每次连接时都会运行，行选择监听只添加一次，否则两个监听会把勾选立即取消
    private boolean selectionListened;
    //使用帮助与App下载页面的url
    private static String userUrl = "http://www.fileshare.example/userNotice/showPage.html?conid=63";
    private static String downYundown = "http://www.fileshare.example/userNotice/showPage.html?conid=48";


    /**
     * The listeners touch FXML fields, so they rely on the properties changing only after
     * FXMLLoader has injected those fields.
     */
    public FileSharePageController() {
        choosePane.addListener((observable, oldValue, newValue) -> {
            if (oldValue.intValue() == newValue.intValue()) {
                return;
            }
            hideAndShow(oldValue.intValue(), newValue.intValue());
        });
        chooseTransferPane.addListener((observable, oldValue, newValue) -> {
            if (oldValue.intValue() == newValue.intValue()) {
                return;
            }
            // Each branch sets the visibility of the list panes and restyles the three tab
            // buttons, the chosen one white and the others transparent; for example, showCompleted
            // from the unfinished list hides unCompletePane and shows completePane.
            if (newValue.intValue() == COMPLETED) {
                unCompleted.setVisible(false);
                completed.setVisible(true);
                completePane.setVisible(true);
                unCompletePane.setVisible(false);
                stopPane.setVisible(false);
                btn_completed.setStyle("-fx-background-color: white");
                btn_uncompleted.setStyle("-fx-background-color: transparent");
                btn_stop.setStyle("-fx-background-color: transparent");
            } else if (newValue.intValue() == UNCOMPLETE) {
                unCompleted.setVisible(true);
                completed.setVisible(false);
                unCompletePane.setVisible(true);
                completePane.setVisible(false);
                stopPane.setVisible(false);
                btn_uncompleted.setStyle("-fx-background-color: white");
                btn_completed.setStyle("-fx-background-color: transparent");
                btn_stop.setStyle("-fx-background-color: transparent");
            }
            // A separate if rather than an else branch; it hides both the unfinished and completed
            // lists and shows stopTask together with its pane.
            if (newValue.intValue() == STOP) {
                unCompleted.setVisible(false);
                completed.setVisible(false);
                unCompletePane.setVisible(false);
                completePane.setVisible(false);
                stopPane.setVisible(true);
                stopTask.setVisible(true);
                btn_uncompleted.setStyle("-fx-background-color: transparent");
                btn_completed.setStyle("-fx-background-color: transparent");
                btn_stop.setStyle("-fx-background-color: white");
            }
        });
    }

    /*
    初始化二维码
     */
    public void initQRCode(Image image) {
        // Clearing first makes the image property change even when the same Image object is passed
        // again.
        qrCodeImage.setImage(null);
        qrCodeImage.setImage(image);
        // Hover turns the two link labels light blue and back to black; a click opens the matching
        // page in the browser.
        downApp.setOnMouseEntered(event -> {
            downApp.setTextFill(Paint.valueOf("#67c5ff"));
        });
        downApp.setOnMouseExited(event -> {
            downApp.setTextFill(Paint.valueOf("black"));
        });
        useHelp.setOnMouseEntered(event -> {
            useHelp.setTextFill(Paint.valueOf("#67c5ff"));
        });
        useHelp.setOnMouseExited(event -> {
            useHelp.setTextFill(Paint.valueOf("black"));
        });
        // The browser is opened through AWT and Swing, so on the Swing thread: on the JavaFX
        // thread Desktop hangs the page on Linux (GTK).
        downApp.setOnMouseClicked(event -> {
            SwingUtilities.invokeLater(() -> MainWindow.mainWindow.openWithBrowser(downYundown, true));
        });
        useHelp.setOnMouseClicked(event -> {
            SwingUtilities.invokeLater(() -> MainWindow.mainWindow.openWithBrowser(userUrl, true));
        });
    }

    /*
     显示二维码页面
     */
    public void showQRcode() {
        // showTransfer switches choosePane to the transfer pane, so the task list sits beside the
        // QR code; the app and PC buttons are hidden and only the back button is shown.
        QRCode.setVisible(true);
        backQRBtn.setVisible(true);
        appBtn.setVisible(false);
        pcBtn.setVisible(false);
        showTransfer();
        fileSharePage.setVisible(false);
    }

    /*
    退出二维码页面
     */
    public void showFileShare() {
        // Reverses showQRcode and returns to the app browser through showAppList, whose listener
        // fires only if another pane was showing.
        fileSharePage.setVisible(true);
        backQRBtn.setVisible(false);
        appBtn.setVisible(true);
        pcBtn.setVisible(true);
        showAppList();
        QRCode.setVisible(false);
    }


    public void setTaskManager(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    /**
     * Holds the list shown in the app table; updateApp and the navigation methods sort it in
     * place, and addTask reads its check boxes.
     */
    public void setFileInfos(List<FileInfo> fileInfos) {
        this.fileInfos = fileInfos;
    }

    public String getPath() {
        return path;
    }

    /**
     * The app path is kept as URL-encoded segments joined by "/", as enterDir builds it, and both
     * "" and "/" stand for the app root.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public void setController(FileController controller) {
        this.controller = controller;
    }

    /**
     * Must be set before init, because updatePc builds a File from it; on Windows the value "/"
     * selects the disk list.
     */
    public void setPcPathStr(String pcPathStr) {
        this.pcPathStr = pcPathStr;
    }

    /*
    进行初始化
     */
    public void init() {
        // Resets the panes to the app browser, sets up both tables and both breadcrumbs, and fills
        // them. The setters must therefore have run first: updatePc needs pcPathStr, and updateApp
        // needs path and fileInfos.
        appPane.setVisible(true);
        pcPane.setVisible(false);
        transferPane.setVisible(false);
        //左边
        selectColumn.setCellFactory(new Callback<TableColumn<FileInfo, CheckBox>, TableCell<FileInfo, CheckBox>>() {

            @Override
            public TableCell<FileInfo, CheckBox> call(TableColumn<FileInfo, CheckBox> param) {
                return new TableCell<FileInfo, CheckBox>() {
                    private CheckBox checkBox;

                    @Override
                    protected void updateItem(CheckBox item, boolean empty) {
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            if (checkBox == null) {
                                checkBox = item;
                            }
                            setGraphic(item);
                            setText(null);
                        }
                    }

                    @Override
                    public void updateSelected(boolean selected) {
                        // Copies the cell's selected state into its check box before the usual
                        // selection update.
                        checkBox.selectedProperty().set(selected);
                        super.updateSelected(selected);
                    }
                };
            }


        });
        // Looks up the icon by the file's extension, the same ext value the type column shows, and
        // scales it to 20 by 20.
        iconColumn.setCellFactory(param -> new TableCell<FileInfo, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(null);
                    ImageView imageView = new ImageView(FileShareUtil.getFileShareImage(item));
                    imageView.setFitWidth(20);
                    imageView.setFitHeight(20);
                    setGraphic(imageView);
                }
            }
        });

        sizeColumn.setCellFactory(param -> new TableCell<FileInfo, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // Folders and drives carry a size of -1, so their size cell is empty; a 0-byte
                    // file still shows its formatted length.
                    if (item < 0) {
                        setText(null);
                    } else {
                        setText(FileShareUtil.getFormattedLength(item));
                    }
                    setGraphic(null);
                }
            }
        });

        typeColumn.setCellFactory(param -> new TableCell<FileInfo, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // FOLDER shows the word for folder; any other extension is followed by the
                    // word for file, so "txt" reads as "txt文件".
                    if (item.equals(FileInfo.FOLDER)) {
                        setText("文件夹");
                    } else {
                        setText(item + "文件");
                    }
                    setGraphic(null);
                }
            }
        });
        timeColumn.setCellFactory(param -> new TableCell<FileInfo, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    // The time is a millisecond timestamp, which is what File.lastModified gives
                    // on the PC side, shown in local time as year-month-day hours:minutes:seconds.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    setText(sdf.format(item));
                    setGraphic(null);
                }
            }
        });

        // PropertyValueFactory reads each column from the FileInfo getter of the same name, such
        // as getCheckBox or getExt; the icon and type columns both read ext.
        selectColumn.setCellValueFactory(new PropertyValueFactory("checkBox"));
        iconColumn.setCellValueFactory(new PropertyValueFactory("ext"));
        nameColumn.setCellValueFactory(new PropertyValueFactory("name"));
        sizeColumn.setCellValueFactory(new PropertyValueFactory("size"));
        timeColumn.setCellValueFactory(new PropertyValueFactory("time"));
        typeColumn.setCellValueFactory(new PropertyValueFactory("ext"));

        // Selecting a file flips its selected flag; folders are never flipped, since they are
        // opened by double-click instead of queued.
        if (!selectionListened)
        appFileList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (observable == null || observable.getValue() == null) {
                return;
            }
            FileInfo info = observable.getValue();
            if (!info.isDir()) {
                info.setSelected(!info.isSelected());
            }
        });
        // Each row opens a folder on double-click. encode is true, so on the app side each segment
        // of the item's path is URL-encoded before listing; the PC side ignores encode.
        appFileList.setRowFactory(param -> {
            TableRow<FileInfo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    FileInfo item = row.getItem();
                    if (item.isDir()) {
                        enterDir(item.getPath(), true);
                    }
                }
            });
            return row;
        });


        //右边
        pcSelectColumn.setCellFactory(new Callback<TableColumn<FileInfo, CheckBox>, TableCell<FileInfo, CheckBox>>() {
            @Override
            public TableCell<FileInfo, CheckBox> call(TableColumn<FileInfo, CheckBox> param) {
                return new TableCell<FileInfo, CheckBox>() {
                    private CheckBox checkBox;

                    @Override
                    protected void updateItem(CheckBox item, boolean empty) {
                        if (empty) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // Takes the check box of each item it is given, so a reused cell
                            // toggles the box of the file it currently shows.
                            checkBox = item;
                            setGraphic(item);
                            setText(null);
                        }
                    }

                    @Override
                    public void updateSelected(boolean selected) {
                        checkBox.selectedProperty().set(selected);
                        super.updateSelected(selected);
                    }
                };
            }


        });
        pcIconColumn.setCellFactory(param -> new TableCell<FileInfo, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    setText(null);
                    ImageView imageView = new ImageView(FileShareUtil.getFileShareImage(item));
                    imageView.setFitWidth(20);
                    imageView.setFitHeight(20);
                    setGraphic(imageView);
                }
            }
        });

        pcSizeColumn.setCellFactory(param -> new TableCell<FileInfo, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (item < 0) {
                        setText(null);
                    } else {
                        setText(FileShareUtil.getFormattedLength(item));
                    }
                    setGraphic(null);
                }
            }
        });

        pcTypeColumn.setCellFactory(param -> new TableCell<FileInfo, String>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    if (item.equals(FileInfo.FOLDER)) {
                        setText("文件夹");
                    } else if (item.equals(FileInfo.root)) {
                        setText("磁盘");
                    } else {
                        setText(item + "文件");
                    }
                    setGraphic(null);
                }
            }
        });
        pcTimeColumn.setCellFactory(param -> new TableCell<FileInfo, Long>() {
            @Override
            protected void updateItem(Long item, boolean empty) {
                if (empty) {
                    setText(null);
                    setGraphic(null);
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    setText(sdf.format(item));
                    setGraphic(null);
                }
            }
        });

        pcSelectColumn.setCellValueFactory(new PropertyValueFactory("checkBox"));
        pcIconColumn.setCellValueFactory(new PropertyValueFactory("ext"));
        pcNameColumn.setCellValueFactory(new PropertyValueFactory("name"));
        pcSizeColumn.setCellValueFactory(new PropertyValueFactory("size"));
        pcTimeColumn.setCellValueFactory(new PropertyValueFactory("time"));
        pcTypeColumn.setCellValueFactory(new PropertyValueFactory("ext"));

        if (!selectionListened)
        pcFileList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (observable == null || observable.getValue() == null) {
                return;
            }
            FileInfo info = observable.getValue();
            if (!info.isDir()) {
                info.setSelected(!info.isSelected());
            }
        });
        // Set only after both tables' selection listeners are in place, so later init runs add
        // neither listener again.
        selectionListened = true;
        pcFileList.setRowFactory(param -> {
            TableRow<FileInfo> row = new TableRow<>();
            row.setOnMouseClicked(event -> {
                if (event.getClickCount() == 2 && (!row.isEmpty())) {
                    FileInfo item = row.getItem();
                    if (item.isDir()) {
                        enterDir(item.getPath(), true);
                    }
                }
            });
            return row;
        });
        // Keeps the badge equal to the number of unfinished task rows and hides it at zero, for
        // example when the last row is removed.
        unCompleted.getChildren().addListener((ListChangeListener) c -> {
            int size = unCompleted.getChildren().size();
            if (size > 0) {
                taskNum.setText(size + "");
                taskNum.setVisible(true);
            } else {
                taskNum.setVisible(false);
            }
        });
        // The PC list is filled before the app list. On Windows with pcPathStr "/", updatePc
        // returns at once and leaves the PC table as it was.
        updatePc();
        updateApp();
        back.setText(null);
        refresh.setText(null);
        backImage.setImage(FileShareUtil.getImgByExt("back.png"));
        refreshImage.setImage(FileShareUtil.getImgByExt("refresh.png"));
        pcBack.setText(null);
        pcRefresh.setText(null);
        pcBackImage.setImage(FileShareUtil.getImgByExt("back.png"));
        pcRefreshImage.setImage(FileShareUtil.getImgByExt("refresh.png"));
        download = new ImageView(FileShareUtil.getImgByExt("download.png"));
        download.setFitHeight(15);
        download.setFitWidth(15);
        addTaskBtn.setGraphic(download);

        ImageView image = new ImageView(FileShareUtil.getImgByExt("pc.png"));
        image.setFitHeight(15);
        image.setFitWidth(15);

        ImageView app = new ImageView(FileShareUtil.getImgByExt("phone.png"));
        app.setFitHeight(15);
        app.setFitWidth(15);
        appBtn.setGraphic(app);

        pcBtn.setGraphic(image);
        // Only showQRcode shows the QR back button, and the badge stays hidden until the first
        // unfinished task is added.
        backQRBtn.setVisible(false);
        taskNum.setVisible(false);
        unCompleted.setFillWidth(true);
        completed.setFillWidth(true);
        stopTask.setFillWidth(true);
        stopPane.setVisible(false);
    }

    /*
       更新移动设备视图
       */
    public void updateApp() {
        // Rebuilds the app table from fileInfos: it clears the rows, redraws the breadcrumb from
        // path, sorts the list in place and adds its items.
        try {
            appFileList.getItems().clear();
            updateAppPath();
            sortFileList(fileInfos);
            appFileList.getItems().addAll(FXCollections.observableList(fileInfos));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /*
    更新PC端视图
     */
    private void updatePc() {
        // On Windows "/" marks the disk list filled by getPCRoot, so there is no directory to list
        // here; elsewhere "/" is the one root and is listed.
        if ("/".equals(pcPathStr) && File.separatorChar == '\\') {
            return;
        }
        // listFiles also returns null when the path is not a directory, which likewise gives an
        // empty table.
        File file = new File(pcPathStr);
        // getParent is null at a file-system root, which makes the back button show the disk list.
        pcParent = file.getParent();
        File[] files = file.listFiles();
        //无法读取的目录按空目录处理
        if (files == null) {
            files = new File[0];
        }
        // pcInfos is cleared and refilled in place, so addTask reads the same rows the table now
        // shows.
        pcInfos.clear();
        for (File f : files) {
            FileInfo info = new FileInfo();
            info.setParent(file.getPath());
            info.setName(f.getName());
            info.setPath(f.getPath());
            info.setIsDir(f.isDirectory());

            if (f.isDirectory()) {
                info.setExt(FileInfo.FOLDER);
                info.setSize(-1L);
            } else {
                // The extension is the text after the last dot, so "a.tar.gz" gives "gz" and
                // ".bashrc" gives "bashrc"; a name with no dot, such as "Makefile", is used whole.
                if (f.getName().contains(".")) {
                    info.setExt(f.getName().substring(f.getName().lastIndexOf(".") + 1));
                } else {
                    info.setExt(f.getName());
                }
                info.setSize(f.length());
            }
            info.setTime(f.lastModified());
            pcInfos.add(info);
        }
        // Sorting before the table is filled puts folders first; the breadcrumb is redrawn last
        // from pcPathStr.
        sortFileList(pcInfos);
        pcFileList.getItems().clear();
        pcFileList.getItems().addAll(pcInfos);
        updatePcPath();
    }

    /*
       跟新当pc端路径
       */
    private void updatePcPath() {
        // Builds the PC breadcrumb: a computer icon that opens the disk list, then for each path
        // segment an arrow that goes to the segment's parent and a button that goes to the segment
        // itself.
        if (pcPathStr == null) {
            return;
        }
        pcPath.getChildren().clear();
        //将\替换成/，以便按/分割
        String s = pcPathStr.replaceAll("\\\\", "/");
        // For "C:\Users\me" this gives "C:", "Users" and "me", and mypath grows to "/C:",
        // "/C:/Users" and "/C:/Users/me"; enterDir strips the leading slash again. On Linux
        // "/home/me" splits with a leading empty segment, which is skipped.
        String[] dirs = s.split("/");
        StringBuilder mypath = new StringBuilder();
        //添加的是一张台式机的图标
        ImageView image = new ImageView(FileShareUtil.getImgByExt("pc.png"));
        image.setFitHeight(15);
        image.setFitWidth(15);
        JFXButton pc = new JFXButton("", image);
        pc.setOnAction(event -> getPCRoot());
        pc.setPrefHeight(40);
        pcPath.getChildren().add(pc);
        for (String dir : dirs) {
            String dirParent = mypath.toString();
            if (dir.trim().equals("")) {
                continue;
            }
            mypath.append("/").append(dir);
            String dirPath = mypath.toString();
            ImageView imageView = new ImageView();
            imageView.setImage(FileShareUtil.getImgByExt("nextDir.png"));
            imageView.setFitHeight(10);
            imageView.setFitWidth(10);
            JFXButton split = new JFXButton("", imageView);

            JFXButton dl = new JFXButton(dir);
            // dirParent is empty only for the first segment, whose arrow opens the disk list; in
            // the example above, the arrow before "Users" enters "/C:".
            split.setOnAction(event -> {
                if (dirParent == null || "".equals(dirParent)) {
                    getPCRoot();
                } else {
                    enterDir(dirParent, false);
                }
            });
            dl.setOnAction(event -> enterDir(dirPath, false));
            split.setPrefHeight(40);
            dl.setPrefHeight(40);
            pcPath.getChildren().add(split);
            pcPath.getChildren().add(dl);
        }
    }

    /*
      跟新当前路径
      */
    private void updateAppPath() throws UnsupportedEncodingException {
        // Builds the app breadcrumb the same way as updatePcPath, starting from a phone icon
        // instead of the computer icon.
        if (path == null) {
            return;
        }
        appPath.getChildren().clear();
        // Each segment stays URL-encoded in the button paths and is decoded only for the label, so
        // "My+Docs" is shown as "My Docs". The arrow before the first segment passes "", which
        // enterDir treats as the app root.
        String[] dirs = path.split("/");
        StringBuilder mypath = new StringBuilder();
        ImageView image = new ImageView(FileShareUtil.getImgByExt("phone.png"));
        image.setFitHeight(15);
        image.setFitWidth(15);
        JFXButton phone = new JFXButton("", image);
        phone.setPrefHeight(40);
        // enterDir reduces "/" to the empty string, which is the app root path.
        phone.setOnAction(event -> enterDir("/", false));
        appPath.getChildren().add(phone);
        for (String dir : dirs) {
            String dirparent = mypath.toString();
            if (dir.trim().equals("")) {
                continue;
            }
            mypath.append("/").append(dir);
            String dirpath = mypath.toString();
            ImageView imageView = new ImageView();
            imageView.setImage(FileShareUtil.getImgByExt("nextDir.png"));
            imageView.setFitHeight(10);
            imageView.setFitWidth(10);
            JFXButton split = new JFXButton("", imageView);
            JFXButton dl = new JFXButton(URLDecoder.decode(dir, "UTF-8"));
            // For path "/a/b", the arrow before "b" enters "/a" and the "b" button enters "/a/b".
            // Both pass encode false, since the segments are already encoded.
            split.setOnAction(event -> enterDir(dirparent, false));
            dl.setOnAction(event -> enterDir(dirpath, false));
            split.setPrefHeight(40);
            dl.setPrefHeight(40);
            appPath.getChildren().add(split);
            appPath.getChildren().add(dl);

        }
    }

    /*
     点击返回按钮执行事件
     */
    public void getParentDir() {
        // Back button. On the app side it trims the last segment of path and lists the result
        // through the controller; on the other panes it climbs to pcParent.
        if (choosePane.get() == APP_PANE) {
            //path为/或者不包含/时不做处理
            if (path.contains("/") && (!"/".equals(path))) {
                // For "/a/b" the new path is "/a". For "/a" the empty remainder becomes "/", the
                // app root. At "/" or "" nothing happens.
                String newPath = path.substring(0, path.lastIndexOf("/"));
                if (newPath.equals("")) {
                    newPath = "/";
                }
                fileInfos = (List<FileInfo>) controller.getFileList(newPath).get("fileList");
                sortFileList(fileInfos);
                appFileList.getItems().clear();
                appFileList.getItems().addAll(FXCollections.observableList(fileInfos));
                setPath(newPath);
                try {
                    updateAppPath();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // At a root, or after getPCRoot, there is no parent, so the disk list is shown;
            // otherwise the parent becomes the current PC path and is listed.
            if (pcParent == null) {
                getPCRoot();
                return;
            }
            setPcPathStr(pcParent);
            updatePc();
        }
    }

    /*
     刷新当前目录
     */
    public void refreshDir() {
        // Asks the controller again for the current app path, or relists the PC directory. While
        // the Windows disk list is shown, updatePc returns at once, so the drive list is not
        // reread.
        if (choosePane.get() == APP_PANE) {
            fileInfos = (List<FileInfo>) controller.getFileList(path).get("fileList");
            sortFileList(fileInfos);
            appFileList.getItems().clear();
            appFileList.getItems().addAll(FXCollections.observableList(fileInfos));
        } else {
            updatePc();
        }
    }

    /*
       进入某一个file或者文件夹
       * */
    public void enterDir(String path, boolean encode) {
        // On the app side the path is rebuilt from its non-empty segments, so "/" and "" both
        // become "" and "//a//b" becomes "/a/b"; the new listing replaces the table before path
        // and breadcrumb are updated.
        if (choosePane.get() == APP_PANE) {
            String[] split = path.split("/");
            path = "";
            for (String dir : split) {
                if (dir.trim().equals("")) {
                    continue;
                }
                // With encode true each segment is URL-encoded, so "/My Docs" becomes "/My+Docs";
                // breadcrumb paths are already encoded and pass false.
                if (encode) {
                    try {
                        dir = URLEncoder.encode(dir, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                path = path + "/" + dir;
            }
            // The "fileList" entry of the controller's result is taken as the listing, sorted in
            // place and shown.
            fileInfos = (List<FileInfo>) controller.getFileList(path).get("fileList");
            sortFileList(fileInfos);
            appFileList.getItems().clear();
            appFileList.getItems().addAll(FXCollections.observableList(fileInfos));
            setPath(path);
            try {
                updateAppPath();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            // On Windows a bare "/" is the disk list and is ignored here; the computer icon
            // reaches it through getPCRoot.
            if (path.equals("/") && File.separatorChar == '\\') {
                return;
            }
            // The PC breadcrumb builds paths with a leading slash, such as "/C:/Users/me", so the
            // slash is stripped here, giving "C:/Users/me" with parent "C:/Users"; an absolute
            // path such as "/home/me" keeps it. On Windows a bare "/" is the disk list and is
            // handled by getPCRoot instead; elsewhere it is the root directory.
            if (path.startsWith("/") && !new File(path).isAbsolute()) {
                path = path.substring(1);
            }
            if (path.contains("/")) {
                pcParent = path.substring(0, path.lastIndexOf("/"));
            } else {
                pcParent = null;
                path = path + "//";
            }
            setPcPathStr(path);
            updatePc();
        }
    }

    /*
    将文件夹放在文件前面
     */
    private void sortFileList(List<FileInfo> list) {
        // Builds the comparator once and sorts the list in place. Folders come before files, and
        // each group is ordered by case-sensitive String.compareTo, so folders docs and Music with
        // files b.txt and A.txt sort as Music, docs, A.txt, b.txt.
        if (infoComparator == null) {
            infoComparator = (f1, f2) -> {
                if (f1.isDir() && f2.isDir()) {
                    return f1.getName().compareTo(f2.getName());
                }
                if (f1.isDir()) {
                    return -1;
                }
                if (f2.isDir()) {
                    return 1;
                }
                return f1.getName().compareTo(f2.getName());
            };
        }
        // The list must be modifiable, as List.sort reorders it in place.
        list.sort(infoComparator);
    }


    /**
     * Each show method only sets a property; its listener acts only when the value changes, so
     * showing the pane already on screen does nothing.
     */
    public void showAppList() {
        choosePane.set(APP_PANE);
    }

    public void showPcList() {
        choosePane.set(PC_PANE);
    }

    public void showTransfer() {
        choosePane.set(TRANSFER);
    }

    public void showUnCompleted() {
        chooseTransferPane.set(UNCOMPLETE);
    }

    public void showCompleted() {
        chooseTransferPane.set(COMPLETED);
    }

    public void showStop() {
        chooseTransferPane.set(STOP);
    }


    /**
     * Hides the pane that was showing and shows the chosen one; only the pane being shown sets
     * addTaskBtn.
     */
    private void hideAndShow(int oldPane, int newPane) {
        selectPane(oldPane, false);
        selectPane(newPane, true);
    }

    /**
     * For each pane it sets visibility and the tab button's colour. Showing the app pane labels
     * addTaskBtn as a download to the PC, showing the PC pane labels it as a send to the app, and
     * showing the transfer pane hides it.
     */
    private void selectPane(int pane, boolean show) {
        switch (pane) {
            case APP_PANE:
                appPane.setVisible(show);
                setSelectStyle(appBtn, show);
                if (show) {
                    addTaskBtn.setVisible(true);
                    if (download == null) {
                        download = new ImageView(FileShareUtil.getImgByExt("download.png"));
                        download.setFitHeight(15);
                        download.setFitWidth(15);
                    }
                    addTaskBtn.setGraphic(download);
                    addTaskBtn.setText(I18n.getMessage("downToPC"));
                }
                break;
            case PC_PANE:
                pcPane.setVisible(show);
                setSelectStyle(pcBtn, show);
                if (show) {
                    addTaskBtn.setVisible(true);
                    if (upload == null) {
                        upload = new ImageView(FileShareUtil.getImgByExt("upload.png"));
                        upload.setFitHeight(15);
                        upload.setFitWidth(15);
                    }
                    addTaskBtn.setGraphic(upload);
                    addTaskBtn.setText(I18n.getMessage("sendToApp"));
                }
                break;
            case TRANSFER:
                transferPane.setVisible(show);
                setSelectStyle(taskPage, show);
                if (show) {
                    addTaskBtn.setVisible(false);
                    // If chooseTransferPane is already UNCOMPLETE this set fires no listener, so
                    // the lines below restyle the buttons and panes themselves; stopTask is hidden
                    // each time the pane opens.
                    chooseTransferPane.set(UNCOMPLETE);
                    btn_uncompleted.setStyle("-fx-background-color: white");
                    btn_completed.setStyle("-fx-background-color: transparent");
                    unCompletePane.setVisible(true);
                    completed.setVisible(false);
                    completePane.setVisible(false);
                    stopPane.setVisible(false);
                    stopTask.setVisible(false);
                }
                break;
        }
    }

    /**
     * Blue text marks the tab of the shown pane and black text the others.
     */
    private void setSelectStyle(Button button, boolean show) {
        if (show) {
            button.setTextFill(Paint.valueOf("#67c5ff"));
        } else {
            button.setTextFill(Paint.valueOf("black"));
        }
    }

    /*
       点击下载或者上传按钮触发事件
       */
    public void addTask() {

        // Only the list behind the shown browser is scanned: fileInfos queues downloads from the
        // app, and pcInfos queues uploads from the PC. Folders are skipped, and each checked file
        // is unticked as it is queued, so a second click does not queue it again.
        if (choosePane.get() == APP_PANE) {
            for (FileInfo info : fileInfos) {
                if (info.isDir()) {
                    continue;
                }
                if (info.getCheckBox().isSelected()) {
                    info.getCheckBox().setSelected(false);
                    addUnComplete(info, ItemInfo.DOWNLOADFILE);
                }
            }
        } else {
            for (FileInfo info : pcInfos) {
                if (info.isDir()) {
                    continue;
                }
                if (info.getCheckBox().isSelected()) {
                    info.getCheckBox().setSelected(false);
                    addUnComplete(info, ItemInfo.UPLOADFILE);
                }
            }
        }
        // The transfer pane opens even when nothing was checked.
        showTransfer();
    }

    /*
    Khởi tạo file xuống hoặc lên
     */
    public void addUnComplete(FileInfo file, Integer type) {
        ItemInfo item;
        //移动设备传输到PC端
        if (type.intValue() == ItemInfo.DOWNLOADFILE) {
            // A download goes into the configured destination folder under the name that
            // DownUtil.getUniqueFileName returns for that folder and the file's name.
            item = new ItemInfo();
            item.setGid(taskManager.createGid());
            item.setLength(file.getSize());
            item.setStatus(ItemInfo.LINGING);
            item.setExt(file.getExt());
            item.setType(ItemInfo.DOWNLOADFILE);
            item.setDir(MainWindow.config.destdir);
            item.setName(DownUtil.getUniqueFileName(item.getDir(), file.getName()));
            //上传文件的情况
        } else {
            item = new ItemInfo();
            item.setGid(taskManager.createGid());
            item.setLength(file.getSize());
            item.setStatus(ItemInfo.LINGING);
            item.setExt(file.getExt());
            item.setType(ItemInfo.UPLOADFILE);
            // An upload keeps the local file's full path as its dir and the file's own name as its
            // name.
            item.setDir(file.getPath());
            item.setName(file.getName());
        }
        // The status listener is attached before the controller receives the task, so a status
        // change made while the task is queued is still seen.
        TaskItem taskItem = new TaskItem(item, this);
        item.statusProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.intValue() == ItemInfo.COMPLETE) {
                // The moves are posted to the JavaFX thread, as status changes on the task's thread.
                Platform.runLater(() -> {
                    // The contains check moves a row only while it is unfinished, so a row already
                    // moved or deleted is not added back; index 0 puts the newest finished task at
                    // the top.
                    if (unCompleted.getChildren().contains(taskItem)) {
                        unCompleted.getChildren().remove(taskItem);
                        completed.getChildren().add(0, taskItem);
                    }
                });
            }
            if (newValue.intValue() == ItemInfo.STOPED || newValue.intValue() == ItemInfo.ERROR) {
                Platform.runLater(() -> {
                    if (unCompleted.getChildren().contains(taskItem)) {
                        unCompleted.getChildren().remove(taskItem);
                        stopTask.getChildren().add(0, taskItem);
                    }
                });
            }
        });

        // Appending keeps unfinished tasks in the order they were added and updates the count
        // badge through its listener.
        unCompleted.getChildren().add(unCompleted.getChildren().size(), taskItem);

        // The controller receives both the task record and the FileInfo it was built from.
        if (item.getType() == ItemInfo.UPLOADFILE) {
            controller.addToUploadTask(item, file);
        } else {
            controller.addToDownTask(item, file);
        }
    }

    public void getPCRoot() {
        // "/" marks the disk-list view for updatePc on Windows. Drives have no parent and a
        // size of -1, and their names come from File.toString, as in "C:\".
        pcPathStr = "/";
        pcParent = null;
        // Each root from File.listRoots becomes one row, so on Linux there is a single row for
        // "/". updatePcPath then finds no segments in "/" and shows only the computer icon.
        File[] files = File.listRoots();
        pcInfos.clear();
        for (File f : files) {
            FileInfo info = new FileInfo();
            info.setParent(null);
            info.setName(f.toString());
            info.setPath(f.getPath());
            info.setIsDir(f.isDirectory());
            info.setExt(FileInfo.root);
            info.setTime(f.lastModified());
            info.setSize(-1L);
            pcInfos.add(info);
        }
        sortFileList(pcInfos);
        pcFileList.getItems().clear();
        pcFileList.getItems().addAll(pcInfos);
        updatePcPath();
    }

    public void delete(TaskItem info) {
        // Removes the row from whichever of the three lists holds it; a row that is in none of
        // them is ignored.
        if (unCompleted.getChildren().contains(info)) {
            unCompleted.getChildren().remove(info);
        }
        if (completed.getChildren().contains(info)) {
            completed.getChildren().remove(info);
        }
        if (stopTask.getChildren().contains(info)) {
            stopTask.getChildren().remove(info);
        }

    }

    /**
     * Only swaps the two pages; unlike showQRcode it leaves the buttons and the chosen pane as
     * they are.
     */
    public void backQR() {
        QRCode.setVisible(true);
        fileSharePage.setVisible(false);

    }

    /**
     * Shows the file-sharing page again without changing the chosen pane or the buttons.
     */
    public void showTaskList() {

        QRCode.setVisible(false);
        fileSharePage.setVisible(true);
    }

    public void updateLanguage() {
        // The point and download messages are formatted with the app name as their argument.
        point.setText(MessageFormat.format(I18n.getMessage("point"), MainWindow.appName));
        useHelp.setText(I18n.getMessage("fileShareHelp"));
        downApp.setText(MessageFormat.format(I18n.getMessage("downApp"), MainWindow.appName));
        appBtn.setText(I18n.getMessage("chooseAppFile"));
        pcBtn.setText(I18n.getMessage("choosePcFile"));
        // addTaskBtn is hidden on the transfer pane, so its text is reset only for the two
        // browsers; selectPane sets it again when a browser is shown.
        if (choosePane.get() == APP_PANE) {
            addTaskBtn.setText(I18n.getMessage("downToPC"));
        } else if (choosePane.get() == PC_PANE) {
            addTaskBtn.setText(I18n.getMessage("sendToApp"));
        }
        backQRBtn.setText(I18n.getMessage("back"));
        btnTaskList.setText(I18n.getMessage("taskList"));
        btn_uncompleted.setText(I18n.getMessage("unfinished"));
        btn_completed.setText(I18n.getMessage("completeList"));
        btn_stop.setText(I18n.getMessage("btn_Stop"));
        taskPage.setText(I18n.getMessage("taskList"));
    }
}
