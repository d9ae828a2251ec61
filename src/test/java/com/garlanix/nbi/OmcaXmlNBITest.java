/*
 * Tests the OmcaXmlNBI window end to end. startProgram runs main once and shares the frame and its
 * reader thread with every test. Each test presses buttons on the Swing event thread and then
 * polls the receive area or alarms.log until the expected text appears. The per-test server and
 * peer fields are reset by backToDisconnected, so each test can bind port 8100 again.
 */
package com.garlanix.nbi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

// Drives the window that main() builds, with a ServerSocket on port 8100 playing the NBI server.
public class OmcaXmlNBITest {

	static final File LOG = new File("./alarms.log");
	static OmcaXmlNBI nbi;
	static Thread reader;
	static boolean staleLogGone;

	ServerSocket server;
	Socket peer;

	@BeforeClass
	public static void startProgram() throws Exception {
		Files.writeString(LOG.toPath(), "stale\n");
		OmcaXmlNBI.main(null);
		staleLogGone = !LOG.exists();
		for (Frame frame : Frame.getFrames())
			if (frame instanceof OmcaXmlNBI)
				nbi = (OmcaXmlNBI) frame;
		// The reader is whichever thread has OmcaXmlNBI.run on its stack; connectToServer later
		// watches its state.
		waitFor(() -> {
			Thread.getAllStackTraces().forEach((thread, stack) -> {
				for (StackTraceElement e : stack)
					if (e.getClassName().equals(OmcaXmlNBI.class.getName()) && e.getMethodName().equals("run"))
						reader = thread;
			});
			return reader != null;
		});
	}

	@After
	public void backToDisconnected() throws Exception {
		// Disconnect only while a socket is open. Closing the server frees port 8100 for the next
		// test's new ServerSocket.
		if (nbi.soc != null)
			click(nbi.buttonDisconnect);
		if (server != null)
			server.close();
		// receive() unchecks the display box, and later tests expect replies to show up in the
		// receive area.
		onSwing(() -> nbi.checkBoxDisplayNBIResult.setSelected(true));
	}

	@Test
	public void start() throws Exception {
		assertTrue(staleLogGone);
		waitFor(nbi::isShowing);
	}

	@Test
	public void connect() throws Exception {
		click(nbi.buttonConnect);
		// No server listens yet, so the connect fails, the exception text lands in the receive
		// area, and Connect stays enabled.
		assertTrue(rx().contains("java.net.ConnectException"));
		assertTrue(nbi.buttonConnect.isEnabled());

		connectToServer();
		assertFalse(nbi.buttonConnect.isEnabled());
		assertTrue(nbi.buttonDisconnect.isEnabled() && nbi.buttonSend.isEnabled());
	}

	@Test
	public void send() throws Exception {
		connectToServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(peer.getInputStream()));
		onSwing(() -> nbi.textAreaTx.setText("<getAlarms ne=\"A1\"/>\n<ping/>"));
		click(nbi.buttonSend);
		assertEquals("<getAlarms ne=\"A1\"/>", in.readLine());
		assertEquals("<ping/>", in.readLine());

