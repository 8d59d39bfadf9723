/*
 * Table model over batchList, one row per BatchItem with file name, URL and save folder columns.
 * The column headers are localized once, when the model is built.
 */
package org.belvatro.xdman.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.belvatro.xdman.util.I18n;

/**
 * 批量下载的链接：文件名、地址、保存目录
 */
public class BatchTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
	List<BatchItem> batchList = new ArrayList<BatchItem>();
	final String cols[] = { I18n.getMessage("FileName"), I18n.getMessage("URL"), I18n.getMessage("saveTo") };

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
		return batchList.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		BatchItem item = batchList.get(row);
		// Any column past the second shows the folder.
		switch (col) {
		case 0:
			return item.fileName;
		case 1:
			return item.url;
		default:
			return item.dir;
		}
	}
}
