/*
 * Wraps an IPSConnection to serve the IPSComms interface. Sending writes the packet's raw bytes
 * through the connection, and address, port, name, serial number and device type name are read
 * from or written to that connection. Listeners are stored with a packet-type filter in a
 * copy-on-write list, so packetReceived iterates over a snapshot while other threads add or remove
 * listeners. register and unregister add or remove this object in the shared IPSCommsRegistry, and
 * close does nothing but unregister.
 */
package com.melnenix.ipscomms;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.TBusPacketListener;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.nk2.NKPacket;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPSCommsImpl implements IPSComms {
	
	/**
	 * Pairs a caller's listener with the packet type it asked for; equals and hashCode use both
	 * fields, so one listener registered under two types gives two unequal entries.
	 */
	protected static class PacketListener {
		TBusPacketListener listener;
		int interestedType = TYPE_ALL;
		
		public PacketListener(TBusPacketListener listener, int interestedType) {
			this.listener = listener;
			this.interestedType = interestedType;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + interestedType;
			result = prime * result
					+ ((listener == null) ? 0 : listener.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PacketListener other = (PacketListener) obj;
			if (interestedType != other.interestedType)
				return false;
			if (listener == null) {
				if (other.listener != null)
					return false;
			} else if (!listener.equals(other.listener))
				return false;
			return true;
		}
		
		
		
	}

	private Collection<PacketListener> listeners = new CopyOnWriteArrayList<PacketListener>();
	IPSConnection ips;

	public IPSCommsImpl(IPSConnection ips) {
		this.ips = ips;
	}
	
	@Override
	public void sendPacket(TBus2Packet packet) {
		ips.sendData(packet.getArray(), IPSConnection.NEW_PASS_HEADER, true);
	}

	@Override
	public void addTBusPacketListener(TBusPacketListener tbusListener) {
		addTBusPacketListener(tbusListener, TYPE_ALL);
	}

	@Override
	public void setIPAddress(InetAddress addr) {
		ips.setAddr(addr);
	}

	@Override
	public InetAddress getIPAddress() {
		return ips.getAddr();
	}

	@Override
	public void setPort(int port) {
		ips.setPort(port);
	}

	@Override
	public int getPort() {
		return ips.getPort();
	}
	
	@Override
	public String getTypeName() {
	    return ips.getTopDevice().getGDPDeviceInfo().getDeviceTypeName();
	}

	@Override
	public void addTBusPacketListener(TBusPacketListener tbusListener,
			int type) {
		// There is no duplicate check, so adding the same listener twice stores two entries and it
		// is called twice for each matching packet.
		listeners.add(new PacketListener(tbusListener, type));
	}

	/**
	 * The branches exclude each other, so each entry is called at most once per packet; a packet
	 * that is neither GDP nor NK reaches only TYPE_ALL entries.
	 */
	protected void packetReceived(TBus2Packet packet) {
		// type -1 receives everything, 0 only GDP packets, 1 only NK packets
		for (PacketListener listener : listeners) {
			if (listener.interestedType == TYPE_ALL) {
				listener.listener.packetReceived(this, packet);
			}
			else if (packet instanceof GDPPacket && listener.interestedType == TYPE_GDP) {
				listener.listener.packetReceived(this, packet);
			}
			else if (packet instanceof NKPacket && listener.interestedType == TYPE_NKS) {
				listener.listener.packetReceived(this, packet);
			}
		}
	}

	@Override
	public String getSerialNumber() {
		return ips.getSerialNum();
	}

	@Override
	public void close() {
		unregister();
	}

	public void register() {
		IPSCommsRegistry.getInstance().registerIPS(this);
	}
	
	public void unregister() {
		IPSCommsRegistry.getInstance().removeIPS(this);
	}

	@Override
	public IPSConnection getConnection() {
		return ips;
	}

	@Override
	public String getName() {
		return ips.getName();
	}

	@Override
	public void removeTBusPacketListener(TBusPacketListener tbusListener) {
		PacketListener l;
		// Only the first entry whose wrapped listener is this same instance is removed, whatever
		// its type, so a listener added twice needs two calls to be fully removed.
		for (Iterator<PacketListener> i = listeners.iterator();i.hasNext();) {
			l = i.next();
			// identity comparison on the wrapped listener
			if (l.listener == tbusListener) { 
				listeners.remove(l);
				break;
			}
		}
		listeners.remove(tbusListener);
	}
	
}
