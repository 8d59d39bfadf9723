/*
 * Starts with a new home and AppFixture's service, then checks how UpdateAria fetches aria2c and
 * its config into res/aria and how LicenseDlg logs in and out. answer clicks a button without
 * blocking on it, finds the option pane the click opens, answers it and returns its message. login
 * and the logout test compare that message with I18n texts. Each call that builds a LicenseDlg
 * replaces dlg.
 */
package org.belvatro.xdman.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.belvatro.xdman.core.common.License;
import org.belvatro.xdman.util.I18n;
import org.belvatro.xdman.util.aria.UpdateAria;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** A first start without aria2's files, and the account dialog, against the service's stand-in. */
public class FirstStartAccountTest {
	static LicenseDlg dlg;

	@BeforeClass
	public static void start() throws Exception {
		AppFixture.newHome();
		AppFixture.startService(AppFixture.home);
		AppFixture.openWindow();
	}

	@Test
	public void firstStartFetchesAria2AndItsConfig() throws Exception {
		// The fetched aria2c.exe must equal the first executable aria2c on PATH byte for byte;
		// get() fails the test when PATH has none.
		File aria2c = Stream.of(System.getenv("PATH").split(File.pathSeparator)).map(d -> new File(d, "aria2c"))
				.filter(File::canExecute).findFirst().get();
		File dir = new File(AppFixture.home, "res/aria");
		assertTrue(UpdateAria.checkAria());
		assertArrayEquals(Files.readAllBytes(aria2c.toPath()), Files.readAllBytes(new File(dir, "aria2c.exe").toPath()));
		// The config is absent until downAriaConfig runs, and afterwards it matches
		// stubs/aria2.conf.
		assertFalse(UpdateAria.checkConfig());
		assertTrue(UpdateAria.downAriaConfig());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs", "aria2.conf")), Files.readAllBytes(new File(dir, "aria2.conf").toPath()));
	}

	@Test
	public void aria2WithoutAPublishedMd5IsNotKept() throws Exception {
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", ex -> {
			// Answers aria2.json with JSON that holds only a config field, and any other path with
			// the six bytes "aria2c".
			byte[] body = (ex.getRequestURI().getPath().endsWith("aria2.json") ? "{\"config\":\"1.0.0\"}" : "aria2c").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		service.start();
		// Points the HTTP proxy port at this server, keeping the previous value so finally can put
		// it back.
		String stub = System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
		try {
			File aria2c = new File(AppFixture.home, "res/aria/aria2c.exe");
			aria2c.delete();
			// checkAria must report failure and leave no aria2c.exe behind.
			assertFalse(UpdateAria.checkAria());
			assertFalse(aria2c.exists());
		} finally {
			System.setProperty("http.proxyPort", stub);
			service.stop(0);
		}
	}

	/** Clicks the button; returns the message of the option pane it opens, answered with choice. */
	static Object answer(JButton button, int choice) throws Exception {
		// invokeLater, because the click opens a modal pane, and waiting for the click here would
		// last until the pane was answered.
		SwingUtilities.invokeLater(button::doClick);
		JOptionPane[] pane = new JOptionPane[1];
		AppFixture.waitFor(() -> {
			for (Window w : Window.getWindows()) {
				// Takes any showing JDialog whose first content component is a JOptionPane; if
				// there are several, the last one found is used.
				if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					pane[0] = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
				}
			}
			return pane[0] != null;
		}, 30);
		// Setting the value closes the pane's dialog with that choice, just as pressing one of its
		// buttons would.
		SwingUtilities.invokeAndWait(() -> pane[0].setValue(choice));
		AppFixture.waitFor(() -> !pane[0].isShowing(), 10);
		return pane[0].getMessage();
	}

	Object login(String user, String password) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			dlg = new LicenseDlg(MainWindow.config);
			dlg.licensetxt.setText(user);
			dlg.passwdtxt.setText(password);
		});
		return answer(dlg.regLicense, JOptionPane.OK_OPTION);
	}

	@Test
	public void loginIsCheckedThenRefusedByTheService() throws Exception {
		String invalid = I18n.getMessage("valid.license");
		// A name such as "abc" and an empty password are each refused with the valid.license
		// message.
		assertEquals(invalid, login("abc", "secret"));
		assertEquals(invalid, login("someone", ""));
		// A login that passes those checks reaches the service, and its refusal text is shown
		// after a fixed prefix.
		assertEquals("登录失败：This account server accepts no login", login("someone", "secret"));
		// None of the three attempts may store a license.
		assertNull(MainWindow.config.license);
	}

	@Test
	public void vipAccountShowsItsEndTimeAndLogsOut() throws Exception {
		AppFixture.setVip("someone");
		SwingUtilities.invokeAndWait(() -> {
			MainWindow.repainMainwindow();
			dlg = new LicenseDlg(MainWindow.config);
		});
		// After setVip the dialog shows an end time, and the window title gains " - someone".
		assertTrue(dlg.letime.getText().startsWith(I18n.getMessage("EndTime")));
		assertEquals(MainWindow.appName + " - someone", MainWindow.mainWindow.getTitle());
		// Answering YES to the logout question must clear config.license and set the title back to
		// the app name.
		assertEquals(I18n.getMessage("Confirm Logout"), answer(dlg.logout, JOptionPane.YES_OPTION));
		AppFixture.waitFor(() -> MainWindow.config.license == null, 10);
		SwingUtilities.invokeAndWait(() -> assertEquals(MainWindow.appName, MainWindow.mainWindow.getTitle()));
	}
}
