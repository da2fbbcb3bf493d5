package com.tallarix.nk.devicefinder;

import com.tallarix.tbusprotocols.DebugLog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Timer;

/**
 * Device finder is a class that sets up the UDP server and send requests to find online devices
 * 
 */
@SuppressWarnings({"unchecked", "rawtypes","serial"})
public class DeviceFinder {
	private UDPServer udpServer;
	private Thread    finderThread;
	
	private ArrayList <DeviceFinderInfo> onlineDevices = new ArrayList<DeviceFinderInfo>();
	
	private final List listeners = new ArrayList();

	private DeviceFinderPacketQueue packetQueue;
	
	private List <SentCommand> sentCommandList = new CopyOnWriteArrayList<SentCommand>();

	/*
	 *  Device finder Actions
	 */
	public static final int DEFAULT_UDP_PORT 	= 8888;
		
	// Fire Action Events
	public static final int DEVICE_ADDED      	= 0;
	public static final int DEVICE_REMOVED     	= 1;
	public static final int DEVICE_REFRESHED    	= 2;

	// UDP Server Protocols
	public static final int ONLINE_REQ    		= 0;
	public static final int ONLINE_RSP    		= 1;
	public static final int UPDATE_REQ    		= 2;
	public static final int UPDATE_RSP    		= 3;
	public static final int EXT_ONLINE_REQ		= 4;
	public static final int EXT_ONLINE_RSP		= 5;
	
	public static final String OK				= "OK";
	public static final String FAIL				= "FAIL";

	// Build the magic address for the 255.255.255.255 (the system property com.tallarix.nk.devicefinder.address sends elsewhere)
	public static final String DEVICE_FINDER_DHCP_MAGIC_ADDRESS = System.getProperty("com.tallarix.nk.devicefinder.address", "255.255.255.255");
	// Devices answer on UDP port 1234 (the system property com.tallarix.nk.devicefinder.port sends elsewhere)
	public static final int DEVICE_FINDER_PORT = Integer.getInteger("com.tallarix.nk.devicefinder.port", 1234);

	// The timer fields are initialized before this body runs, so shutdownServer, called from
	// createUDPServer, finds them non-null. The timers must be started after createUDPServer,
	// because shutdownServer stops both.
	public DeviceFinder()
	{
		// Server not active yet
		//Create the UDP server
		createUDPServer(DEFAULT_UDP_PORT);

		// Start the timers
		pollTimer.setRepeats(true);
		// The first online request goes out after 200 ms. After that, pollTimer lengthens its own
		// delay.
		pollTimer.setInitialDelay(200);
		pollTimer.start();

		packetQueueTimer.setRepeats(true);
		packetQueueTimer.start();
	}

	public void shutdownServer()
	{
		if(finderThread != null)
		{
			// UDP Server exists
			DebugLog.addMessage("create UDPServer: exisiting UDPServer found.");
	
			if(finderThread.isAlive())
			{
				// UDP Server instance active
				DebugLog.addMessage("UDPServer still alive, attempting to stop UDP Server.");
	
				// Set the still running to be false
				udpServer.setStillRunning(false); 
				try {
					// Wait here to make sure the udpServer has finished server thread before continuing.
					finderThread.join();
				}catch (InterruptedException e) {
					// If interrupted while waiting, this returns at once and the timers below keep
					// running.
					return; 
				}
				DebugLog.addMessage("udpServer Stopped");
			}
		}
		
		if(pollTimer != null) pollTimer.stop();
		if(packetQueueTimer != null) packetQueueTimer.stop();
	}
	
	private void createUDPServer(int port)
	{
		// Start fresh
		shutdownServer();
	
		try
		{
			try
			{
				udpServer = new UDPServer(port);
			}
			catch ( BindException e)
			{
				// If the port is taken, port 0 lets the system choose a free one. Requests carry
				// udpServer.getPortNum(), not the port asked for.
				udpServer = new UDPServer(0);
			}
			packetQueue = udpServer.getQueue();
			finderThread = new Thread(udpServer, "Legacy Device Finder");
			// A daemon thread does not keep the JVM running on exit.
			finderThread.setDaemon(true);
			finderThread.start();
			
			try (DatagramSocket sendSocket = new DatagramSocket())
			{
				// One request goes out right away, and pollTimer repeats it.
				sendOnlineRequest(sendSocket, udpServer.getPortNum(), InetAddress.getByName(DEVICE_FINDER_DHCP_MAGIC_ADDRESS));
			} catch (UnknownHostException ex)
			{
				ex.printStackTrace();
			}  catch (SocketException ex)
			{
				ex.printStackTrace();
			}
		} catch(SocketException ex)
		{
			ex.printStackTrace();
		}
	}

