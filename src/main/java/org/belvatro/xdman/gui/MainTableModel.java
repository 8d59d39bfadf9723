/*
 * Adapts a DownloadList to a 13-column Swing table and observes its items, refreshing rows when an
 * item reports a change. setList must run before the table asks for rows, because row count and
 * cell values read the list directly. On each change notification, an item in state 20 moves up
 * one place past a neighbour in another state, so repeated updates bubble such items toward the
 * top.
 */
package org.belvatro.xdman.gui;

import java.util.Collections;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Icon;
import javax.swing.table.AbstractTableModel;

import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;

public class MainTableModel extends AbstractTableModel implements Observer {
	DownloadList list = null;
	Icon queueIcon;
	/**
	 * Guards only the swap in update; the read paths do not take it.
	 */
	Lock lock = new ReentrantLock();

	private static final long serialVersionUID = -8999395745120671317L;

	public void setList(DownloadList list) {
		this.list = list;
		this.fireTableDataChanged();
	}

	void setType(String type) {
		list.setType(type);
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// Columns 0 and 2 are declared as icons so that the table renders them as images.
		return col == 0 || col == 2 ? Icon.class : String.class;
	}

	final String cols[] = { "", I18n.getMessage("FileName"),
			I18n.getMessage("Queue"), I18n.getMessage("Size"),
			I18n.getMessage("Status"), I18n.getMessage("progress"),
			I18n.getMessage("TimeLeft"), I18n.getMessage("source"),
			I18n.getMessage("TransferRate"), I18n.getMessage("URL"),
			I18n.getMessage("saveTo"), I18n.getMessage("LastTry"),
			I18n.getMessage("DateAdded") };

	@Override
	public String getColumnName(int col) {
		return cols[col];
	}

	@Override
	public int getColumnCount() {
		return cols.length;
	}

	@Override
	public int getRowCount() {
		return list.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		DownloadListItem item = list.get(row);
		// The queue icon is loaded once, on the first cell request.
		if (queueIcon == null) {
			queueIcon = MainWindow.getIcon("q.png");
		}

		switch (col) {
		case 0:
			return item.icon;
		case 1:
			return XDMUtil.nvl(item.filename);
		case 2:
			// Column 2 holds either the shared queue icon or null, chosen per item.
			return item.q ?  queueIcon: null;
		case 3:
			return XDMUtil.nvl(item.size);
		case 4:
			return XDMUtil.nvl(item.status);
		case 5:
			return XDMUtil.nvl(item.progress);
		case 6:
			return XDMUtil.nvl(item.timeleft);
		case 7:
			return XDMUtil.nvl(item.source);
		case 8:
			return XDMUtil.nvl(item.transferrate);
		case 9:
			return XDMUtil.nvl(item.itemurl);
		case 10:
			return XDMUtil.nvl(item.saveto);
		case 11:
			return XDMUtil.nvl(item.lasttry);
		case 12:
			return XDMUtil.nvl(item.dateadded);
		default:
			return "";
		}
	}

	@Override
	public void update(Observable o, Object obj) {
		DownloadListItem item = (DownloadListItem) obj;
		int index = list.getIndex(item);
		// Items that are no longer in the list are ignored.
		if (index < 0)
			return;
		// move an item in state 20 up past a neighbour that is not
		if (item.state == 20) {
			// For example, states [5, 20] with the item at index 1 become [20, 5]. An item at
			// index 0, or one below another state-20 item, stays where it is.
			if (index != 0
					&& list.list.get(index - 1).state != 20) {
				lock.lock();
				Collections.swap(list.list, index - 1, index);
				lock.unlock();
			}
		}
		// the row above too: the item may have moved there
		this.fireTableRowsUpdated(Math.max(index - 1, 0), index);
	}

}
