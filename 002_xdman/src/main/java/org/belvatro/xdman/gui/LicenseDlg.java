package org.belvatro.xdman.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.core.common.XDMConfig;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.util.down.DownUtil;

public class LicenseDlg extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	XDMConfig config;
	JTextField licensetxt;

	JButton regLicense;
	JLabel lstime, letime;
	JLabel ldesc;
	JLabel lstatus;
	JLabel lblLicense;
	
	JPanel licenseMsg;
	
	JPanel reg;
	JPanel regPanel;

	public LicenseDlg(XDMConfig c) {
		setTitle("License");
		setIconImage(MainWindow.icon.getImage());
		setModal(true);

		config = c;

		init();
		setValue();
	}

	void init() {
		int col;
		if (config.license == null || config.license.license_status != 1) {
			col = 2;
		} else {
			col = 1;
		}
		JPanel panel = new JPanel(new GridLayout(col, 1));
		JPanel lPanel = new JPanel(new GridLayout());
		JPanel imgPanel = new JPanel(new GridBagLayout());

		// icon
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridheight = 3;

		JLabel icon = new JLabel(MainWindow.icon);
		icon.setMinimumSize(new Dimension(MainWindow.icon.getIconWidth(),
				MainWindow.icon.getIconHeight()));
		icon.setPreferredSize(new Dimension(MainWindow.icon.getIconWidth(),
				MainWindow.icon.getIconHeight()));

		imgPanel.add(icon, gc);

		lPanel.add(imgPanel);

		// about info
		JPanel rPanel = new JPanel(new GridBagLayout());
		gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.fill = GridBagConstraints.HORIZONTAL;

		gc.gridx = 1;
		gc.gridy = 0;
		gc.gridwidth = 2;

		JLabel title = new JLabel("About License");
		title.setFont(new Font(Font.DIALOG, Font.BOLD, 20));
		rPanel.add(title, gc);

		gc.gridx = 1;
		gc.gridy = 1;
		gc.gridwidth = 1;
		rPanel.add(new JLabel("Version:"), gc);

		gc.gridx = 2;
		gc.gridy = 1;

		JLabel ver = new JLabel(MainWindow.version);

		rPanel.add(ver, gc);

		gc.gridx = 2;
		gc.gridy = 2;
		lstatus = new JLabel("Trail version");
		rPanel.add(lstatus, gc);

		gc.gridx = 1;
		gc.gridy = 3;
		rPanel.add(new JLabel("End Time:"), gc);

		gc.gridx = 2;
		gc.gridy = 3;
		letime = new JLabel("N/A");
		rPanel.add(letime, gc);

		lPanel.add(rPanel);

		panel.add(lPanel);

		// licenser
		if (config.license == null || config.license.license_status != 1) {
			regPanel = new JPanel(new GridBagLayout());
			gc = new GridBagConstraints();
			gc.insets = new Insets(5, 5, 5, 5);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridx = 0;
			gc.gridy = 0;
			ldesc = new JLabel("License:");
			regPanel.add(ldesc, gc);
			gc.gridx = 1;
			gc.gridy = 0;
			gc.weightx = 1;
			licensetxt = new JTextField();
			regPanel.add(licensetxt, gc);

			// info
			gc.gridx = 1;
			gc.gridy = 0;
			gc.weightx = 0;
			lblLicense = new JLabel();
			regPanel.add(lblLicense, gc);
			// Register
			gc.gridx = 1;
			gc.gridy = 2;
			gc.weightx = 0;
			regLicense = new JButton("Regist License");
			regLicense.addActionListener(this);
			regPanel.add(regLicense, gc);

			panel.add(regPanel);
		}

		add(panel);
		pack();
	}

	void showDlg() {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width / 2 - getWidth() / 2, d.height / 2 - getHeight() / 2);
		setVisible(true);
	}

	public void setValue() {

		if (config.license == null) {
			return;
		}

		License license = config.license;

		if (license.license_status == 1) {
			SimpleDateFormat famat = new SimpleDateFormat("dd/MM/yyyy");
			letime.setText(famat.format(license.end_time));
			lstatus.setText("Unlimited version");
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == regLicense) {
			licensetxt.setText(licensetxt.getText().trim());
			String inLic = licensetxt.getText();
			if ("".equals(inLic) || !(inLic.length() >= 10 && inLic.length() <= 64)) {
				JOptionPane.showMessageDialog(this, "Please input a valid license.");
				return;
			} else {
				Map<String, String> params = new HashMap<String, String>();
				params.put("licence", inLic);

				try {
					License lic = new License();
					lic.license_code = inLic;
					params.put("dowords", DownUtil.buildDowords(lic, MainWindow.config.DOWNLOADER_DOMAIN_URL));
					params.put("mac", DownUtil.getMacAddress());
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				HttpRequester request = new HttpRequester();
				HttpRespons hr = null;

				// try the main domain first, fall back to the backup domain on failure
				String registDomain = this.config.DOWNLOADER_DOMAIN_URL;
				while (true) {
					try {

						hr = request.sendGet(registDomain + "downloader/actLicence.jsp", params, null);

					} catch (ConnectException e2) {
						System.out.println("服务器故障,如连接超时");
						if (registDomain.equals(this.config.DOWNLOADER_DOMAIN_URL_BAK)) {
							e2.printStackTrace();
							JOptionPane.showMessageDialog(this, "error:\r\n" + e2.getMessage());
							return;
						} else {
							registDomain = this.config.DOWNLOADER_DOMAIN_URL_BAK;
							continue;
						}
					} catch (UnknownHostException e3) {
						System.out.println(registDomain + " 未知的服务器,域名不存在!");
						if (registDomain.equals(this.config.DOWNLOADER_DOMAIN_URL_BAK)) {
							e3.printStackTrace();
							JOptionPane.showMessageDialog(this, "error:\r\n" + e3.getMessage());
							return;
						} else {
							registDomain = this.config.DOWNLOADER_DOMAIN_URL_BAK;
							continue;
						}
					} catch (Exception e4) {
						e4.printStackTrace();
						System.out.println(registDomain + " 未知错误");
						if (registDomain.equals(this.config.DOWNLOADER_DOMAIN_URL_BAK)) {
							e4.printStackTrace();
							JOptionPane.showMessageDialog(this, "error:\r\n" + e4.getMessage());
							return;
						} else {
							registDomain = this.config.DOWNLOADER_DOMAIN_URL_BAK;
							continue;
						}

					}

					if (hr.getCode() == 200) {

						if (hr.getContent().indexOf("result:") == 0) {
							// response fields are separated by "--"
							MainWindow.stopSchedule();
							String[] licensemsg = hr.getContent().split("--");

							License license = new License();
							license.license_code = licensemsg[2];
							license.license_status = 1;
							license.start_time = Long.parseLong(licensemsg[3]);
							license.end_time = Long
									.parseLong(licensemsg[4].replace("\r", "").replace("\n", "").replace(" ", ""));
							this.config.license = license;
							this.config.maxConn = 6;
							this.config.save();

							JOptionPane.showMessageDialog(this, "Regist Sucesses!");
							this.dispose();
							
							org.belvatro.xdman.gui.MainWindow.repainMainwindow();
							
							return;

						} else if (hr.getContent().indexOf("msg:") == 0) {

							JOptionPane.showMessageDialog(this, hr.getContent().substring(4, hr.getContent().length()));
							return;
						} else {
							JOptionPane.showMessageDialog(this, "Unkown response!");

							return;
						}
					} else {
						JOptionPane.showMessageDialog(this, "error:\r\n" + hr.getCode());
						return;
					}

				}

			}

		}
	}

	static ImageIcon getIcon(String name) {
		try {
			return new ImageIcon(MainWindow.class.getResource("/res/" + name));
		} catch (Exception e) {
			return new ImageIcon("res/" + name);
		}
	}
}
