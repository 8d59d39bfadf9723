/*
 * Keeps one transfer's state: plain fields for identity, target and error details, and three
 * JavaFX properties for status, completed length and speed whose getters and setters all go
 * through the property objects, so anything bound to them sees each update made by the setters.
 */
package org.sydaRio.entity;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleLongProperty;

/**
 * One upload or download task of the file share. Status, completed length and speed are
 * properties so the task list and the transfers can listen to them.
 */
public class ItemInfo {
    /**
     * Values for status; a new item begins at LINGING through the property's initial value.
     */
    public static final int LINGING = 0;
    public static final int ACTIVE = 1;
    public static final int STOPED = 2;
    public static final int COMPLETE = 3;
    public static final int ERROR = 4;

    /**
     * Values for type; type is never given a default, so an item whose type was not set reads 0,
     * the same as DOWNLOADFILE.
     */
    public static final int DOWNLOADFILE = 0;
    public static final int UPLOADFILE = 1;

    /**
     * The properties are final, so listeners added once stay attached; setting a value equal to
     * the current one notifies no change listener.
     */
    private final IntegerProperty status = new SimpleIntegerProperty(LINGING);
    private final LongProperty completedLength = new SimpleLongProperty(0L);
    private final LongProperty speed = new SimpleLongProperty(0L);
    /**
     * The plain fields below are not observable: changing them tells no listener.
     */
    private String gid;
    private String url;
    private String dir;
    private String name;
    private String ext;
    private int type;
    /**
     * length is separate from completedLength; nothing here keeps completedLength at or below it.
     */
    private long length;
    /**
     * errorCode stays 0 and errorMassage null until something sets them.
     */
    private int errorCode;
    private String errorMassage;

    public IntegerProperty statusProperty() {
        return status;
    }

    public int getStatus() {
        return status.get();
    }

    public void setStatus(int status) {
        this.status.set(status);
    }

    public LongProperty completedLengthProperty() {
        return completedLength;
    }

    public long getCompletedLength() {
        return completedLength.get();
    }

    public void setCompletedLength(long completedLength) {
        this.completedLength.set(completedLength);
    }

    public LongProperty speedProperty() {
        return speed;
    }

    public long getSpeed() {
        return speed.get();
    }

    public void setSpeed(long speed) {
        this.speed.set(speed);
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMassage() {
        return errorMassage;
    }

    public void setErrorMassage(String errorMassage) {
        this.errorMassage = errorMassage;
    }
}
