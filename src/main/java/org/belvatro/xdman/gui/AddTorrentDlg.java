/*
 * Lets the user pick a .torrent file, lists the files inside it with a check box each, and submits
 * the whole torrent as one download. Choosing a file through Browse parses it and fills both the
 * table model and the TorrentItem held in the torrent field. OK then wraps that TorrentItem in a
 * single BatchItem for the listener. showDialog must run before Browse or OK is used, because it
 * creates the TorrentItem and stores the listener.
 */
package org.belvatro.xdman.gui;

import calviVel.TorrentFile;
import calviVel.TorrentProcessor;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumnModel;

import org.zendezo.util.TorrentProcessorCopy;
import org.belvatro.xdman.entities.TorrentItem;
import org.belvatro.xdman.entities.TorrentSingleFile;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.belvatro.xdman.util.down.DownUtil;

public class AddTorrentDlg extends JFrame implements ActionListener {

	private javax.swing.JTextField torrentPath;
	private javax.swing.JButton browse;
	private javax.swing.JButton start;
	private javax.swing.JButton cancel;
	private javax.swing.JTable table;
	private org.belvatro.xdman.gui.BatchDownloadListener listener;
	
	private JButton checkAll;
	private JButton uncheckAll;
	private JFileChooser fc;
	/**
	 * Its batchList holds one TorrentSingleFile per file in the torrent, in the order the parser
	 * lists them.
	 */
	private TorrentTableModel model;
	/**
	 * Created once in showDialog and reused on every later opening; each successful Browse
	 * overwrites its path, name, length and files.
	 */
	private TorrentItem torrent;

	
	public AddTorrentDlg() {
		setSize(400,260);
        setTitle(I18n.getMessage("AddBit"));
        setIconImage(MainWindow.icon.getImage());
		torrentPath = new javax.swing.JTextField();
		browse = new javax.swing.JButton(I18n.getMessage("Browse"));
		browse.addActionListener(this);
		start = new javax.swing.JButton(I18n.getMessage("OK"));
		start.addActionListener(this);
		cancel = new javax.swing.JButton(I18n.getMessage("cancel"));
		cancel.addActionListener(this);
		checkAll = new JButton(I18n.getMessage("CheckAll"));
        checkAll.addActionListener(this);
        uncheckAll = new JButton(I18n.getMessage("UncheckAll"));
        uncheckAll.addActionListener(this);
		JPanel chooseTorrent = new JPanel(new GridBagLayout());
		GridBagConstraints gc1 = new GridBagConstraints();
		gc1.insets = new Insets(5,5,5,5);
		gc1.fill = GridBagConstraints.HORIZONTAL;
		gc1.gridwidth = 1;
		gc1.gridy = 0;
		chooseTorrent.add(new JLabel(I18n.getMessage("chooseBit")),gc1);
		gc1.gridx = 1;
		gc1.weightx = 1;
		gc1.gridwidth = 2;
		chooseTorrent.add(torrentPath,gc1);
		gc1.gridx = 3;
		gc1.weightx = 0;
		gc1.gridwidth = 2;
		chooseTorrent.add(browse,gc1);
		this.add(chooseTorrent,"North");
		model = new TorrentTableModel();
		table = new JTable(model);
        table.setFillsViewportHeight(true);
        TableColumnModel cm = table.getColumnModel();
        // Preferred widths of 10, 250 and 25 keep the check column and size column narrow and give
        // the file name most of the room.
        cm.getColumn(0).setPreferredWidth(10);
        cm.getColumn(1).setPreferredWidth(250);
        cm.getColumn(2).setPreferredWidth(25);
        this.add(new JScrollPane(table));
        // A click in column 0 of the selected row flips that file's selected flag and repaints
        // just that cell; clicks in other columns, or with no row selected, do nothing.
        table.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int index = table.getSelectedRow();
                if (index < 0) return;
                int c = table.getSelectedColumn();
                if (c != 0) return;
                TorrentSingleFile item = model.batchList.get(index);
                item.selected = !item.selected;
                model.fireTableCellUpdated(index, c);
            }
        }); 
        // Bottom area: the red notice label, then a row with CheckAll, UncheckAll, OK and Cancel;
        // the row is placed with the constraint values left at gridx 0, gridy 1, gridwidth 1.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5,5,5,5);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 3;
        gc.gridy = 1;
        JLabel msg = new JLabel(I18n.getMessage("downMsg"));
        msg.setForeground(Color.red);
        panel.add(msg);
        gc.gridx = 1;
        gc.weightx = 1;
        gc.gridwidth = 2;

        gc.gridx = 3;
        gc.weightx = 0;
        gc.gridwidth = 2;

        gc.gridwidth = 1;
        gc.gridx = 0;
        gc.gridy = 1;
        
        JPanel panel01 = new JPanel(new GridBagLayout());
        GridBagConstraints gc2 = new GridBagConstraints();
        gc2.insets = new Insets(5,5,5,5);
        gc2.fill = GridBagConstraints.HORIZONTAL;
        gc2.gridwidth = 1;
        gc2.gridx = 0;
        panel01.add(checkAll, gc2);
        gc2.gridx = 1;
        panel01.add(uncheckAll, gc2);
        gc2.gridx = 3;
        panel01.add(start, gc2);
        gc2.gridx = 4;
        panel01.add(cancel, gc2);
        panel.add(panel01,gc);
        
        this.add(panel, "South");
	}
	
	public void showDialog(BatchDownloadListener listener) {
        try {
            this.setTitle(I18n.getMessage("AddBit"));
            this.listener = listener;
            if(torrent==null){
            	torrent = new TorrentItem();
            }
            // Clears the old path and rows so each opening starts empty; the TorrentItem keeps its
            // old fields until the next Browse.
            torrentPath.setText("");
            model.batchList.clear();
            this.setVisible(true);
        } catch (Exception e) {
            // Failures while opening are printed only in debug mode and otherwise ignored.
            if (DownUtil.isdebug)
                e.printStackTrace();
        }
    }
	
	public static void main(String[] args) {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == browse) {
            if (fc == null) fc = new JFileChooser();
            // Rows are cleared before the chooser opens, so cancelling the chooser leaves an empty
            // table.
            model.batchList.clear();
			// Shows folders so the user can navigate, plus files whose name ends in .torrent in
			// any letter case.
			FileFilter torrentFileFilter = new FileFilter() {
				@Override
				public boolean accept(File f) {
					String name = f.getName();
					return f.isDirectory()
						|| (f.isFile() && (name.toLowerCase().endsWith(".torrent")));
				}
				@Override
				public String getDescription() {
					return "*.torrent";
				}
			};
			fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
	        fc.addChoosableFileFilter(torrentFileFilter);
	        fc.setFileFilter(torrentFileFilter);
            // The save-style dialog is used only to pick a path; nothing is written.
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
            	String torrentPath = fc.getSelectedFile().getAbsolutePath();
                this.torrentPath.setText(fc.getSelectedFile().getAbsolutePath());
        	// This test is case-sensitive and matches the text anywhere in the path, so a file
        	// shown by the filter as x.TORRENT fills the path field but is not parsed and adds no
        	// rows.
        	if(torrentPath.contains(".torrent")){
            	File file = new File(torrentPath);
            	TorrentProcessor tp = new TorrentProcessorCopy();
            	// Parses the file and reads file names and lengths as two lists that the loop
            	// below pairs by index: entry i of name goes with entry i of length.
            	TorrentFile torrentFile = tp.getTorrentFile(tp.parseTorrent(file));
                ArrayList name = torrentFile.name;
                ArrayList length = torrentFile.length;
                torrent.setPath(torrentPath);
                torrent.setName(torrentFile.saveAs);
                
                torrent.setLength(torrentFile.total_length);
                for (int i = 0; i < name.size(); i++) {
                    TorrentSingleFile torrentSingleFile = new TorrentSingleFile();
                    torrentSingleFile.fileName = (String) name.get(i);
                    // Each length element is turned to text and parsed back as a long; an element
                    // that is not numeric throws NumberFormatException out of this handler.
                    torrentSingleFile.size = org.belvatro.xdman.util.XDMUtil.getFormattedLength(Long.parseLong(length.get(i).toString()));
                    torrentSingleFile.length = Long.parseLong(length.get(i).toString());
                    // Ids are 1-based, so the first file gets id 1; every file starts checked.
                    torrentSingleFile.id=i+1;
                    torrentSingleFile.selected = true;
                    model.batchList.add(torrentSingleFile);
                }
                // The TorrentItem receives the model's list once it is filled, and then the table
                // redraws.
                torrent.setFiles(model.batchList);
                model.fireTableDataChanged();
              }
            }
		}
		
		
		if (e.getSource() == start) {
			// OK needs both a path in the text field and at least one checked file; otherwise a
			// fixed prompt is shown and the dialog stays open.
			if("".equals(torrentPath.getText()) || torrent.getSelected().size()<=0 ){
				JOptionPane.showMessageDialog(this, "请选择文件");
				return;
			}
			// The whole torrent goes out as one BatchItem marked isAria and typed torrent, with
			// the per-file choices carried inside the TorrentItem; true is passed as the now
			// argument.
			if(null != torrent.getPath()&& !"".equals(torrent.getPath())){
				List< BatchItem > items = new ArrayList< BatchItem >();
				BatchItem batchItem = new BatchItem();
				batchItem.fileName = torrent.getName();
				batchItem.selected = true;
				batchItem.torrentItem = torrent;
				batchItem.isAria = true;
				batchItem.type="torrent";
				items.add(batchItem);
				listener.download(items, true);
			}
			// The dialog hides even when the torrent path is empty and nothing was sent.
			this.setVisible(false);
		}
		// CheckAll and UncheckAll set every row's flag at once and then redraw the whole table.
		if (e.getSource() == checkAll) {
            for (int i = 0; i < model.batchList.size(); i++) {
                model.batchList.get(i).selected = true;
            }
            model.fireTableDataChanged();
        }
        if (e.getSource() == uncheckAll) {
            for (int i = 0; i < model.batchList.size(); i++) {
                model.batchList.get(i).selected = false;
            }
            model.fireTableDataChanged();
        }
		if (e.getSource() == cancel) {
			this.setVisible(false);
		}
	}

}
