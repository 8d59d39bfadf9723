/*
 * Drives the file share page end to end. openPage fills the download folder and a temporary phone
 * folder, opens the page from the main window, and decodes the page's QR image until it ends with
 * the share's key. Tests touch the JavaFX scene only through fx, which runs each lookup or control
 * action on the JavaFX thread and waits for it, and through helpers that read tables, fire buttons
 * and read task lists by node id. The scene, the QR text and the current PhoneApp are shared, and
 * later tests rely on what earlier ones left: the A(1).txt and A(2).txt names, the stopped rows
 * and the connected phone.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;

import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.sydaRio.entity.FileInfo;
import org.sydaRio.gui.FileSharePage;

import com.sun.net.httpserver.HttpServer;

import stubs.PhoneApp;

/**
 * The file share as a user has it: the account menu's page, the phone app (stubs/PhoneApp.java)
 * scanning its QR code, then the page driven through its controls. The methods run in name order,
 * one session.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FileShareTest {
    /**
     * phoneDir is what the first PhoneApp serves; dest is the program's download folder, read from
     * config.destdir.
     */
    static File phoneDir, dest;
    /**
     * 200000 random bytes from seed 1, written as "Music Box/my song.mp3".
     */
    static byte[] song = new byte[200000];
    static Scene scene;
    /**
     * The decoded QR text; a_ parses its port from it, and each PhoneApp is built from it.
     */
    static String qr;
    /**
     * The phone currently connected; tests that reconnect replace it and stop the old one, and
     * stopPhone stops whichever is left.
     */
    static PhoneApp phone;

    @BeforeClass
    public static void openPage() throws Exception {
        AppFixture.newHome();
        AppFixture.openWindow();
        AppFixture.setVip("tester");
        dest = new File(MainWindow.config.destdir);
        new File(dest, "sub").mkdirs();
        // "to the phone" is 12 bytes and "removed before sending" is 22, the sizes the completed
        // and stopped task rows later show.
        Files.write(new File(dest, "sub/inner.txt").toPath(), "to the phone".getBytes());
        Files.write(new File(dest, "sub/gone.txt").toPath(), "removed before sending".getBytes());
        phoneDir = Files.createTempDirectory("phone").toFile();
        // The phone root thus holds Music Box, Pics and A.txt, the listing b_ asserts.
        new File(phoneDir, "Music Box").mkdirs();
        new File(phoneDir, "Pics").mkdirs();
        new Random(1).nextBytes(song);
        Files.write(new File(phoneDir, "Music Box/my song.mp3").toPath(), song);
        Files.write(new File(phoneDir, "A.txt").toPath(), "hello phone!".getBytes());

        // Runs on the Swing thread; invokeAndWait returns only after the click has been
        // dispatched.
        SwingUtilities.invokeAndWait(() -> {
            MainWindow.repainMainwindow();
            MainWindow.mainWindow.fileShareItem.doClick();
        });
        // Polls for up to 60 s, until a visible FileSharePage has a JFXPanel with a scene.
        AppFixture.waitFor(() -> (scene = scene()) != null, 60);
        String key = MainWindow.mainWindow.fileShare.getKey();
        // The image may be shown before it carries the current key, so decoding repeats until the
        // text ends with ";" plus the key.
        AppFixture.waitFor(() -> (qr = fx(() -> PhoneApp.readQR(SwingFXUtils.fromFXImage(
                ((ImageView) scene.lookup("#qrCodeImage")).getImage(), null)))).endsWith(";" + key), 30);
    }

    @AfterClass
    public static void stopPhone() {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Returns the scene of the first visible FileSharePage whose content pane already holds its
     * JFXPanel as the first child, or null while none is ready.
     */
    static Scene scene() {
        for (Window w : Window.getWindows()) {
            if (w instanceof FileSharePage && w.isVisible() && ((FileSharePage) w).getContentPane().getComponentCount() > 0) {
                return ((JFXPanel) ((FileSharePage) w).getContentPane().getComponent(0)).getScene();
            }
        }
        return null;
    }

    /**
     * The callable runs later on the JavaFX application thread, and the caller blocks for up to 30
     * s; anything the callable throws comes back wrapped by FutureTask.get.
     */
    static <T> T fx(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<>(c);
        Platform.runLater(task);
        return task.get(30, TimeUnit.SECONDS);
    }

    /**
     * When no node has the id, lookup gives null and the call fails instead of returning false.
     */
    static boolean visible(String id) throws Exception {
        return fx(() -> scene.lookup("#" + id).isVisible());
    }

    static void fire(String id) throws Exception {
        fx(() -> {
            ((ButtonBase) scene.lookup("#" + id)).fire();
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static TableView<FileInfo> table(String id) {
        // Unchecked cast: the id must name a TableView of FileInfo rows.
        return (TableView<FileInfo>) scene.lookup("#" + id);
    }

    static List<String> names(String table) throws Exception {
        return fx(() -> table(table).getItems().stream().map(FileInfo::getName).collect(Collectors.toList()));
    }

    /** Checks the named rows of the table, as a click on each row does. */
    static void check(String table, String... names) throws Exception {
        fx(() -> {
            // Sets the selected flag straight on each FileInfo whose name matches, without mouse
            // events; rows sharing a name are all checked.
            table(table).getItems().stream().filter(f -> List.of(names).contains(f.getName())).forEach(f -> f.setSelected(true));
            return null;
        });
    }

    /** A double-click on the row showing the name; false while no row shows it. */
    static boolean doubleClick(String table, String name) throws Exception {
        return fx(() -> {
            // Only rendered rows are searched, and cells with no item are skipped, so a row that
            // is not on screen yet gives false and callers retry through waitFor.
            for (Node n : table(table).lookupAll(".table-row-cell")) {
                TableRow<?> row = (TableRow<?>) n;
                if (row.getItem() != null && name.equals(((FileInfo) row.getItem()).getName())) {
                    // A MOUSE_CLICKED event with click count 2 and the primary button flagged
                    // down, fired on the row itself.
                    row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                            false, false, false, false, true, false, false, true, false, false, null));
                    return true;
                }
            }
            return false;
        });
    }

    /** The name and size labels of the rows of a task list. */
    static List<String> tasks(String list) throws Exception {
        // Each child of the pane is one task row, read as its #name and #size labels joined by a
        // space, for example "A(1).txt 12 Bytes".
        return fx(() -> ((Pane) scene.lookup("#" + list)).getChildren().stream()
                .map(t -> ((Label) t.lookup("#name")).getText() + " " + ((Label) t.lookup("#size")).getText())
                .collect(Collectors.toList()));
    }

    /** A click on the delete button of the task row showing the name. */
    static void deleteRow(String list, String name) throws Exception {
        fx(() -> {
            // findFirst().get() throws when no row shows the name, which fails the calling test.
            Node row = ((Pane) scene.lookup("#" + list)).getChildren().stream()
                    .filter(t -> name.equals(((Label) t.lookup("#name")).getText())).findFirst().get();
            ((ButtonBase) row.lookup("#btn_delete")).fire();
            return null;
        });
    }

    @Test
    public void a_connectRequestWithAnotherKeyIsIgnored() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", ex -> {
            requests.incrementAndGet();
            ex.close();
        });
        other.start();
        try {
            String port = qr.substring(qr.indexOf(':', "wifiTransfer://".length()) + 1, qr.indexOf(';'));
            // key=0123 is not the page's key, and ip points at a server that counts requests, so
            // any call back from the program would show up in requests.
            URL connect = new URL("http://127.0.0.1:" + port + "/connect.html?key=0123&ip=127.0.0.1%3A"
                    + other.getAddress().getPort() + "&os=android");
            assertEquals(200, ((HttpURLConnection) connect.openConnection()).getResponseCode());
            // Allows 2.5 s for a call back; afterwards the counter must still read 0 and the QR
            // code must still be shown.
            Thread.sleep(2500);
            assertEquals(0, requests.get());
            assertTrue(visible("QRCode"));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void b_appConnectsAndBothSidesAreBrowsed() throws Exception {
        // Passes 0 as the last argument; the slow-download test passes 20 in the same place.
        phone = new PhoneApp(phoneDir, qr, "android", 0);
        // The session counts as started once the file page shows and the QR code hides.
        AppFixture.waitFor(() -> visible("fileSharePage") && !visible("QRCode"), 30);
        assertEquals(List.of("Music Box", "Pics", "A.txt"), names("appFileList"));

        AppFixture.waitFor(() -> doubleClick("appFileList", "Music Box"), 30);
        AppFixture.waitFor(() -> names("appFileList").equals(List.of("my song.mp3")), 30);
        // Entering the folder must also add a "Music Box" button to the appPath pane.
        assertTrue(fx(() -> ((Pane) scene.lookup("#appPath")).getChildren().stream()
                .anyMatch(b -> "Music Box".equals(((ButtonBase) b).getText()))));
        fire("back");
        AppFixture.waitFor(() -> names("appFileList").equals(List.of("Music Box", "Pics", "A.txt")), 30);

        fire("pcBtn");
        AppFixture.waitFor(() -> visible("pcPane"), 30);
        // At this point dest holds only sub; c_ writes A.txt there afterwards.
        assertEquals(List.of("sub"), names("pcFileList"));
        AppFixture.waitFor(() -> doubleClick("pcFileList", "sub"), 30);
        // The inner files are listed in name order, gone.txt before inner.txt.
        AppFixture.waitFor(() -> names("pcFileList").equals(List.of("gone.txt", "inner.txt")), 30);
    }

    @Test
    public void c_checkedAppFileDownloadsUnderAUniqueName() throws Exception {
        // An A.txt already in dest means the phone's A.txt has to be saved under another name.
        Files.write(new File(dest, "A.txt").toPath(), "already here".getBytes());
        fire("appBtn");
        check("appFileList", "A.txt");
        fire("addTaskBtn");
        // A(1).txt is the first free name beside A.txt, and 12 Bytes is the length of "hello
        // phone!".
        AppFixture.waitFor(() -> tasks("completed").equals(List.of("A(1).txt 12 Bytes")), 60);
        assertEquals("hello phone!", new String(Files.readAllBytes(new File(dest, "A(1).txt").toPath())));
        assertEquals("already here", new String(Files.readAllBytes(new File(dest, "A.txt").toPath())));
        assertEquals(List.of(), tasks("unCompleted"));
    }

    @Test
    public void d_checkedPcFileUploadsAndAMissingOneStops() throws Exception {
        fire("pcBtn");
        // Both rows are checked while gone.txt still exists; it is then deleted, so sending finds
        // it missing.
        check("pcFileList", "inner.txt", "gone.txt");
        new File(dest, "sub/gone.txt").delete();
        fire("addTaskBtn");
        AppFixture.waitFor(() -> new File(phoneDir, "inner.txt").exists()
                && tasks("stopTask").equals(List.of("gone.txt 0 Bytes/22 Bytes")), 60);
        assertEquals("to the phone", new String(Files.readAllBytes(new File(phoneDir, "inner.txt").toPath())));
        AppFixture.waitFor(() -> tasks("completed").contains("inner.txt 12 Bytes"), 30);
        assertEquals(List.of(), tasks("unCompleted"));
    }

    @Test
    public void d_missingAppFileStops() throws Exception {
        fire("appBtn");
        check("appFileList", "A.txt");
        new File(phoneDir, "A.txt").delete();
        fire("addTaskBtn");
        // A(1).txt has been taken since c_, so this download is named A(2).txt; 12 Bytes is the
        // size the phone listed before the file was deleted.
        AppFixture.waitFor(() -> tasks("stopTask").contains("A(2).txt 0 Bytes/12 Bytes"), 60);
        assertEquals(List.of(), tasks("unCompleted"));
    }

    @Test
    public void d_pcRootThenBackStaysOnTheDiskList() throws Exception {
        fire("pcBtn");
        fx(() -> {
            ((ButtonBase) ((Pane) scene.lookup("#pcPath")).getChildren().get(0)).fire();
            return null;
        });
        List<String> roots = names("pcFileList");
        // pcBack on the root list must leave the list as it was.
        fire("pcBack");
        assertEquals(roots, names("pcFileList"));
        AppFixture.waitFor(() -> doubleClick("pcFileList", roots.get(0)), 30);
        // Entering the first root must list exactly what File.list gives for it, compared as sets
        // so that order does not matter.
        assertEquals(Set.of(new File(roots.get(0)).list()), Set.copyOf(names("pcFileList")));
    }

    @Test
    public void d_secondConnectWithTheSameKeyIsTaken() throws Exception {
        File other = Files.createTempDirectory("phone").toFile();
        Files.write(new File(other, "B.txt").toPath(), "b".getBytes());
        PhoneApp first = phone;
        // A second PhoneApp built from the same QR text takes over the session; the page has to
        // show its folder, which holds only B.txt, before the first phone is stopped.
        phone = new PhoneApp(other, qr, "android", 0);
        AppFixture.waitFor(() -> names("appFileList").equals(List.of("B.txt")), 30);
        first.stop();
    }

    @Test
    public void d_selectingARowAfterReconnectTicksIt() throws Exception {
        // Selecting row 0 through the selection model must also set that FileInfo's selected flag;
        // both steps run in one FX call.
        assertTrue(fx(() -> {
            table("appFileList").getSelectionModel().select(0);
            return table("appFileList").getItems().get(0).isSelected();
        }));
    }

    @Test
    public void d_slowDownloadCancelledThenDoneAgainKeepsTheNewFile() throws Exception {
        File slow = Files.createTempDirectory("phone").toFile();
        // 40960 zero bytes, which the completed row shows as "40.000 KB".
        Files.write(new File(slow, "C.bin").toPath(), new byte[40960]);
        PhoneApp fast = phone;
        // The new phone connects before the old one stops, because e_ shows that stopping the only
        // phone ends the session.
        phone = new PhoneApp(slow, qr, "android", 20);
        fast.stop();
        AppFixture.waitFor(() -> names("appFileList").equals(List.of("C.bin")), 30);
        File file = new File(dest, "C.bin");
        check("appFileList", "C.bin");
        fire("addTaskBtn");
        // The task is deleted as soon as any bytes are on disk, so the first download is cancelled
        // partway.
        AppFixture.waitFor(() -> file.length() > 0, 30);
        deleteRow("unCompleted", "C.bin");
        AppFixture.waitFor(() -> tasks("unCompleted").isEmpty(), 30);
        fire("appBtn");
        check("appFileList", "C.bin");
        fire("addTaskBtn");
        AppFixture.waitFor(() -> tasks("completed").contains("C.bin 40.000 KB"), 60);
        // A stopped C.bin row must be there; deleting it must leave the 40960-byte file that the
        // second attempt completed under the same name.
        deleteRow("stopTask", "C.bin");
        assertEquals(40960, file.length());
    }

    @Test
    public void d_stoppedDownloadRowDeletesItsFiles() throws Exception {
        // The partial file and the control file aria2 leaves beside it.
        File part = new File(dest, "A(2).txt"), control = new File(dest, "A(2).txt.aria");
        Files.write(part.toPath(), "hel".getBytes());
        Files.write(control.toPath(), "aria2".getBytes());
        // This is the stopped row from d_missingAppFileStops; deleting it must remove both files
        // and leave only the gone.txt row.
        deleteRow("stopTask", "A(2).txt");
        assertEquals(List.of("gone.txt 0 Bytes/22 Bytes"), tasks("stopTask"));
        assertTrue(!part.exists() && !control.exists());
    }

    @Test
    public void e_appGoingAwayEndsTheSession() throws Exception {
        // Stopping the phone must bring back the QR code, hide the file page and show a MsgDlg.
        phone.stop();
        AppFixture.waitFor(() -> visible("QRCode") && !visible("fileSharePage"), 30);
        AppFixture.waitFor(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof MsgDlg && w.isVisible()), 30);
    }
}
