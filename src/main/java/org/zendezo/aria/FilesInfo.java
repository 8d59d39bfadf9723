/*
 * Plain holder for one file entry of a download: its index, path, total and completed length, a
 * selected flag, and the list of Uris serving it. Fields start at zero, false or null and are
 * filled only through the setters. toString renders every field on one brace-delimited line.
 */
package org.zendezo.aria;

import java.util.List;

public class FilesInfo {
    private int index;
    private String path;
    private long length;
    private long completedLength;
    private boolean selected;
    private List<Uris> uris;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getCompletedLength() {
        return completedLength;
    }

    public void setCompletedLength(long completedLength) {
        this.completedLength = completedLength;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public List<Uris> getUris() {
        return uris;
    }

    public void setUris(List<Uris> uris) {
        this.uris = uris;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("{");
        sb.append("index=").append(index);
        sb.append(", path='").append(path).append('\'');
        sb.append(", length=").append(length);
        sb.append(", completedLength=").append(completedLength);
        sb.append(", selected=").append(selected);
        // A null uris list is printed as null instead of throwing.
        sb.append(", uris=").append(uris != null ? uris.toString() : null);
        sb.append('}');
        return sb.toString();
    }
}
