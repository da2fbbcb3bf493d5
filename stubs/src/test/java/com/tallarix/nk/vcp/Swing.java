package com.tallarix.nk.vcp;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds components as a user sees them and answers modal dialogs as a user would.
 */
public class Swing
{
	/**
	 * @return the components of that type under a container, in the order shown
	 */
	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
				found.add(type.cast(child));
			if(child instanceof Container)
				found.addAll(all((Container)child, type));
		}
		return found;
	}

	/**
	 * @return the first component of that type under a container that passes the test
	 */
	public static <T> T find(Container c, Class<T> type, Predicate<T> test)
	{
		for(T t : all(c, type))
			if(test.test(t))
				return t;
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	/**
	 * @return the button showing that text (plain or wrapped in HTML)
	 */
	public static AbstractButton button(Container c, String text)
	{
		return find(c, AbstractButton.class, b -> text.equals(b.getText()) || String.valueOf(b.getText()).contains(">" + text + "<"));
	}

	/**
	 * Answers the next dialog that shows: waits for it in a thread of its own, then runs the answer on the
	 * event thread.
	 */
	public static void answerNext(Consumer<JDialog> answer)
	{
		List<Window> before = List.of(Window.getWindows());
		Thread t = new Thread(() -> {
			for(int i = 0; i < 500; i++)
			{
				for(Window w : Window.getWindows())
					if(w instanceof JDialog && w.isShowing() && !before.contains(w))
					{
						SwingUtilities.invokeLater(() -> answer.accept((JDialog)w));
						return;
					}
				try
				{
					Thread.sleep(20);
				}
				catch(InterruptedException ex)
				{
					return;
				}
			}
		}, "dialog answer");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs on the event thread and waits for it.
	 */
	public static void onEDT(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}
}
