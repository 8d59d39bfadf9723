/*
 * Shows a small error dialog for a failed download, centred on the screen, with one restart
 * button. Building it looks up the list item for the given ConnectionManager and stops that
 * download at once. Pressing the button asks the main window to restart the item and clears the
 * manager's isShowError flag.
 */
package org.belvatro.xdman.gui;

import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.belvatro.xdman.core.common.ConnectionManager;
import org.belvatro.xdman.util.I18n;

public class DownErrorDialog extends JDialog implements ActionListener {
	public DownloadListItem item;
	public ConnectionManager mgr;
	public DownErrorDialog(JFrame parent,ConnectionManager mgr){
		super(parent);
		this.setSize(300, 100);
		// Centres the 300-pixel-wide dialog; a 1920-wide screen gives x = (1920 - 300) / 2 = 810.
		int x = (Toolkit.getDefaultToolkit().getScreenSize().width - this.getSize().width) / 2;
        int y = (Toolkit.getDefaultToolkit().getScreenSize().height - this.getSize().height) / 2;
        this.setLocation(x, y);
        this.setTitle("error");
        setIconImage(MainWindow.icon.getImage());
        JPanel panel = new JPanel(new GridBagLayout());
        this.add(new JLabel("          " + I18n.getMessage("DownErrorMsg")), "Center");
        JButton restart = new JButton(I18n.getMessage("DownError"));
        restart.addActionListener(this);
        panel.add(restart);
        this.add(panel, "South");
        item = MainWindow.mainWindow.getItemBymgr(mgr);
    	this.mgr=mgr;
    	// If the item has its own manager, that manager is stopped, q is cleared and the item is
    	// removed from MainWindow.lineList; otherwise the manager passed in is stopped and the
    	// item gets the Stopped status and state 40.
    	if(item!=null){
    		MainWindow.stopSchedule(item);
    		if(item.mgr!=null){
    			item.mgr.stop();
    			item.q = false;
    			if(MainWindow.lineList.contains(item)){
                	MainWindow.lineList.remove(item);
                }
    		}else {
    			mgr.stop();
    			item.status = I18n.getMessage("Stopped");
                item.state = 40;
    		}
    	}
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// When no matching item was found, only the flag is cleared and the dialog hides.
		if(item!=null) MainWindow.mainWindow.restart(item);
		mgr.isShowError=false;
		this.setVisible(false);
	}
}
