package org.sydaRio.entity;

import javafx.scene.control.CheckBox;

/**
 * One file or folder of a listing, from the app (filled by JSONObject.toBean) or from this PC.
 * The selection is kept in a check box that the tables show; it is made on first use.
 */
public class FileInfo {
    public static final String FOLDER = "folder";
    public static final String root = "ROOT";

    private String name;
    private String path;
    private String parent;
    private String ext;
    private long size;
    private long time;
    private boolean isDir;
    private CheckBox checkBox;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isDir() {
        return isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    public CheckBox getCheckBox() {
        if (checkBox == null) {
            checkBox = new CheckBox();
        }
        return checkBox;
    }

    public boolean isSelected() {
        return getCheckBox().isSelected();
    }

    public void setSelected(boolean selected) {
        getCheckBox().setSelected(selected);
    }
}
