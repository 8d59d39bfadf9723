/*
 * Shows a dialog that fetches a verification image from a remote address, draws it once loading is
 * complete, and takes the user's typed code. paint starts a fetch through showImgcode when nothing
 * is loaded or loading, and imageUpdate sets loadFinished and repaints when the image has arrived.
 * paint, showImgcode and the button handler share the two flags so repaints do not restart a
 * fetch.
 */
package org.belvatro.xdman.gui;

import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DownloadVcodeDialog extends JDialog implements ActionListener {
	
	private static final long serialVersionUID = -6999846084893748371L;

	JTextField file,strCode;
	JButton reget, close, commit,retimg;

	String file_path, folder_path;

	Toolkit toolkit;
	boolean loadFinished;
	/**
	 * True while a fetch is under way, which stops paint from starting another one.
	 */
	boolean startLoad;
	
	Image myImage;

	public DownloadVcodeDialog() {
		setTitle("Input valid code");
		setSize(300, 300);
		setLayout(new GridBagLayout());

		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.fill = GridBagConstraints.HORIZONTAL;

		
		
		gc.gridx = 0;gc.gridy = 3;gc.gridwidth = 3;
		add(new JLabel("Please input code as the img:"), gc);

		strCode = new JTextField();
		strCode.setEditable(true);
		strCode.setFocusable(true);
		gc.gridx = 0;gc.gridy = 4;
		add(strCode, gc);

		
		reget = new JButton("Reget");
		reget.addActionListener(this);

		
		commit = new JButton("Commit");
		commit.addActionListener(this);

		close = new JButton("Close");
		close.addActionListener(this);

		gc.gridx = 0;
		gc.gridy = 5;
		gc.gridwidth = 1;
		add(reget, gc);
		gc.gridx = 1;
		add(commit, gc);
		gc.gridx = 2;
		add(close, gc);

		try {
			setIconImage(MainWindow.icon.getImage());
		} catch (Exception e) {			
		}
	}

	
	public boolean imageUpdate(Image img, int infoflags, int x, int y,
			int w, int h) {

		// Equality, not a bit test, so only flags of exactly ALLBITS mark the load done; returning
		// false then stops further updates.
		if (infoflags == ALLBITS) {
			//注意这里, 我们不用手工将myImage的width和height设置进去...
			loadFinished = true;
			repaint(); // 只有图像信息可以用, 让paint()被调用, 显示图像
			return false;
		}
		
		return true;// 返回true, 以便继续装载图像..这方法会被反复调用的..
	}

	
	public void paint(Graphics g) {
		super.paint(g);
		if (loadFinished) {// 已经加载了, 显示图像
			startLoad=false;
			
			getGraphics().drawImage(myImage, 30, 56, 160, 50, this);
		} else {// 还未加载, 请稍等
			g.drawString("Loading... ", 100, 100);
			if(!startLoad)
				this.showImgcode();
		}
	}

	
	
	public void showImgcode(){
		loadFinished=false;
		startLoad=true;
		try {
			if(toolkit==null)
				toolkit = Toolkit.getDefaultToolkit();		
			// The current time is appended so each request address differs, for example tt=1000
			// then tt=1005.
			String sUrl = "http://page1.yunfile.com/verifyimg/getPcv.html?tt=" + System.currentTimeMillis();			
			URL url = new URL(sUrl);			
			myImage = toolkit.getImage(url);
			Graphics g =getGraphics();						
			// Passing this as observer sends loading progress to imageUpdate.
			g.drawImage(myImage, 16, 1, this);		
		} catch (Exception e) {
			e.printStackTrace();
			// Cleared on failure so the next paint tries the fetch again.
			startLoad=false;
		}
	}
	
	
	public void actionPerformed(ActionEvent e) {
		String str = e.getActionCommand();

		  if (str.equals("Reget")) {
			  showImgcode();
		} else if (str.equals("Commit")) {
			// More than ten characters is rejected; exactly ten passes.
			if(strCode.getText().length()>10){
				JOptionPane.showMessageDialog(this, "\"" + strCode.getText()
						+ "\" \r\n " +" The input code is too long!");
				return;
			}
		} else if (str.equals("Close")) {
			// Resetting both flags makes the next paint start a fresh fetch.
			loadFinished=false;
			startLoad=false;
			setVisible(false);
		}
	}
}