	public DeviceFinderInfo[] getOnlineDevices()
	{
		// This returns a fresh array, but its DeviceFinderInfo elements are the stored objects.
		return onlineDevices.toArray(new DeviceFinderInfo[0]);
	}

	private void handlePacket(DeviceFinderPacket packet) 
	{
		switch (packet.getFunction())
		{
			case ONLINE_RSP:
			case EXT_ONLINE_RSP:
			{
				DeviceFinderInfo info = packet.getInfo();
				
				// determine if it's already been added or refreshed
				boolean alreadyAdded = false;
				// Devices are matched by MAC bytes only. A reply from a known MAC replaces the
				// stored entry instead of adding a second one.
				for (int i = 0; i < onlineDevices.size(); i++) {
					DeviceFinderInfo d = onlineDevices.get(i);
				
					if (d.getMacAddress().equals(info.getMacAddress())) {
						alreadyAdded = true;
						// Storing a copy keeps setters on the packet's info from reaching the
						// list. The copy still shares the MacAddress object.
						onlineDevices.set(i, info.copy());
						
						// trigger a fire action event DEVICE_REFRESHED
						fireAction(this, DEVICE_REFRESHED, "");
						break;
					}	
				}
				
				if (!alreadyAdded) {
					// This is where the device is actually added
					onlineDevices.add(info.copy());

					// trigger a fire action event DEVICE_ADDED
					fireAction(this, DEVICE_ADDED, "");
				}
			}
			break;

			case UPDATE_RSP:
			{
				//Ok to remove this pending command object
				for( SentCommand sentCommand : sentCommandList )
				{
					// Only the first pending UPDATE_REQ for this MAC is cleared. Listeners get the
					// result even when nothing was pending.
					if ( sentCommand.getFunction() == UPDATE_REQ &&
						 sentCommand.getMacAddress().equals(packet.getMacAddress()) )
					{
						// Removing during the loop is allowed because CopyOnWriteArrayList
						// iterators walk a snapshot.
						sentCommandList.remove(sentCommand);
						break;
					}
				}
				
				/*
				 *  Pass on OK or FAIL string to the listeners
				 */
				if (packet.isOk())
					fireAction(this, UPDATE_RSP, OK);
				else
					fireAction(this, UPDATE_RSP, FAIL);
				
			}
			break;

			default:
				break;
		}

	}
	
