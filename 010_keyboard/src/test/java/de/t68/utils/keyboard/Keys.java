package de.t68.utils.keyboard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives the keyboards of the tests as a user does: on the event dispatch thread, by the keys' labels.
 */
public final class Keys {

	public interface Step {
		void run() throws Exception;
	}

	private Keys() {
	}

	/** Runs the step on the event dispatch thread, where Swing (and the caret) expect it. */
	public static void onEdt(Step step) throws Exception {
		// invokeAndWait's Runnable cannot throw checked exceptions, so the exception is carried
		// out in this array and rethrown on the caller's thread. An Error such as a failed
		// assertion is not caught here; invokeAndWait wraps it in an InvocationTargetException.
		Exception[] thrown = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				step.run();
			} catch (Exception e) {
				thrown[0] = e;
			}
		});
		if (thrown[0] != null) {
			throw thrown[0];
		}
	}

	/**
	 * Clicks the keys under root, each found by its name (special keys), its label as shown now, or "space" (the key
	 * without icon labelled blank).
	 */
	public static void press(Container root, String... keys) {
		for (String key : keys) {
			AbstractButton button = find(root, key);
			if (button == null) {
				throw new AssertionError("no key " + key);
			}
			// A press time of zero, so a click does not sleep.
			button.doClick(0);
		}
	}

	/**
	 * Depth-first, and the first match wins. "space" matches only a key whose text is a single
	 * blank and which has no icon.
	 */
	private static AbstractButton find(Container root, String key) {
		for (Component c : root.getComponents()) {
			if (c instanceof AbstractButton && (key.equals(c.getName()) || key.equals(((AbstractButton) c).getText())
					|| key.equals("space") && " ".equals(((AbstractButton) c).getText()) && ((AbstractButton) c).getIcon() == null)) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton b = find((Container) c, key);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/** The first component of the type under root. */
	public static <T> T first(Container root, Class<T> type) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T t = first((Container) c, type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The showing frame with the title, from a program's main. */
	public static Frame frame(String title) {
		for (Frame f : Frame.getFrames()) {
			if (f.isShowing() && title.equals(f.getTitle())) {
				return f;
			}
		}
		throw new AssertionError("no frame " + title);
	}

	/**
	 * Disposes every frame, including hidden ones, on the event dispatch thread.
	 */
	public static void disposeFrames() throws Exception {
		onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				f.dispose();
			}
		});
	}
}
