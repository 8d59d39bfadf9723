/*
 * Holds every download row in all and the rows of the current category in list; table rows index
 * list, while lookups by gid search all. Each add or remove changes both and saves the whole of
 * all to downloads.dat with Java serialization. load replaces all from that file and rebuilds list
 * through setType.
 */
package org.belvatro.xdman.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belvatro.xdman.util.XDMUtil;

/**
 * 下载列表，保存在程序目录中；list 是当前分类下显示的行
 */
public class DownloadList {
	/**
	 * Copy-on-write, so one thread can iterate it while another adds or removes rows.
	 */
	private List<DownloadListItem> all = new CopyOnWriteArrayList<DownloadListItem>();
	/**
	 * The filtered view the table shows; a plain list kept in step with all by add, remove and
	 * setType.
	 */
	public List<DownloadListItem> list = new ArrayList<DownloadListItem>();
	private String type = "all";
	private File file;

	public DownloadList(String appdir) {
		file = new File(appdir, "downloads.dat");
	}

	public DownloadListItem get(int index) {
		return list.get(index);
	}

	public int size() {
		return list.size();
	}

	public int getIndex(DownloadListItem item) {
		return list.indexOf(item);
	}

	public DownloadListItem getItemByGid(String gid) {
		for (DownloadListItem item : all) {
			if (gid != null && gid.equals(item.gid)) {
				return item;
			}
		}
		return null;
	}

	public List<DownloadListItem> getAll() {
		return all;
	}

	public void setType(String type) {
		this.type = type;
		list.clear();
		for (DownloadListItem item : all) {
			if (isShown(item)) {
				list.add(item);
			}
		}
	}

	private boolean isShown(DownloadListItem item) {
		// "all" shows every row; any other type shows rows whose file name falls in that category.
		return "all".equals(type) || type.equals(XDMUtil.findCategory(item.filename));
	}

	public void add(DownloadListItem item) {
		all.add(item);
		if (isShown(item)) {
			list.add(item);
		}
		save();
	}

	public void remove(DownloadListItem item) {
		all.remove(item);
		list.remove(item);
		save();
	}

	public void downloadStateChanged() {
		save();
	}

	/**
	 * Writes a plain ArrayList copy; synchronized so two saves never write the file at once.
	 */
	public synchronized void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(new ArrayList<DownloadListItem>(all));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If reading fails, the current contents of all are kept; setType rebuilds the view either
	 * way.
	 */
	@SuppressWarnings("unchecked")
	public void load() {
		if (!file.exists()) {
			return;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			all = new CopyOnWriteArrayList<DownloadListItem>((List<DownloadListItem>) in.readObject());
		} catch (Exception e) {
			e.printStackTrace();
		}
		setType(type);
	}
}
