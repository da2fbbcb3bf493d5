/*
 * Keeps one process-wide registry of IPSComms connections, grouped by serial number, and tells
 * listeners when it changes. registerIPS and removeIPS change the map under the instance lock,
 * then fire an "IPSList" property change carrying a fresh array from getIPSList. findIPS returns
 * one connection for a serial. Both changing methods ignore connections whose serial is null.
 */
package com.melnenix.ipscomms;

import com.melnenix.ipscomms.api.IPSComms;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class IPSCommsRegistry {
	
	public static final String PROP_IPS_LIST = "IPSList";
	
	private PropertyChangeSupport support = new PropertyChangeSupport(this);
	/**
	 * Each serial maps to the set of connections that report it, so several connections can share
	 * one serial.
	 */
	private Map<String, Set<IPSComms>> ipsCollection = new ConcurrentHashMap<String, Set<IPSComms>>();
	private static IPSCommsRegistry instance = new IPSCommsRegistry();
	
	public static IPSCommsRegistry getInstance() {
		return instance;
	}
	
	private IPSCommsRegistry() {
		
	}
	
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.addPropertyChangeListener(propertyName, listener);
	}
	
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		support.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		support.removePropertyChangeListener(propertyName, listener);	
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		support.removePropertyChangeListener(listener);
	}
	
	public void registerIPS(IPSComms comms) {
		String serial = comms.getSerialNumber();
		if (serial == null) {
			return;
		}
		Set<IPSComms> set = null;
		synchronized (this) {
			set = ipsCollection.get(serial);
			if (set == null) {
				set = new CopyOnWriteArraySet<IPSComms>();
				ipsCollection.put(serial, set);
			}
			// Adding an already present connection leaves the set unchanged, but the event below
			// still fires.
			set.add(comms);
		}	
		// A null old value means the event always fires, because PropertyChangeSupport never
		// compares the two arrays.
		support.firePropertyChange(PROP_IPS_LIST, null, getIPSList());		
	}
	
	public void removeIPS(IPSComms comms) {
		String serial = comms.getSerialNumber();
		if (serial == null) {
			return;
		}
		Set<IPSComms> set = null;
		synchronized (this) {
			set = ipsCollection.get(serial);
			if (set == null) {
				return;
			}
			set.remove(comms);
			if (set.isEmpty()) {
				// Dropping the group once its last connection leaves means no empty sets remain
				// for lookups.
				ipsCollection.values().remove(set);
			}
		}
		support.firePropertyChange(PROP_IPS_LIST, null, getIPSList());			
	}
	
	public synchronized IPSComms[] getIPSList() {
		Collection<IPSComms> col = new ArrayList<IPSComms>();
		for (Set<IPSComms> set : ipsCollection.values()) {
			col.addAll(set);
		}
		// The array is a snapshot, so later register or remove calls do not change it.
		return col.toArray(new IPSComms[col.size()]);
	}
	
	public IPSComms findIPS(String serialNumber) {
		if (serialNumber == null) {
			return null;
		}
		IPSComms comms = null;
		Set<IPSComms> set = null;
		synchronized (this) {
			set = ipsCollection.get(serialNumber);
			if (set == null || set.isEmpty()) {
				return null;
			}
			// CopyOnWriteArraySet iterates in insertion order, so this is the earliest registered
			// connection still present for the serial.
			comms = set.iterator().next();
		}
		return comms;
	}
	

}