	/**
	 * timer will poll the queue once in awhile. Default to 100ms;
	 */
	private Timer packetQueueTimer = new Timer(100, new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// A Swing Timer fires on the event dispatch thread, so handlePacket and every listener
			// run there. Each tick drains all queued packets.
			while (packetQueue != null && packetQueue.available() > 0) 
			{
				handlePacket(packetQueue.get());
			}
		}
	});

	/**
	 * This timer will poll for a device to be active every 1 second, after a while it will cut down
	 * the update sending to every 20sec.
	 */
	private Timer pollTimer = new Timer(1000, new ActionListener() {

		public void actionPerformed(ActionEvent evt)
		{
			// The delay steps from 1000 to 5000 to 10000 to 20000 ms, then stays at 20000. Sends
			// happen at about 0.2 s, 5.2 s, 15.2 s and 35.2 s, then every 20 s. The cases match
			// exact values, so a different starting delay never steps.
			switch ( pollTimer.getDelay() )
			{
				case 1000:
					pollTimer.setDelay(5000);
					break;
				case 5000:
					pollTimer.setDelay(10000);
					break;
				case 10000:
					pollTimer.setDelay(20000);
					break;
			}
				
			try (DatagramSocket sendSocket = new DatagramSocket()) {

				if(udpServer != null) 
				{
					sendOnlineRequest(sendSocket, udpServer.getPortNum(), InetAddress.getByName(DEVICE_FINDER_DHCP_MAGIC_ADDRESS));
				}
				
			} catch (UnknownHostException ex) {

				ex.printStackTrace();

			} catch (SocketException ex) {

				ex.printStackTrace();
			}

		}
	});

	public static void sendOnlineRequest(	DatagramSocket sendSocket,
											int portNum,
											InetAddress addr)
	{
		// The 13-byte layout is "EOS", six 0xFF bytes where sendNewValues puts a MAC, the reply
		// port, and a 2-byte function code.
		byte[] request = new byte[13];
		
		request[0] = 'E';
		request[1] = 'O';
		request[2] = 'S';

		for(int i=3;i<9;i++) request[i] = (byte) 0xFF;

		// The port is written big-endian, so 8888 (0x22B8) gives 0x22, 0xB8.
		request[9] = (byte) (portNum >> 8);
		request[10] = (byte) (portNum & 0xFF);

		request[11] = 0;		// function high byte
		request[12] = EXT_ONLINE_REQ;		// function low byte

		// Send failures are only printed and callers never see them.
		try
		{
			DatagramPacket dp = new DatagramPacket(request, request.length, addr, DEVICE_FINDER_PORT);
			sendSocket.send(dp);

		} catch (Exception ex)
		{
			System.err.println(ex.getMessage());
		}
	}

	public synchronized void addActionListener(ActionListener l)
	{
			listeners.add(l);
	}

	public synchronized void removeActionListener(ActionListener l)
	{
		listeners.remove(l);
	}

	protected void fireAction(Object source, int func, String desc) 
	{
		ActionListener[] ls;
		synchronized(this) 
		{
			if (listeners.isEmpty()) {
				return;
			}
			// The list is copied under the lock and listeners are called outside it, so a listener
			// may add or remove listeners during dispatch.
			ls = (ActionListener[])(listeners.toArray(new ActionListener[listeners.size()]));
		}

		// The event id carries the function code (DEVICE_ADDED, DEVICE_REFRESHED or UPDATE_RSP).
		// The command string is empty, OK or FAIL.
		ActionEvent ev = new ActionEvent(source, func, desc);
		for (int i = 0; i < ls.length; ++i) 
		{
			ls[i].actionPerformed(ev);
		}
	}

	/**
	 * Sends new network values to a device
	 */
	public void sendNewValues(DeviceFinderInfo info) 
	{
		// The 25 bytes are 3 header + 6 MAC + 2 port + 2 function + 4 each for IP, netmask and
		// gateway. This needs udpServer to be set.
		byte[] request = new byte[25];

		// Start the UDP packet
		request[0] = 'E';
		request[1] = 'O';
		request[2] = 'S';

		// Give some variable space
		int i = 3;

		//Copy in the MAC ADDRESS, Just bytes
		System.arraycopy(info.getMacAddress().getMacAddressBytes(), 0, request, i, 6);
		i = i+6;

		//Port over two bytes, converted from Int, saved into a byte value
		request[i++] = (byte) (udpServer.getPortNum() >> 8);
		request[i++] = (byte) (udpServer.getPortNum() & 0xFF);

		//Add Packet type for UDPServer class to handle.
		request[i++] = 0;
		request[i++] = UPDATE_REQ;

		//Create a tokenizer for the next three IPaddress, netmask and gateway
		StringTokenizer st = null;

		String IPAddress = info.getIPAddress();
		st = new StringTokenizer(IPAddress, ".");

		// Convert it to an integer, made into a byte value. and put in Packet.
		while (st.hasMoreTokens()) 
		{
			request[i++] = Integer.valueOf(st.nextToken()).byteValue();
		}

		String netmask = info.getNetmask();
		st = new StringTokenizer(netmask, ".");

		// Convert it to an integer, made into a byte value. and put in Packet.
		while (st.hasMoreTokens()) 
		{
			request[i++] = Integer.valueOf(st.nextToken()).byteValue();
		}

		String gateway = info.getGateway();
		st = new StringTokenizer(gateway, ".");
		// Convert it to an integer, made into a byte value. and put in Packet.
		while (st.hasMoreTokens()) 
		{
			request[i++] = Integer.valueOf(st.nextToken()).byteValue();
		}

		try (DatagramSocket sendSocket = new DatagramSocket())
		{
			// The packet goes to the broadcast or configured address, and the MAC in bytes 3–8
			// selects the device.
			DatagramPacket dp = new DatagramPacket(request, request.length, InetAddress.getByName(DEVICE_FINDER_DHCP_MAGIC_ADDRESS), DEVICE_FINDER_PORT);
			// The pending command is recorded only after send returns without error.
			sendSocket.send(dp);
			
			// a response will be needed to figure out if the update was successful
			sentCommandList.add(new SentCommand(DeviceFinder.UPDATE_REQ, info.getMacAddress()));

		} catch (IOException ex) {
			System.err.println(ex.toString());
		}
	}
}
