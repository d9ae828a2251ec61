/*
 * Swing client that sends text typed or loaded into the left pane to a server on port 8100, then
 * shows the replies in the right pane and appends them to ./alarms.log. main builds the frame and
 * starts run() on a second thread. That thread waits on this object's monitor until connectActions
 * opens the socket, sets the writer and reader, and calls notify. The event thread and the reader
 * thread share soc, reader, strBuff and the button states. Disconnect closes the socket, which
 * makes the blocked read fail and sends the reader thread back to waiting.
 */
package com.garlanix.nbi;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class OmcaXmlNBI extends JFrame implements ActionListener, Runnable {

	/**
	 * Reads are done in chunks of this size. The read loop in run() reads again only when a read
	 * fills the whole buffer: a read of 8192 chars reads again, but a read of 3000 ends the batch.
	 */
	public static final int BUFFER_SIZE = 8192;
	public static final int HISTORY_SIZE = 50;

	String title = "OMC-A XML NBI Simulator V6.0 ";
	JTextField textFieldServer;
	JTextArea textAreaRx;
	JTextArea textAreaTx;

	JButton buttonConnect;
	JButton buttonDisconnect;
	JButton buttonSend;

	JCheckBox checkBoxDisplayNBIResult;

	Socket soc;
	/**
	 * run() resets this buffer at each batch of reads, and Send and Clear replace it with a new
	 * one, so it holds at most one reply.
	 */
	StringBuffer strBuff = new StringBuffer();

	PrintWriter writer;
	BufferedReader reader;
	final JFileChooser fc;

	Vector history;
	int ptr = 0;
	boolean displayNBIResult = true;

	public OmcaXmlNBI() {
		history = new Vector(HISTORY_SIZE);

		// Deleting alarms log file while starting
		File delfile = new File("./alarms.log");
		// The log is deleted at startup so it holds only this session's entries, matching the
		// static count that numbers them from 1.
		if (delfile.exists())
			delfile.delete();
		else
			System.out.println("Alarms log not present");

		// GUI Stuff
		this.getContentPane().setLayout(new BorderLayout());
		this.getContentPane().add(getServerPanel(), BorderLayout.NORTH);
		this.getContentPane().add(getTxRxPanel());
		this.getContentPane().add(getLoadSendPanel(), BorderLayout.SOUTH);

		// If the window is closed before any connect, soc is null, so soc.close() throws;
		// disconnectActions catches this and exits normally.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				disconnectActions();
				setVisible(false);
				System.exit(0);
			}
		});

		fc = new JFileChooser();

		this.setTitle(title);
		this.setSize(1000, 600);
		this.setVisible(true);
	}

	private JPanel getServerPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 2));

		textFieldServer = new JTextField("localhost");
		panel.add(textFieldServer);
		panel.add(getButtonRadioPanel());
		return panel;
	}

	private JPanel getButtonRadioPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 4));

		buttonConnect = new JButton("Connect");
		buttonConnect.addActionListener(this);
		panel.add(buttonConnect);

		buttonDisconnect = new JButton("Disconnect");
		buttonDisconnect.addActionListener(this);
		buttonDisconnect.setEnabled(false);
		panel.add(buttonDisconnect);

		return panel;
	}

	private JSplitPane getTxRxPanel() {
		JSplitPane panel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		textAreaTx = new JTextArea();
		JScrollPane scroll = new JScrollPane(textAreaTx,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		panel.setLeftComponent(scroll);

		textAreaRx = new JTextArea();
		scroll = new JScrollPane(textAreaRx,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		// On a horizontal split the bottom component is placed on the right, so requests sit on
		// the left and replies on the right.
		panel.setBottomComponent(scroll);
		panel.setDividerLocation(460);
		return panel;
	}

	private JPanel getTxPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());

		return panel;
	}

	private JPanel getLoadSendPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new FlowLayout());

		JButton buttonLoad = new JButton("Load");
		buttonLoad.addActionListener(this);
		panel.add(buttonLoad);

		buttonSend = new JButton("Send");
		buttonSend.setEnabled(false);
		buttonSend.addActionListener(this);
		panel.add(buttonSend);

		JButton button = new JButton("Clear");
		button.addActionListener(this);
		panel.add(button);

		checkBoxDisplayNBIResult = new JCheckBox("Display NBI Result", true);
		checkBoxDisplayNBIResult.addActionListener(this);
		panel.add(checkBoxDisplayNBIResult);

		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();

		// Dispatch is by button label. The checkbox's command matches no branch, so run() reads
		// its state directly with isSelected.
		if (cmd.equals("Connect")) {
			connectActions();
		} else if (cmd.equals("Disconnect")) {
			disconnectActions();
		} else if (cmd.equals("Send")) {
			sendActions();
		} else if (cmd.equals("Clear")) {
			clearActions();
		} else if (cmd.equals("Load")) {
			loadActions();
		}
	}

	private void connectActions() {
		try {
			soc = new Socket(textFieldServer.getText().trim(), 8100);
			writer = new PrintWriter(soc.getOutputStream());
			reader = new BufferedReader(new InputStreamReader(soc
					.getInputStream()));
			// The writer and reader are set before notify, so the woken reader thread finds them
			// ready. The caller must hold this monitor to call notify.
			synchronized (this) {
				notify();
			}

			buttonConnect.setEnabled(false);
			buttonDisconnect.setEnabled(true);
			buttonSend.setEnabled(true);
		} catch (Exception e) {
			textAreaRx.setText(e.toString());
		}
	}

	private void disconnectActions() {
		try {
			// Closing the socket makes a read blocked in run() throw, so the reader thread cleans
			// up in its catch block.
			soc.close();
			soc = null;
			buttonDisconnect.setEnabled(false);
			buttonConnect.setEnabled(true);
			buttonSend.setEnabled(false);
		} catch (Exception e) {
			textAreaRx.setText(e.toString());
		}
	}

	private void sendActions() {
		String tempSendCMD;
		try {
			// Clearing the reply area before sending means the right pane shows only the reply to
			// this request.
			strBuff = new StringBuffer();
			textAreaRx.setText(strBuff.toString());
			// A selection lets one request be sent from a pane holding several.
			if (textAreaTx.getSelectedText() != null) {
				tempSendCMD = textAreaTx.getSelectedText();
			} else {
				tempSendCMD = textAreaTx.getText();
			}

			// The writer does not flush on its own, so without flush() the request would stay
			// buffered.
			writer.println(tempSendCMD);
			writer.flush();
		} catch (Exception e) {
			textAreaRx.setText(e.toString());
			buttonConnect.setEnabled(true);
			buttonDisconnect.setEnabled(false);
			buttonSend.setEnabled(false);
		}
	}

	private void clearActions() {
		textAreaRx.setText(" ");
		strBuff = new StringBuffer();
	}

	private void loadActions() {
		StringBuffer buff = new StringBuffer();
		int returnVal = fc.showOpenDialog(this);

		if (returnVal == JFileChooser.APPROVE_OPTION) {

			File file = fc.getSelectedFile();
			this.setTitle(title + "  -  " + file.getName());
			// read the file
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				// The area is replaced only after the file is opened. If the chooser is cancelled,
				// buff stays empty and the append below leaves the text unchanged.
				textAreaTx.setText(" ");
				String str;

				while ((str = br.readLine()) != null) {
					buff.append(str + "\n");
				}
			} catch (Exception e) {
				textAreaRx.append(e.toString());
			}
		}
		textAreaTx.append(buff.toString());
	}

	public void run() {
		char[] buf = new char[BUFFER_SIZE];
		int streamResult;
		String str;
		while (true) {
			synchronized (this) {
				try {
					// to Receive
					System.out
							.println("NBI: waiting for reading bcoz socket is null");
					// The check is done once per loop pass, so a wake-up with soc still null goes
					// straight on to reading.
					if (soc == null) {
						wait();
					}
				} catch (Exception e) {
					break;
				}
			}
			// A local copy lets the catch block tell whether a new Connect has already installed
			// another reader.
			BufferedReader in = reader;
			try {
				strBuff.setLength(0);
				do {
					streamResult = in.read(buf, 0, BUFFER_SIZE);

					// A result of -1 means the server closed the stream. The loop then breaks and
					// the UI returns to the disconnected state.
					if (streamResult == -1) {
						strBuff.append("streamResult=-1....");
						soc = null;
						buttonConnect.setEnabled(true);
						buttonDisconnect.setEnabled(false);
						buttonSend.setEnabled(false);
						break;
					} else if (streamResult == 0) {
						strBuff.append("streamResult=0....");
						Thread.sleep(200);
					} else {
						str = new String(buf, 0, streamResult);
						strBuff.append(str);
						// Each chunk is logged as its own entry, so a reply split across two reads
						// becomes two numbered log lines.
						writeFile(str.trim());
					}

				} while (streamResult >= BUFFER_SIZE);

				if (this.checkBoxDisplayNBIResult.isSelected()) {
					textAreaRx.append(strBuff.toString());
				}
			} catch (Exception e) {
				// Any read failure, including the socket closing under a blocked read on
				// Disconnect, lands here and re-enables Connect, unless a new Connect has
				// already replaced the reader.
				System.out.println("Connection lost ... please do connect..");
				if (reader == in) {
					soc = null;
					buttonConnect.setEnabled(true);
					buttonDisconnect.setEnabled(false);
					buttonSend.setEnabled(false);
				}
				e.printStackTrace();
			}
		}
	}

	public static int count = 0;

	/**
	 * count is incremented before the write, so a failed write still uses up a number. Each call
	 * reopens the file, seeks to its end to append, and closes it.
	 */
	public static void writeFile(String message) {
		count++;
		try {
			message = count + "   " + new Date().toString() + "   " + message
					+ "\n";
			RandomAccessFile lFile = new RandomAccessFile("./alarms.log", "rw");
			byte[] req = message.getBytes();
			lFile.seek(lFile.length());
			lFile.write(req);
			lFile.close();
		} catch (Exception e) {

		}
	}

	// main
	public static void main(String args[]) {
		// The constructor builds and shows the frame on the main thread before the reader thread
		// starts, so the buttons and text areas that run() uses already exist.
		new Thread(new OmcaXmlNBI()).start();
	}
}
