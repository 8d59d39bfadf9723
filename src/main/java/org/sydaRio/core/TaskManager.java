/*
 * Queues uploads and downloads and starts at most MAX_TASK_NUM of them at once on a five-thread
 * pool. addTask attaches a status listener and puts the item on lineList; next moves the queue's
 * head to activeList and runs it through FileTransfer. The listener does the rest: an item leaving
 * the queue other than by starting is dropped from it, and one reaching COMPLETE, STOPED or ERROR
 * moves to completedList or stopList, after which next starts the following item. setFileTransfer
 * and init must run before tasks are added; close stops everything and shuts the pool down.
 */
package org.sydaRio.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.sydaRio.entity.ItemInfo;
import org.sydaRio.util.FileShareUtil;

public class TaskManager implements Serializable {
    /**
     * The lists are static, so every TaskManager shares them, and a manager built for a new
     * connection sees the old tasks. They are concurrent, as tasks end on pool threads and are
     * looked up from aria2's thread while the UI thread adds them.
     */
    private static ConcurrentLinkedDeque<ItemInfo> activeList = new ConcurrentLinkedDeque<>();
    private static ConcurrentLinkedDeque<ItemInfo> lineList = new ConcurrentLinkedDeque<>();
    private static ConcurrentLinkedDeque<ItemInfo> stopList = new ConcurrentLinkedDeque<>();
    private static ConcurrentLinkedDeque<ItemInfo> completedList = new ConcurrentLinkedDeque<>();
    /**
     * Ids handed out by createGid on this manager; created in initList, so createGid needs init
     * first.
     */
    private Set<String> gidSet;
    private ExecutorService fixedThreadPool = Executors.newFixedThreadPool(5);
    private FileTransfer fileTransfer;
    /**
     * With a limit of one, queued items run strictly one after another.
     */
    private static int MAX_TASK_NUM = 1;


    public void setFileTransfer(FileTransfer fileTransfer) {
        this.fileTransfer = fileTransfer;
    }

    public void init() {
        initList();
    }

    public void addTask(ItemInfo info) {

        // Added before the item is queued, so every status change from here on is seen.
        info.statusProperty().addListener((observable, oldValue, newValue) -> {
            // LINGING to ACTIVE is skipped because next has already taken the item off the queue;
            // any other change, such as a stop while waiting, removes it here.
            if (oldValue.intValue() == ItemInfo.LINGING && newValue.intValue() != ItemInfo.ACTIVE) {
                lineList.remove(info);
            }
            //判断如果状态是已完成、暂停、错误状态，就移除Activelist
            if (newValue.intValue() == ItemInfo.COMPLETE || newValue.intValue() == ItemInfo.STOPED
                    || newValue.intValue() == ItemInfo.ERROR) {
                removeActive(info);
            }
        });

        lineList.add(info);
        next();
    }

    /**
     * Synchronized so that two threads adding or finishing at once cannot both pass the size check
     * and start more than MAX_TASK_NUM items.
     */
    private synchronized void next() {

        //判断正在执行的任务数量是否已达上限
        //如果已达上限那么就直接返回
        if (activeList.size() >= MAX_TASK_NUM) {
            return;
        }

        if (lineList.isEmpty()) {
            return;
        }

        //获取当前第一个任务线信息
        ItemInfo info = lineList.getFirst();
        //移出线
        lineList.remove(info);
        //通过第一个线添加活动项
        addActive(info);
    }


    //移除ActiveList项目
    private void removeActive(ItemInfo info) {
        activeList.remove(info);
        if (info.getStatus() == ItemInfo.STOPED || info.getStatus() == ItemInfo.ERROR) {
            stopList.add(info);
        } else if (info.getStatus() == ItemInfo.COMPLETE) {
            addToComplete(info);
        }
        next();
    }

    private void addToComplete(ItemInfo info) {
        completedList.add(info);
    }

    private void addActive(ItemInfo itemInfo) {
        // Counted as active before it runs, so a concurrent next already sees the limit reached.
        activeList.add(itemInfo);
        fixedThreadPool.execute(() -> {
            // Status is set to ACTIVE on the pool thread; UPLOADFILE items upload and every other
            // type downloads.
            itemInfo.setStatus(ItemInfo.ACTIVE);
            if (itemInfo.getType() == ItemInfo.UPLOADFILE) {
                fileTransfer.upload(itemInfo);
            } else {
                fileTransfer.download(itemInfo);
            }
        });
    }


    /**
     * Items an earlier manager left active are marked STOPED and moved to stopList; items still
     * queued are dropped.
     */
    private void initList() {
        if (gidSet == null) {
            gidSet = new HashSet<>();
        }
        if (!activeList.isEmpty()) {
            activeList.forEach((task) -> {
                task.setStatus(ItemInfo.STOPED);
                stopList.add(task);
            });
            activeList.clear();
        }
        if (!lineList.isEmpty()) {
            lineList.clear();
        }
    }

    /**
     * 创建唯一编码
     */
    public String createGid() {

        String gid = "";
        boolean result = true;

        while (result) {
            gid = Objects.requireNonNull(FileShareUtil.randomHexString(16)).toLowerCase();

            result = !gidSet.add(gid);
        }

        return gid;
    }


    /**
     * 根据ID获取项目信息
     */
    public static ItemInfo getItemById(String id) {
        for (ItemInfo info : activeList) {
            if (info.getGid().equals(id)) {
                return info;
            }
        }
        return null;
    }

    public void close() {
        //关闭任务管理器步骤
        // 1.把任务队列中的所有任务状态置为STOPED
        // A copy is walked, as each stopped item leaves lineList through the status listener.
        new ArrayList<>(lineList).forEach(itemInfo -> itemInfo.setStatus(ItemInfo.STOPED));
        //2.清空任务队列
        lineList.clear();
        //3.把正在执行的任务都设置为为STOPED
        for (ItemInfo info : activeList) {
            // Each STOPED status fires the listener, which removes the item from activeList during
            // this loop; the deque's iterator tolerates that, and the queue is already empty, so
            // next starts nothing.
            info.setStatus(ItemInfo.STOPED);
        }
        //4.清空正在执行的任务
        activeList.clear();
        // 5. The pool's threads end once their tasks have; the next connection makes a new manager.
        fixedThreadPool.shutdown();
    }

}
