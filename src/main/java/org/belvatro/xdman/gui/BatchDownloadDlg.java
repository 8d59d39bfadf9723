/*
 * Collects download URLs and a target folder for a batch, starting either from items handed in or
 * from the clipboard, and passes them to a BatchDownloadListener. The text area is the working
 * source. OK reads it line by line and keeps each line that passes the URL or magnet checks. It
 * appends a BatchItem for each kept line to the model list and hands that whole list on. Browse
 * rewrites the folder of every item already in the list, and one of the showDialog methods must
 * run first to set the listener.
 */
package org.belvatro.xdman.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.XDMUtil;
import org.belvatro.xdman.util.down.DownUtil;

public class BatchDownloadDlg extends JFrame implements ActionListener {
	private static final long serialVersionUID = -4799157093775786226L;
	BatchTableModel model;
    /**
     * Holds the area's text as it was read when OK was last pressed.
     */
    String txt = "";
    /**
     * Created at field initialisation, so it already exists when the constructor adds its scroll
     * pane and mouse listener.
     */
    JTextArea urlArea = new JTextArea();
    JTextField dir;
    JButton browse;
    JButton ok;
    JButton cancel;
    JFileChooser fc;
    BatchDownloadListener listener;

    public BatchDownloadDlg() {
        super();
        Toolkit defaultToolkit = Toolkit.getDefaultToolkit();
        Dimension d = defaultToolkit.getScreenSize();
        
        // Width is three sevenths of three quarters of the screen width, and height is a third of
        // the screen height, using integer division; a 1920x1080 screen gives 1440*3/7 = 617 by
        // 360.
        setSize((d.width - (d.width / 4)) * 3 / 7, (d.height / 3));
        setTitle(I18n.getMessage("Batchdownloadfromclipboard"));
        setIconImage(MainWindow.icon.getImage());
        this.add(new javax.swing.JLabel(I18n.getMessage("addto") + MainWindow.appName + I18n.getMessage("DownloadQueue")), "North");
        dir = new javax.swing.JTextField();
        browse = new javax.swing.JButton(I18n.getMessage("Browse"));
        browse.addActionListener(this);
        ok = new javax.swing.JButton(I18n.getMessage("OK"));
        ok.addActionListener(this);
        cancel = new javax.swing.JButton(I18n.getMessage("cancel"));
        cancel.addActionListener(this);
        model = new BatchTableModel();
        urlArea.setBorder(new EmptyBorder(0, 0, 0, 0));
        this.add(new JScrollPane(urlArea));
        urlArea.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // A right click pastes the clipboard text directly after whatever is already in
                // the area, with no separator added; if the clipboard holds no text, the exception
                // is printed and the area is unchanged.
                if (me.getButton() == MouseEvent.BUTTON3) {
                    try {
                        Object obj = defaultToolkit.getSystemClipboard().getData(DataFlavor.stringFlavor);
                        String text = obj.toString();
                        String oldText = urlArea.getText();
                        if (oldText.length() > 0) text = oldText + text;
                        urlArea.setText(text);
                    } catch (UnsupportedFlavorException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(5,5,5,5);
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.gridwidth = 1;
        gc.gridy = 0;
        
        JPanel panel1 = new JPanel(new GridBagLayout());
        panel1.add(new JLabel(I18n.getMessage("SaveIn") + ": "), gc);
        gc.gridx = 1;
        gc.weightx = 1;
        gc.gridwidth = 3;
        panel1.add(dir, gc);
        gc.gridx = 4;
        gc.weightx = 0;
        gc.gridwidth = 2;
        panel1.add(browse, gc);
        gc.gridwidth = 6;
        gc.gridx = 0;
        gc.gridy = 0;
        panel.add(panel1, gc);
        
        // Second row: the red notice label, with OK and Cancel placed to its right.
        JPanel panel2 = new JPanel(new GridBagLayout());
        gc.gridy = 0;
        gc.gridx = 0;
        gc.gridwidth = 3;
        JLabel msg = new JLabel(I18n.getMessage("downMsg"));
        msg.setForeground(Color.red);
        panel2.add(msg, gc);
        gc.gridx = 2;
        gc.gridwidth = 1;
        gc.gridx = 4;
        panel2.add(ok, gc);
        gc.gridx = 5;
        panel2.add(cancel, gc);
        gc.gridy = 1;
        gc.gridx = 0;
        gc.gridwidth = 6;
        panel.add(panel2, gc);
        
        this.add(panel, "South");
    }

    /**
     * Loads the given items into the model and shows the dialog; the text area is not cleared
     * here, so text left from an earlier opening is parsed again on OK and added after these
     * items.
     */
    public void showDialog(List<BatchItem> list, String folder, BatchDownloadListener listener) {
        try {
            this.setTitle(I18n.getMessage("Batchdownload"));
            this.listener = listener;
            model.batchList.clear();
            dir.setText(folder);
            model.batchList.addAll(list);
            model.fireTableDataChanged();
            this.setVisible(true);
        } catch (Exception e) {
            if (DownUtil.isdebug)
                e.printStackTrace();
        }
    }
    
    /**
     * Clipboard variant: clears the area and the model list, then fills the area with just the
     * clipboard lines that pass the checks, one per line.
     */
    public void showDialog(String folder, BatchDownloadListener listener) {
    	urlArea.setText("");
        this.setTitle(I18n.getMessage("Batchdownloadfromclipboard"));
        this.listener = listener;
        model.batchList.clear();
        dir.setText(folder);
        try{
        	Object obj = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        	
        	int count =0;
        	String text = obj.toString();
        	StringBuffer sb = new StringBuffer();
        	// In debug mode the raw clipboard text is shown twice, in two separate message
        	// windows.
        	if(DownUtil.isdebug){
        		MsgDlg.showMessage(MainWindow.mainWindow, "msg", text);
        		JOptionPane.showMessageDialog(MainWindow.mainWindow, text);
        	}
        	if(text.length()>0){
        		// split drops trailing empty strings, so text that ends with a newline adds no
        		// empty entry; each line goes through getDeUrl and the result is trimmed before
        		// the checks.
        		String[] urls = text.split("\n");
        		for(int i=0;i<urls.length;i++){
        			String url = org.belvatro.xdman.util.down.DownUtil.getDeUrl(urls[i]).trim();
                    // Magnet links are kept only when the main window's getUserAria returns true;
                    // every other line must pass validateURL.
                    if (org.belvatro.xdman.util.XDMUtil.validateURL(url) ||
                    		(org.belvatro.xdman.util.XDMUtil.isMagnet(url) && MainWindow.mainWindow.getUserAria())) {
                    	sb.append(url).append("\n");
                        count++;
                    }
        		}
        	}
        	urlArea.setText(sb.toString());
            model.fireTableDataChanged();
            this.setVisible(true);
        }catch (UnsupportedFlavorException e){
        	e.printStackTrace();
        	urlArea.setText("");
            model.fireTableDataChanged();
            this.setVisible(true);
        }catch (Exception e) {
            e.printStackTrace();
            urlArea.setText("");
            model.fireTableDataChanged();
            this.setVisible(true);
        }
    }

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == browse) {
            if (fc == null) fc = new JFileChooser();
            // Only folders can be picked here.
            fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            int returnVal = fc.showSaveDialog(this);
            if (returnVal == JFileChooser.APPROVE_OPTION) {
                dir.setText(fc.getSelectedFile().getAbsolutePath());
                //update files
                for (int i = 0; i < model.batchList.size(); i++) {
                    // Only items already in the list are updated; items created later on OK read
                    // the folder field at that time.
                    model.batchList.get(i).dir = dir.getText();
                }
                model.fireTableDataChanged();
            }
        }
        if (e.getSource() == cancel) {
                this.setVisible(false);
        }
        if (e.getSource() == ok) {
            int count = 0;
            txt = urlArea.getText();
            if(txt.length()>0){
            	String[] urls = txt.split("\n");
            	// Lines that fail the checks are dropped without notice; each kept line's fileName
            	// is derived from its URL by XDMUtil.
            	for(String line:urls){
            		BatchItem item = new BatchItem();
            		String url = org.belvatro.xdman.util.down.DownUtil.getDeUrl(line).trim();
                    if (org.belvatro.xdman.util.XDMUtil.validateURL(url) ||
                    		(org.belvatro.xdman.util.XDMUtil.isMagnet(url) && MainWindow.mainWindow.getUserAria())) {
                        count++;
                        item.url = url;
                        item.dir = dir.getText();
                        item.fileName = org.belvatro.xdman.util.XDMUtil.getFileName(url);
                        item.selected = true;
                        if(DownUtil.isdebug) System.out.println(line);
                        model.batchList.add(item);
                    }
                }
            }
            // With no valid line the user sees UnrecognisedURL and the dialog stays open.
            if (count < 1) {
                JOptionPane.showMessageDialog(this, I18n.getMessage("UnrecognisedURL"));
                return;
            }
            
            if("String txt = \"\";".equals(txt)){
            	JOptionPane.showMessageDialog(this, I18n.getMessage("NoDownLoadUrlDetected"));
                return;
            }
            // The dialog hides before the listener runs, and true is passed as the now argument.
            model.fireTableDataChanged();
            this.setVisible(false);
            listener.download(selectedItems(), true);
        }
	}

	/**
	 * Returns every entry in the model list, checked or not, in a new LinkedList and sets type to
	 * url on each; the entries are the same objects the model holds.
	 */
	public List<BatchItem> selectedItems() {
        List< BatchItem > resultItems = new LinkedList< BatchItem >();
        for (int i = 0; i < model.batchList.size(); i++) {
        	BatchItem batchItem = model.batchList.get(i);
                batchItem.type = "url";
                resultItems.add(batchItem);
        }
        return resultItems;
    }
	/**
	 * Opens the clipboard variant on its own, with the user's home folder and a null listener.
	 */
	public static void main(String[] args) {
		new BatchDownloadDlg().showDialog(System.getProperty("user.home"), null);
	}
}
