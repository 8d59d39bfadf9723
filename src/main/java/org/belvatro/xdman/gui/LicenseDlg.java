/*
 * Shows a modal account dialog whose layout depends on DownUtil.isVip(). A VIP user sees the user
 * id, the end time, a renew button and a logout button; anyone else also gets a user id and
 * password form with activate and get-license buttons. The constructor builds the widgets in
 * init() and then fills the VIP labels in setValue(), so that order must hold. actionPerformed
 * handles the buttons: activation sends the credentials to the server, and a valid reply stores a
 * new License in the shared XDMConfig and saves it. Logout clears that license.
 */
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
import java.net.URLEncoder;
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
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.core.common.XDMConfig;
import org.belvatro.xdman.core.common.http.HttpRequester;
import org.belvatro.xdman.core.common.http.HttpRespons;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.down.DownUtil;

public class LicenseDlg extends JDialog implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared configuration; activation and logout replace its license field and save it.
	 */
	XDMConfig config;
	JTextField licensetxt;
	JPasswordField passwdtxt;
	JButton regLicense;
	JButton license12;
	JButton logout;
	JButton addP;
	JLabel lstime;
	/**
	 * Created only for VIP users, and setValue writes to it, so init and setValue must see the
	 * same isVip() result.
	 */
	JLabel letime;
	JLabel ldesc;
	JLabel lstatus;
	JLabel lblLicense;
	JPanel licenseMsg;
	JPanel reg;
	JPanel regPanel;
	/**
	 * Receives get-license clicks; it must be assigned before that button is pressed, because the
	 * click is forwarded to it directly.
	 */
	public ActionListener dl_action;

	public LicenseDlg(XDMConfig c) {
		if (!DownUtil.isVip()) {
			this.setTitle(I18n.getMessage("License"));
		} else {
			this.setTitle(I18n.getMessage("Account"));
		}
		this.setIconImage(MainWindow.icon.getImage());
		// Modal, so showDlg blocks its caller until the dialog is closed.
		this.setModal(true);
		this.config = c;
		init();
		setValue();

	}

	void init() {
		// One grid row for VIP users (account info only), two otherwise, with the second row
		// holding the login form.
		int col = 1;
		if(!DownUtil.isVip())
		{
			col=2;
		}
		JPanel panel = new JPanel(new GridLayout(col, 1));
		JPanel lPanel=new JPanel(new GridLayout());
		JPanel imgPanel=new JPanel(new GridBagLayout());
		GridBagConstraints gc;
		gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridheight=3;
		JLabel icon = new JLabel(MainWindow.icon);
		// Pinning the label's minimum and preferred size to the image keeps GridBagLayout from
		// shrinking it below the icon.
		icon.setMinimumSize(new Dimension(MainWindow.icon.getIconWidth(),MainWindow.icon.getIconHeight()));
		icon.setPreferredSize(new Dimension(MainWindow.icon.getIconWidth(),MainWindow.icon.getIconHeight()));
		imgPanel.add(icon,gc);
		lPanel.add(imgPanel);
        
        JPanel rPanel=new JPanel(new GridBagLayout());
       
        gc = new GridBagConstraints();
		gc.insets = new Insets(5, 5, 5, 5);
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.gridx = 1;
		gc.gridy = 0;
		gc.gridwidth = 2;
		JLabel title=new JLabel(I18n.getMessage("Account"));
		title.setFont(new Font("Dialog", 1, 20));
        rPanel.add(title,gc);

        gc.gridx = 1;
		gc.gridy = 1;
		gc.gridwidth = 2;
        rPanel.add(new JLabel(I18n.getMessage("Version")+" : "+MainWindow.version),gc);
      
        gc.gridx = 1;
        gc.gridy = 2;
		// The constraints object is reused, so this weight also applies to every component added
		// after it in this panel.
		gc.weightx = 1;
        gc.gridwidth = 2;
        lstatus=new JLabel(I18n.getMessage("TrailVersion"));
        rPanel.add(lstatus,gc);

        gc.gridwidth = 1;
        if(DownUtil.isVip()){
		    gc.gridx = 1;
		    gc.gridy = 3;
	        letime=new JLabel("");
	        rPanel.add(letime,gc);
	        gc.gridx = 1;
		    gc.gridy = 4;
		    gc.gridwidth = 1;
		    gc.fill = GridBagConstraints.NONE;
		    gc.anchor = GridBagConstraints.WEST;
	        addP=new JButton(I18n.getMessage("RenewFee"));
	        addP.addActionListener(this);
	        logout=new JButton(I18n.getMessage("Logout"));
	        logout.addActionListener(this);
	        rPanel.add(addP,gc);

	        gc.gridx = 1;
		    gc.gridy = 4;
		    gc.gridwidth = 1;
		    gc.anchor = GridBagConstraints.WEST;
		    // Logout is given the same cell as the renew button, and the 100 px left inset pushes
		    // it to the right of that button.
		    gc.insets=new Insets(0,100,0,0);
	        rPanel.add(logout,gc);
        }
        lPanel.add(rPanel);
		panel.add(lPanel);
		/**========== NOT VIP ==========**/

		if (!DownUtil.isVip()) {
			regPanel = new JPanel(new GridBagLayout());

			// A fresh constraints object, so settings from the account panel do not carry over
			// into the form.
			gc = new GridBagConstraints();
			gc.insets = new Insets(5, 5, 5, 5);
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.gridx = 0;
			gc.gridy = 0;
			ldesc = new JLabel(I18n.getMessage("userid") + ":");
			regPanel.add(ldesc, gc);

			gc.gridx = 1;
			gc.gridy = 0;
			licensetxt = new JTextField("");
			regPanel.add(licensetxt, gc);

			gc.gridx = 2;
			gc.gridy = 0;
			ldesc = new JLabel(I18n.getMessage("password") + ":");
			regPanel.add(ldesc, gc);

			gc.gridx = 3;
			gc.gridy = 0;
			passwdtxt = new JPasswordField("");
			regPanel.add(passwdtxt, gc);

			gc.gridx = 1;
			gc.gridy = 0;
			gc.weightx = 0;
			lblLicense = new JLabel();
			regPanel.add(lblLicense, gc);
			
			gc.gridx = 0;
			gc.gridy = 2;
			gc.weightx = 1;
			gc.gridwidth = 2;
			regLicense = new JButton(I18n.getMessage("actLicense"));
			regLicense.addActionListener(this);
			regPanel.add(regLicense, gc);

			gc.gridx = 2;
			gc.gridy = 2;
			gc.gridwidth = 2;
			license12 = new JButton(I18n.getMessage("getLicense"));
			license12.addActionListener(this);
			regPanel.add(license12, gc);

			panel.add(regPanel);	
		}
		this.add(panel);
		this.pack();
	}

	void showDlg() {
		// Centres the dialog on screen; for example, on a 1920x1080 screen a 400x200 dialog is
		// placed at (760, 440). It relies on init() having already packed the dialog.
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((int) (d.width / 2 - this.getWidth() / 2), (int) (d.height / 2 - this.getHeight() / 2));
		this.setVisible(true);
	}

	public void setValue() {
		License license = config.license;
		if(DownUtil.isVip())
		{
			// English uses month/day/year and every other language uses year-month-day; end_time
			// is formatted as epoch milliseconds.
			SimpleDateFormat famat = new SimpleDateFormat("MM/dd/yyyy hh:mm");
			if(!"english".equalsIgnoreCase(config.language))
			{
				famat = new SimpleDateFormat("yyyy-MM-dd hh:mm");
			}
			letime.setText(I18n.getMessage("EndTime")+" : " + famat.format(license.end_time));
			lstatus.setText(I18n.getMessage("Premium")+" : "+license.userid);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == regLicense) {
			// The user id is trimmed and lower-cased and must be 4 to 20 characters long, so "ab"
			// is rejected and "UserOne" is sent as "userone".
			String inLic = licensetxt.getText().trim().toLowerCase();
			if ("".equals(inLic) || (inLic.length()<4||inLic.length()>20)) {
				JOptionPane.showMessageDialog(this, I18n.getMessage("valid.license"));
				return;
			}
			String passwd = String.valueOf(passwdtxt.getPassword());
			if (passwd == null || "".equals(passwd)) {
				JOptionPane.showMessageDialog(this, I18n.getMessage("valid.license"));
				return;
			}
			Map<String, String> params = new HashMap<String, String>();
			try {
				License lic = new License();
				lic.license_code = inLic;
				lic.userid = inLic;
				// The password is URL-encoded as UTF-8 before it goes into the query parameters.
				passwd = URLEncoder.encode(passwd, "utf-8");
				// The app name is cut at its first dot, so "abc.def" gives "abc". A name without a
				// dot makes substring throw, which ends in the local error message below.
				String app = MainWindow.appname.substring(0,MainWindow.appname.indexOf('.'));
				String uid = DownUtil.getUniqueIdentifier().trim();
				params.put("mac", uid);
				params.put("actu", inLic);
				params.put("actp", passwd);
				params.put("app", app);
			} catch (Exception e1) {
				JOptionPane.showMessageDialog(this, "local error:\r\n" + e1.getMessage());
				return;
			}
			
			HttpRequester request = new HttpRequester();
			HttpRespons hr = null;
	        String registDomain = XDMConfig.getActiveDomain();
	        // This makes at most two attempts. A failure on the primary domain switches to the
	        // backup domain and loops once more; a failure on the backup shows the error and
	        // stops.
	        do{
				try {
					if(DownUtil.isdebug)
					JOptionPane.showMessageDialog(this, "激活服务器:\r\n" + registDomain+"downloader/yd_actuser.jsp");
					hr = request.sendGet(registDomain+"downloader/yd_actuser.jsp", params, null);
				}catch (ConnectException e2){  
					System.out.println("服务器故障,如连接超时");
					if (registDomain.equals(XDMConfig.getActiveDomainBak())) {
						e2.printStackTrace();
						JOptionPane.showMessageDialog(this, "error:\r\n1: " + e2.getMessage());
						break;
					} else {
						registDomain = XDMConfig.getActiveDomainBak();
						continue;
					}
			    }catch (UnknownHostException e3){
			    	System.out.println(registDomain+" 未知的服务器,域名不存在!");
					if (registDomain.equals(XDMConfig.getActiveDomainBak())) {
						e3.printStackTrace();
						JOptionPane.showMessageDialog(this, "error:\r\n2: " + e3.getMessage());
						break;
					} else {
						registDomain = XDMConfig.getActiveDomainBak();
						continue;
					}
			    }catch (Exception e4) {
					e4.printStackTrace();
					if (registDomain.equals(XDMConfig.getActiveDomainBak())) {
						JOptionPane.showMessageDialog(this, "error4:\r\n3: " + e4.getMessage());
						break;
					} else {
						registDomain = XDMConfig.getActiveDomainBak();
						continue;
					}
				}		
			
			
		
			if (hr.getCode() == 200) {
				// A success reply starts with "result:" and has at least five "--" parts. For
				// example, "result:--x--CODE--1000--2000" yields code CODE, start 1000 and end
				// 2000, and an optional sixth part becomes vip_time.
				if (hr.getContent().indexOf("result:")==0 && hr.getContent().split("--").length >= 5) {//验证通过
					MainWindow.stopSchedule();
					String licensemsg[] = hr.getContent().split("--");
					License license = new License();
					license.license_code = licensemsg[2];
					license.license_status = 1;
					license.start_time = Long.parseLong(licensemsg[3]);
					// Line breaks and spaces are stripped so that trailing whitespace in the reply
					// does not make Long.parseLong fail.
					license.end_time = Long.parseLong(licensemsg[4].replace("\r", "").replace("\n", "").replace(" ", ""));
					if(licensemsg.length>5){
						license.vip_time=Integer.parseInt(licensemsg[5].replace("\r", "").replace("\n", "").replace(" ", ""));
					}
					license.userid=inLic;
					config.license = license;
					// A successful activation also sets the connection count to 5 before the
					// config is saved.
					config.maxConn = 5;
					config.save();
					JOptionPane.showMessageDialog(this, I18n.getMessage("Regist.Sucesses"));
					// The dialog closes before the main window repaints with the new license.
					dispose();
					MainWindow.repainMainwindow();
					break;
				} else if(hr.getContent().indexOf("msg:")==0){
					
					// Drops the four-character "msg:" prefix. The remainder serves as an I18n
					// message key and as a code that may open a browser page.
					String showmsg=hr.getContent().substring(4,hr.getContent().length());
					if(showmsg!=null){
						JOptionPane.showMessageDialog(this,"登录失败："+I18n.getMessage(DownUtil.trimbr(showmsg)));
						if(showmsg.trim().equals("safetyCheck")){
							MainWindow.mainWindow.openWithBrowser("http://www.yunfile.com/safetyCode/checkPage.html?userId="+inLic,true);	
						}
						if("forceUpdate".equals(showmsg.trim())){
							MainWindow.mainWindow.openWithBrowser("http://www.yunfile.com/forceUpdate/sendPage.html?userId="+inLic,true);	
						}
					}
					break;
				}else{
					JOptionPane.showMessageDialog(this, I18n.getMessage("Unkown.response"));
					break;
				}
			}
			// a non-200 status would otherwise repeat the request forever
			JOptionPane.showMessageDialog(this, I18n.getMessage("Unkown.response"));
			break;
	       }while(true);// end of do{...}while(true);
        
		}
		if (e.getSource() == license12) {
			// Forwards the click to the external handler as a new event, with license12 as the
			// source and id 0.
			dl_action.actionPerformed(new ActionEvent(license12, 0, e.getActionCommand()));
		}
		
		// Logout and renew are matched by their action command, which for these buttons is their
		// localized label.
		String str = e.getActionCommand();		
		
		if(str.equals(I18n.getMessage("Logout")))
		{
			// The dialog is hidden first so that the confirmation appears over the main window.
			// Declining leaves the dialog hidden and keeps the license.
			this.setVisible(false);
			if(JOptionPane.showConfirmDialog(MainWindow.mainWindow, I18n.getMessage("Confirm Logout"), I18n.getMessage("title.Important"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION){
				config.license=null;
				config.save();
				MainWindow.repainMainwindow();
			}	
		}
		if(str.equals(I18n.getMessage("RenewFee"))){
			System.out.println(MainWindow.mainWindow);
			MainWindow.mainWindow.openWithBrowser(MainWindow.payUrl,true);
		}
	}

	static ImageIcon getIcon(String name) {
		try {
			// Loads the image from the classpath under /res/; if that throws, it falls back to a
			// relative file path.
			return new ImageIcon(MainWindow.class.getResource("/res/" + name));
		} catch (Exception e) {
			return new ImageIcon("res/" + name);
		}
	}
}
