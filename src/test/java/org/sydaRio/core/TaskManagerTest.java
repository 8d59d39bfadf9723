/*
 * Checks TaskManager's queue with HeldTransfer, which records each task it is given and leaves it
 * ACTIVE. add gives each item a gid from the manager and queues it. The first four tests call
 * init, then setFileTransfer, then add tasks. They end tasks by setting a status, and the @After
 * method closes the manager after every test, even one that closed it already. The remaining tests
 * call Download.downloadFile and UploadFile.fileUpload directly against local servers that stop,
 * cut off or reject a transfer, and check the status each ends with.
 */
package org.sydaRio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.belvatro.xdman.gui.AppFixture;
import org.junit.After;
import org.junit.Test;
import org.sydaRio.core.download.Download;
import org.sydaRio.core.upload.UploadFile;
import org.sydaRio.entity.ItemInfo;

import com.sun.net.httpserver.HttpServer;

/**
 * TaskManager's rules: one task runs at a time, in the order added; an ended task frees the slot
 * for the next; close stops the running and the queued tasks and ends the pool's threads; tasks
 * may be added, ended and looked up from several threads. An upload is
 * complete only once the server has taken it, a download not when it is stopped.
 */
public class TaskManagerTest {
    /** Records the tasks it is handed and leaves them running until the test ends them. */
    static class HeldTransfer extends FileTransfer {
        /**
         * Copy-on-write lists, because pool threads add to them while the test thread reads them.
         */
        final List<ItemInfo> started = new CopyOnWriteArrayList<>();
        final List<Thread> threads = new CopyOnWriteArrayList<>();

        /**
         * Returns at once without touching the status, so the task stays ACTIVE and holds the slot
         * until the test sets a final status.
         */
        @Override
        public void download(ItemInfo info) {
            started.add(info);
            threads.add(Thread.currentThread());
        }

        @Override
        void upload(ItemInfo info) {
            started.add(info);
        }
    }

    /**
     * JUnit builds a new instance per test, so each test gets its own manager and transfer.
     */
    HeldTransfer transfer = new HeldTransfer();
    TaskManager manager = new TaskManager();

    /**
     * The type picks download or upload. addTask queues the item, and the manager starts it when
     * the slot is free.
     */
    ItemInfo add(int type) {
        ItemInfo info = new ItemInfo();
        info.setGid(manager.createGid());
        info.setType(type);
        manager.addTask(info);
        return info;
    }

    @After
    public void close() {
        // Runs after tests that already closed the manager, so a second close must be harmless.
        manager.close();
    }

    @Test
    public void runsOneTaskAtATimeAndEndedTasksFreeTheSlot() throws Exception {
        manager.init();
        manager.setFileTransfer(transfer);
        ItemInfo a = add(ItemInfo.DOWNLOADFILE);
        ItemInfo b = add(ItemInfo.UPLOADFILE);
        ItemInfo c = add(ItemInfo.DOWNLOADFILE);
        AppFixture.waitFor(() -> a.getStatus() == ItemInfo.ACTIVE, 10);
        // The pause gives the pool time to start b in error; only a may have started.
        Thread.sleep(300);
        assertEquals(1, transfer.started.size());
        assertEquals(ItemInfo.LINGING, b.getStatus());
        // getItemById finds only the running task, not one still queued.
        assertSame(a, TaskManager.getItemById(a.getGid()));
        assertNull(TaskManager.getItemById(b.getGid()));

        // COMPLETE frees the slot; ERROR does the same at the next step.
        a.setStatus(ItemInfo.COMPLETE);
        AppFixture.waitFor(() -> b.getStatus() == ItemInfo.ACTIVE && transfer.started.contains(b), 10);
        assertNull(TaskManager.getItemById(a.getGid()));
        b.setStatus(ItemInfo.ERROR);
        AppFixture.waitFor(() -> c.getStatus() == ItemInfo.ACTIVE, 10);
        // Started in the order added.
        assertEquals(List.of(a, b, c), transfer.started);
    }

    @Test
    public void closeStopsTheRunningAndEveryQueuedTask() throws Exception {
        manager.init();
        manager.setFileTransfer(transfer);
        ItemInfo a = add(ItemInfo.DOWNLOADFILE);
        ItemInfo b = add(ItemInfo.DOWNLOADFILE);
        ItemInfo c = add(ItemInfo.UPLOADFILE);
        AppFixture.waitFor(() -> a.getStatus() == ItemInfo.ACTIVE, 10);
        // Called while a runs and b and c wait. Every one must read STOPED as soon as close
        // returns, and none of the queued ones may start later.
        manager.close();
        assertEquals(ItemInfo.STOPED, a.getStatus());
        assertEquals(ItemInfo.STOPED, b.getStatus());
        assertEquals(ItemInfo.STOPED, c.getStatus());
        Thread.sleep(300);
        assertEquals(List.of(a), transfer.started);
    }

    @Test
    public void closeEndsThePoolThreads() throws Exception {
        manager.init();
        manager.setFileTransfer(transfer);
        add(ItemInfo.DOWNLOADFILE);
        AppFixture.waitFor(() -> !transfer.threads.isEmpty(), 10);
        manager.close();
        // The pool thread that ran the download gets up to 5 s to finish after close.
        transfer.threads.get(0).join(5000);
        assertFalse(transfer.threads.get(0).isAlive());
    }