		// The request line is 20 characters and the newline sits at index 20, so 21 to 28 selects
		// exactly "<ping/>". Only that selection is sent.
		onSwing(() -> nbi.textAreaTx.select(21, 28));
		click(nbi.buttonSend);
		assertEquals("<ping/>", in.readLine());
	}

	@Test
	public void receive() throws Exception {
		connectToServer();
		reply("<r1/>\n");
		waitFor(() -> rx().equals("<r1/>\n"));
		reply("<r2/>\n");
		waitFor(() -> rx().equals("<r1/>\n<r2/>\n"));

		// Unchecked: not shown, yet logged; once <h2/> is logged, <h1/> has been handled whole.
		onSwing(() -> nbi.checkBoxDisplayNBIResult.setSelected(false));
		reply("<h1/>\n");
		waitFor(() -> log().contains("   <h1/>\n"));
		reply("<h2/>\n");
		waitFor(() -> log().contains("   <h2/>\n"));
		assertFalse(rx().contains("<h1/>"));
		assertTrue(log().contains("   <r1/>\n"));
	}

	@Test
	public void receiveReplyLongerThanBuffer() throws Exception {
		connectToServer();
		// 7 + 20000 + 5 + 1 = 20013 characters must arrive whole and in order.
		String reply = "<start>" + "1234567890".repeat(2000) + "<end>\n";
		reply(reply);
		waitFor(() -> rx().equals(reply));
	}

	@Test
	public void serverClosesConnection() throws Exception {
		connectToServer();
		peer.close();
		waitFor(() -> nbi.buttonConnect.isEnabled() && rx().equals("streamResult=-1...."));
		// The pause shows that the end-of-stream message is written once and not repeated.
		Thread.sleep(300);
		assertEquals("streamResult=-1....", rx());
		assertConnectWorksAgain();
	}

	@Test
	public void disconnect() throws Exception {
		connectToServer();
		click(nbi.buttonDisconnect);
		assertTrue(nbi.buttonConnect.isEnabled());
		assertFalse(nbi.buttonDisconnect.isEnabled() || nbi.buttonSend.isEnabled());
		assertConnectWorksAgain();
	}

	@Test
	public void clear() throws Exception {
		onSwing(() -> nbi.textAreaRx.setText("<old/>"));
		click(button(nbi, "Clear"));
		assertEquals("", rx().trim());
	}

	@Test
	public void writeFile() throws Exception {
		LOG.delete();
		OmcaXmlNBI.writeFile("one");
		OmcaXmlNBI.writeFile("two");
		List<String> lines = Files.readAllLines(LOG.toPath());
		int n = OmcaXmlNBI.count;
		assertEquals(2, lines.size());
		// count is read after both writes, so the first line carries n - 1. Each line is the
		// number, the date in Date.toString form and the text, separated by three spaces.
		assertTrue(lines.get(0), lines.get(0).matches((n - 1) + "   \\w{3} \\w{3} .* \\d{4}   one"));
		assertTrue(lines.get(1), lines.get(1).matches(n + "   \\w{3} \\w{3} .* \\d{4}   two"));
	}

	@Test
	public void load() throws Exception {
		File request = File.createTempFile("request", ".xml");
		request.deleteOnExit();
		Files.writeString(request.toPath(), "<getAlarms/>\n<ping/>\n");
		// invokeLater is used because Load opens a modal chooser, and invokeAndWait would block
		// until it closed.
		SwingUtilities.invokeLater(button(nbi, "Load")::doClick);
		waitFor(nbi.fc::isShowing);
		onSwing(() -> {
			nbi.fc.setSelectedFile(request);
			nbi.fc.approveSelection();
		});
		waitFor(() -> nbi.textAreaTx.getText().contains("<getAlarms/>\n<ping/>\n"));
		assertTrue(nbi.getTitle().endsWith(request.getName()));
	}

	void connectToServer() throws Exception {
		if (server == null)
			server = new ServerSocket(8100);
		// The reader thread must be back in wait() before the next Connect.
		waitFor(() -> reader.getState() == Thread.State.WAITING);
		onSwing(() -> nbi.textAreaRx.setText(""));
		click(nbi.buttonConnect);
		// accept blocks until the window's Connect reaches the server. The 5 s timeout makes
		// readLine in send fail instead of hanging.
		peer = server.accept();
		peer.setSoTimeout(5000);
	}

	void assertConnectWorksAgain() throws Exception {
		connectToServer();
		reply("<again/>\n");
		waitFor(() -> rx().equals("<again/>\n"));
	}

	void reply(String text) throws Exception {
		peer.getOutputStream().write(text.getBytes());
		peer.getOutputStream().flush();
	}

	static String rx() {
		return nbi.textAreaRx.getText();
	}

	static String log() {
		try {
			// A missing or unreadable log reads as "", so polling simply retries.
			return LOG.exists() ? Files.readString(LOG.toPath()) : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Searches the component tree depth first and returns the first button with this exact text,
	 * or null if there is none.
	 */
	static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(text))
				return (AbstractButton) c;
			AbstractButton found = c instanceof Container ? button((Container) c, text) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	static void click(AbstractButton button) throws Exception {
		onSwing(button::doClick);
	}

	static void onSwing(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * Polls up to 100 times, 50 ms apart (about 5 s). The final assert turns a timeout into a test
	 * failure.
	 */
	static void waitFor(BooleanSupplier ok) throws InterruptedException {
		for (int i = 0; i < 100 && !ok.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(ok.getAsBoolean());
	}
}
