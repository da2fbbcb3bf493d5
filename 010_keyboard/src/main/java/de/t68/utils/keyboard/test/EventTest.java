/*
 * Opens a window with a text field above a scrolling log, and appends a time-stamped line to the
 * log for every key pressed, typed or released in that field. Each component is built lazily,
 * once, by its getter, and the listeners write through showText.
 */
package de.t68.utils.keyboard.test;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

/**
 * Test application that logs the key events of a text field, each with a time stamp.
 */
public class EventTest {
	
	protected JScrollPane eventLogPane = null;
	protected JTextPane eventLogTexts = null;
	protected JTextField textField = null;
	/**
	 * Formats as hours:minutes:seconds-milliseconds, so events in the same second can still be
	 * told apart.
	 */
	protected DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss-SSS");
	
	public EventTest() {
		super();
	}
	
	public static void main(String[] args) {
		EventTest eventTest = new EventTest();
		eventTest.start();
	}
	
	private void start() {
		JFrame frame = new JFrame("EventTest frame");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.getContentPane().add(getTextField(), BorderLayout.NORTH);
		frame.getContentPane().add(getEventLogPane(), BorderLayout.CENTER);
		frame.pack();
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}
	
	public JComponent getEventLogPane() {
		// The scroll pane wraps the pane returned by getEventLogTexts, so entries written to that
		// pane show up here.
		if (eventLogPane == null)
			eventLogPane = new JScrollPane(getEventLogTexts());
		return eventLogPane;
	}
	
	public JTextPane getEventLogTexts() {
		if (eventLogTexts == null) {
			eventLogTexts = new JTextPane();
			eventLogTexts.setPreferredSize(new Dimension(400, 250));
		}
		return eventLogTexts;
	}
	
	public JTextField getTextField() {
		if (textField == null) {
			textField = new JTextField(40);
			textField.addKeyListener(new KeyListener() {
				@Override
				public void keyTyped(KeyEvent e) {
					// The key text is followed directly by the numeric event id. For AWT these ids
					// are 400 for typed, 401 for pressed and 402 for released.
					showText("KeyTyped: " + KeyEvent.getKeyText(e.getKeyCode()) + e.getID());
				}
				
				@Override
				public void keyReleased(KeyEvent e) {
					showText("KeyReleased: " + KeyEvent.getKeyText(e.getKeyCode()) + e.getID());
				}
				
				@Override
				public void keyPressed(KeyEvent e) {
					showText("KeyPressed: " + KeyEvent.getKeyText(e.getKeyCode()) + e.getID());
				}
			});
		}
		return textField;
	}
	
	protected String timeStamp() {
		return dateFormat.format(new Date());
	}
	
	protected void showText(String text) {
		try {
			// The insert position is the current document length, so each entry is added at the
			// end of the log.
			int index = getEventLogTexts().getDocument().getLength();
			// The newline comes before the entry, so the log starts with an empty line. Pressing A
			// logs a line such as "14:05:09-123KeyPressed: A401", with no space after the time
			// stamp.
			getEventLogTexts().getDocument().insertString(index, "\n" + timeStamp() + text, null);
		} catch (BadLocationException e1) {
			// A bad position only prints to stderr, so that entry is lost and the listener goes
			// on.
			System.err.println(e1);
		}
	}
}
