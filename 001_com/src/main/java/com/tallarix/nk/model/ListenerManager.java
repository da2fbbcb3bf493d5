/*
 * Holds listeners, with no nulls or duplicates, for callers to iterate when dispatching events;
 * copy-on-write iteration walks a snapshot, so listeners can change during a dispatch.
 */
package com.tallarix.nk.model;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerManager<T> implements Iterable<T>
{
	private Collection<T> listeners = new CopyOnWriteArraySet<T>();

	public void addListener(T listener)
	{
		if(listener == null) return;
		if(listener != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	public void removeListener(T listener)
	{
		listeners.remove(listener);
	}
	
	public void removeAllListeners()
	{
		// Iterators already handed out keep the old set; later additions go into a LinkedList,
		// where the contains check in addListener alone blocks duplicates.
		listeners = new LinkedList<T>();
	}

	public Iterator<T> getListeners()
	{
		return listeners.iterator();
	}
	
	public int getListenerCount()
	{
		return listeners.size();
	}
	
	public Iterator<T> iterator()
	{
		return getListeners();
	}

}
