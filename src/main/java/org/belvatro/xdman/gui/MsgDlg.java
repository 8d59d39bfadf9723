/*
 * Shows a message dialog sized to its text, with an OK button that disposes it; showMessage builds
 * and shows one in a single call.
 */
package org.belvatro.xdman.gui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.belvatro.xdman.util.I18n;

import sun.font.FontDesignMetrics;

public class MsgDlg extends JDialog implements ActionListener{
	public MsgDlg(JFrame owner,String title, String msg) {
		super(owner,title);
		Font f = new Font("宋体" , Font.BOLD, 12);
		this.setIconImage(MainWindow.getIcon("icon.png").getImage());
		FontMetrics fm = FontDesignMetrics.getMetrics(f);
		JLabel jl = new JLabel();
        // The width is measured with a bold 12-point font, and the dialog is at least 300 px wide,
        // so a 120 px message gets 300x130 and a 450 px message gets 450x130.
        int strWid = fm.stringWidth(msg);
		jl.setText(msg);
		jl.setHorizontalAlignment(SwingConstants.CENTER);
		JButton ok=new JButton(I18n.getMessage("OK"));
		ok.addActionListener(this);
		JPanel jPanel=new JPanel();
		jPanel.add(ok,BorderLayout.CENTER);
		this.add(jl,BorderLayout.CENTER);
		this.add(jPanel,BorderLayout.SOUTH);
		this.setSize(strWid<300?300:strWid,130);
		this.setLocationRelativeTo(null);
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
	}
	public static void showMessage(JFrame owner,String title, String msg) {
		MsgDlg msgDlg=new MsgDlg(owner,title, msg);
		// JDialog(owner, title) creates a non-modal dialog, so this returns as soon as the dialog
		// is shown.
		msgDlg.setVisible(true);	
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		this.dispose();
	}

}
