/*
 * Supplies a Swing table with one row per entry of batchList, reading each cell straight from the
 * list; column 0 holds the selected flag, column 1 the name, and any later column the size.
 */
package org.belvatro.xdman.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.belvatro.xdman.entities.TorrentSingleFile;
import org.belvatro.xdman.util.I18n;

/**
 * 种子中的文件：是否下载、文件名、大小
 */
public class TorrentTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	List<TorrentSingleFile> batchList = new ArrayList<TorrentSingleFile>();
	final String cols[] = { "", I18n.getMessage("FileName"), I18n.getMessage("Size") };

	@Override
	public String getColumnName(int col) {
		return cols[col];
	}

	@Override
	public Class<?> getColumnClass(int col) {
		// Reporting Boolean for column 0 makes JTable draw that column as check boxes.
		return col == 0 ? Boolean.class : String.class;
	}

	@Override
	public int getColumnCount() {
		return cols.length;
	}

	@Override
	public int getRowCount() {
		return batchList.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		TorrentSingleFile file = batchList.get(row);
		switch (col) {
		case 0:
			return file.selected;
		case 1:
			return file.fileName;
		default:
			return file.size;
		}
	}
}
