package org.sydaRio.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belvatro.xdman.gui.AppFixture;
import org.junit.After;
import org.junit.Test;
import org.sydaRio.entity.ItemInfo;

/**
 * TaskManager's rules: one task runs at a time, in the order added; an ended task frees the slot
 * for the next; close stops the running and the queued tasks.
 */
public class TaskManagerTest {
    /** Records the tasks it is handed and leaves them running until the test ends them. */
    static class HeldTransfer extends FileTransfer {
        final List<ItemInfo> started = new CopyOnWriteArrayList<>();

        @Override
        public void download(ItemInfo info) {
            started.add(info);
        }

        @Override
        void upload(ItemInfo info) {
            started.add(info);
        }
    }

    HeldTransfer transfer = new HeldTransfer();
    TaskManager manager = new TaskManager();

    ItemInfo add(int type) {
        ItemInfo info = new ItemInfo();
        info.setGid(manager.createGid());
        info.setType(type);
        manager.addTask(info);
        return info;
    }

    @After
    public void close() {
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
        Thread.sleep(300);
        assertEquals(1, transfer.started.size());
        assertEquals(ItemInfo.LINGING, b.getStatus());
        assertSame(a, TaskManager.getItemById(a.getGid()));
        assertNull(TaskManager.getItemById(b.getGid()));

        a.setStatus(ItemInfo.COMPLETE);
        AppFixture.waitFor(() -> b.getStatus() == ItemInfo.ACTIVE, 10);
        assertNull(TaskManager.getItemById(a.getGid()));
        b.setStatus(ItemInfo.ERROR);
        AppFixture.waitFor(() -> c.getStatus() == ItemInfo.ACTIVE, 10);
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
        manager.close();
        assertEquals(ItemInfo.STOPED, a.getStatus());
        assertEquals(ItemInfo.STOPED, b.getStatus());
        assertEquals(ItemInfo.STOPED, c.getStatus());
        Thread.sleep(300);
        assertEquals(List.of(a), transfer.started);
    }
}