    @Test
    public void tasksAreLookedUpFromAnotherThreadWhileTheyEnd() throws Exception {
        AtomicInteger ended = new AtomicInteger();
        manager.init();
        // This transfer completes each task inside download, so tasks end as fast as the pool can
        // run them.
        manager.setFileTransfer(new FileTransfer() {
            @Override
            public void download(ItemInfo info) {
                ended.incrementAndGet();
                info.setStatus(ItemInfo.COMPLETE);
            }
        });
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // aria2's thread looks items up by gid while the pool ends them and the UI adds more.
        Thread aria = new Thread(() -> {
            try {
                while (ended.get() < 5000) {
                    TaskManager.getItemById("none");
                }
            } catch (RuntimeException e) {
                errors.add(e);
            }
        });
        // A daemon, so a loop that never ends cannot keep the JVM alive.
        aria.setDaemon(true);
        aria.start();
        for (int i = 0; i < 5000; i++) {
            add(ItemInfo.DOWNLOADFILE);
        }
        aria.join(30000);
        assertEquals(List.of(), errors);
        // The 5000 tasks ran one at a time through the single slot.
        assertEquals(5000, ended.get());
    }

    @Test
    public void aDownloadStoppedMidwayIsNotCompleted() throws Exception {
        ItemInfo info = new ItemInfo();
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/", ex -> {
            // Declares 8192 bytes and flushes 4096, so the status turns STOPED in the middle of
            // the body.
            ex.sendResponseHeaders(200, 8192);
            ex.getResponseBody().write(new byte[4096]);
            ex.getResponseBody().flush();
            // the user stops the row before the rest arrives
            info.setStatus(ItemInfo.STOPED);
            ex.getResponseBody().write(new byte[4096]);
            ex.close();
        });
        app.start();
        try {
            info.setDir(Files.createTempDirectory("share").toString());
            info.setName("part.bin");
            info.setUrl("http://127.0.0.1:" + app.getAddress().getPort() + "/part.bin");
            new Download(info, "key").downloadFile();
            // Stopped partway must stay STOPED, not become COMPLETE.
            assertEquals(ItemInfo.STOPED, info.getStatus());
        } finally {
            app.stop(0);
        }
    }

    @Test
    public void twoQueuedDownloadsOfOneNameKeepBothFiles() throws Exception {
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/", ex -> {
            // The body is the request path, so each file's contents show which URL filled it.
            byte[] body = ex.getRequestURI().getPath().getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        app.start();
        try {
            String dir = Files.createTempDirectory("share").toString();
            ItemInfo a = new ItemInfo(), b = new ItemInfo();
            for (ItemInfo info : List.of(a, b)) {
                info.setDir(dir);
                info.setName("IMG_0001.jpg");
            }
            a.setUrl("http://127.0.0.1:" + app.getAddress().getPort() + "/a");
            b.setUrl("http://127.0.0.1:" + app.getAddress().getPort() + "/b");
            new Download(a, "key").downloadFile();
            new Download(b, "key").downloadFile();
            // Names are read after each download, because the second one may be renamed so that
            // both files are kept.
            assertEquals("/a", Files.readString(new File(dir, a.getName()).toPath()));
            assertEquals("/b", Files.readString(new File(dir, b.getName()).toPath()));
        } finally {
            app.stop(0);
        }
    }

    @Test
    public void aDownloadCutOffMidwayIsAnError() throws Exception {
        ItemInfo info = new ItemInfo();
        // A raw socket can promise 8192 bytes and close after 4096, which HttpServer would not
        // allow.
        try (ServerSocket app = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            new Thread(() -> {
                try (Socket s = app.accept()) {
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8192\r\n\r\n".getBytes());
                    s.getOutputStream().write(new byte[4096]);
                } catch (IOException e) {
                }
            }).start();
            info.setDir(Files.createTempDirectory("share").toString());
            info.setName("part.bin");
            info.setUrl("http://127.0.0.1:" + app.getLocalPort() + "/part.bin");
            new Download(info, "key").downloadFile();
            // A body that ends short is an ERROR.
            assertEquals(ItemInfo.ERROR, info.getStatus());
        }
    }

    /** An upload of a file holding data to the app's upload page. */
    static ItemInfo upload(HttpServer app, byte[] data) throws IOException {
        // Builds the item only; the caller sets a status if it needs one. dir holds the file's
        // full path, not its folder.
        File file = File.createTempFile("upload", ".bin");
        Files.write(file.toPath(), data);
        ItemInfo info = new ItemInfo();
        info.setDir(file.getPath());
        info.setName(file.getName());
        info.setUrl("http://127.0.0.1:" + app.getAddress().getPort() + "/upload.html");
        return info;
    }

    @Test
    public void aStoppedUploadEndsAndStaysStopped() throws Exception {
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            // Reads the whole body, then answers 200 with no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        app.start();
        try {
            ItemInfo info = upload(app, new byte[100000]);
            info.setStatus(ItemInfo.ACTIVE);
            // the user deletes the running row after the first bytes
            info.completedLengthProperty().addListener((o, old, now) -> info.setStatus(ItemInfo.STOPED));
            // Runs on its own daemon thread, so an upload that never returns fails after 5 s
            // rather than hanging the test.
            Thread upload = new Thread(() -> new UploadFile(info, "key").fileUpload());
            upload.setDaemon(true);
            upload.start();
            upload.join(5000);
            assertFalse(upload.isAlive());
            assertEquals(ItemInfo.STOPED, info.getStatus());
        } finally {
            app.stop(0);
        }
    }

    @Test
    public void anUploadTheServerRejectsIsNotCompleted() throws Exception {
        HttpServer app = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        app.createContext("/", ex -> {
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        app.start();
        try {
            ItemInfo info = upload(app, "to the phone".getBytes());
            List<Integer> states = new CopyOnWriteArrayList<>();
            info.statusProperty().addListener((o, old, now) -> states.add(now.intValue()));
            new UploadFile(info, "key").fileUpload();
            // Only one status change is allowed, ERROR, so the item never passes through COMPLETE.
            assertEquals(List.of(ItemInfo.ERROR), states);
        } finally {
            app.stop(0);
        }
    }
}
