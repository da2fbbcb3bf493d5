package com.melnenix.ipscomms;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.TBusPacketListener;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.ITopNKDevice;
import com.tallarix.nk.model.NKDeviceImpl;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.TBus2Protocol;
import com.tallarix.tbusprotocols.TBusPacketQueue;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class IPSConnection
{
	public final static String ACTION_DEVICE_ADDED = "DeviceAdded";	// an online device has been added
	public final static String ACTION_LOGIN_REJECT = "LoginReject";
	
	final static int DISCONNECT = 0;
	final static int CONNECT = 1;

	final static int AUTHORIZE = 1;
	final static int BEAT = 5000;
	public final static int GDP_ID = 0;
	public final static int NKS_ID = 1;
	
	public enum AuthState {
		
		CONTINUE,
		ERROR,
		TOO_MANY;
	}
	
	static public enum Header
	{
		PASS,
		KEEP
	}

	/**
	 * In the six-entry headers the two '?' entries are placeholders for the payload length, which
	 * sendData writes in before each send.
	 */
	static public int[] PASS_HEADER = { 'P', 'A', 'S', 'S' }, KEEP_HEADER = { 'K', 'E', 'E', 'P' },
			NEW_PASS_HEADER = { 'P', 'A', 'S', '2', '?', '?' }, NEW_KEEP_HEADER = { 'K', 'E', 'E', '2', '?', '?' };

	private String password;
	
	private boolean forceConnection = false;			// if the controller is already logged in, should we send force?	
	private Map<String, NKDeviceImpl> onlineDeviceList = new TreeMap<String, NKDeviceImpl>();
	private NKTopDeviceImpl topDevice;
	private InetAddress addr;									// ip address of this device
	private Socket sock;										

	private int port;											// port for this device

	private Collection<IPSProtocolListenerRunnable> protocolRunnables = new LinkedList<IPSProtocolListenerRunnable>();
	
	private IPSCommsSocketRunner commsRunnable;
	private Lock lock;
	private TBus2Protocol protocols[];
	private BufferedOutputStream outB;							// buffered output stream for socket
	private SocketLock socketLock = new SocketLock();			// a non-zero value keeps the heart beat from writing to the socket
	private Timer heartBeatTimer;
	private Timer firstRefreshTimer;

	private final Set<ActionListener> listeners = new HashSet<ActionListener>();
	private final Collection<ActionListener> packetListener = new CopyOnWriteArrayList<ActionListener>();
	
	private static String appSerialPrefix = "db";
	private static String serialNum;

	private GDPProtocol gdp;
	private NKProtocol nk2;
	private IPSCommsImpl comms;
	
	private boolean permanentClosed = false;
	
	public final static int IPS_FAMILY_NUM = 9807;
	public final static int IPS_DEVICE_NUM = 1004;

	private final static char[] hexChars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	
	// Encode the low byte of val as two hex characters
	private static String hexToStr(int val) {
		// For 171 this gives "AB". For 300 (0x12C) the 0x100 bit is dropped, giving "2C".
		char[] charArray = new char[2];
		charArray[1]=hexChars[val & 0xf];
		charArray[0]=hexChars[(val >> 4) & 0xf];
		return new String(charArray);
	}

	/**
	 * Builds a serial number for this app: the two character prefix (see setAppSerialPrefix(String)),
	 * a random byte and the last three bytes of the local host address, each byte as two hex characters.
	 * The result is padded with '.' to at least 10 characters and kept for later calls.
	 * @return valid serial num string
	 */
	public static String javaAppSerialString() {
		// Built once and cached in a static, so setAppSerialPrefix only takes effect if called
		// before the first call here.
		if(serialNum == null) {		// one time setup 
			try {
				String ipAddress = Inet4Address.getLocalHost().getHostAddress();
				String ipBytes[] = ipAddress.split("\\.");
				int randomVal = (int)(256*Math.random());
				StringBuilder sb = new StringBuilder(appSerialPrefix);
				sb.append(hexToStr(randomVal));
				try {
				if(ipBytes.length == 4) for(int i=1; i<ipBytes.length; i++) {
					// Integer.decode reads an octet with a leading zero as octal. A failure stops
					// the loop but keeps the bytes already appended.
					int byteVal = Integer.decode(ipBytes[i]);
					sb.append(hexToStr(byteVal));
				}
				} catch(Exception x) {
				}
				// pad it out
				while(sb.length()<10)
					sb.append('.');
				serialNum = sb.toString();
			} catch (UnknownHostException e) {
				// With a two-character prefix this is also ten characters.
				serialNum = appSerialPrefix+"-NO-ADDR";
			}
		}
		return serialNum;
	}
	/**
	 * Set the serial number prefix. Each app that uses this API should set this to 
	 * something unique. (A common prefix among apps would mean an app could easily be
	 * prevented from connecting to an IPS if an instance of another app had established 
	 * a connection - particularly if that app was on the same HW.)
	 * 
	 * @param str  - at least two characters ie pc or db or rv
	 */
	public static void setAppSerialPrefix(String str) {
		if(str.length()>= 2) {
		}
		// Only the first two characters are kept, and a shorter string makes substring throw.
		appSerialPrefix = str.substring(0,2);
	}

	
	public ITopNKDevice getTopDevice(){ return topDevice; }

	public NKDeviceImpl[]  getDevices(){ 
		return onlineDeviceList.values().toArray(new NKDeviceImpl[0]);  
	}

	public IPSConnection()
	{
		gdp = new GDPProtocol();
		nk2 = new NKProtocol();

		// Create a new IPSCommsImpl passing in this connection
		comms = new IPSCommsImpl(this);

		// create the packet listeners
		IPSMessageListener listener = new IPSMessageListener();
		
		// add the listeners to the serial com
		comms.addTBusPacketListener(listener, GDP_ID);
	}

	public GDPProtocol getGDPHandler()
	{
		return gdp;
	}

	/**
	 * The heart beat starts here, before any login, so a beat that finds no output stream logs in
	 * on its own.
	 */
	public IPSConnection(InetAddress addr, int port, NKTopDeviceImpl dev, ActionListener listener, boolean force)
	{
		this();
		setForceConnection(force);
		if (listener != null)
		{
			addActionListener(listener);
		}

		setAddr(addr);
		setPort(port);

		// save an instance of my device
		this.topDevice = dev;
		startHeartBeatTimer();
	}

	public boolean isFactoryMode() {
		if(topDevice != null){
			int flags = topDevice.getGDPDeviceInfo().getFlags(); 
			// Tests flag bit 0.
			if((flags & 0x01)!=0)
				return true;
		}
		return false;
	}

	
	/**
	 * Tests a newly found device to see if it is me, and if so stores it as the backing device
	 * @param device the device to test
	 * @return true if the device was stored
	 */
	private boolean updateMyInfo(NKDeviceImpl device)
	{
		if(device == null)
			return false;

		GDPDeviceInfo devInfo =  device.getGDPDeviceInfo();

		if(devInfo == null)
			return false;

		// Both the IPS family and device pair and the UCC and ULTRIX families are taken as our own
		// device. Registration runs under this connection's monitor, the same one sendData holds.
		if(devInfo.getFamilyNum() == IPS_FAMILY_NUM && devInfo.getDeviceTypeNum() == IPS_DEVICE_NUM) {
			topDevice.setBackingDevice(device);
			synchronized(this){
				comms.register();
			}
			return true;
		}
		else if(devInfo.getFamilyNum() == GDPDeviceInfo.UCC_FAMILY || devInfo.getFamilyNum() == GDPDeviceInfo.ULTRIX_FAMILY) {
			topDevice.setBackingDevice(device);
			synchronized(this){
				comms.register();
			}
			return true;
		}
		return false;
	}

	private class IPSMessageListener implements TBusPacketListener
	{

		@Override
		public void packetReceived(IPSComms source, TBus2Packet data)
		{
			if (data instanceof GDPPacket)
			{
				GDPPacket packet = (GDPPacket) data;
				DebugLog.addMessage("GDPProtocol Action received, func:" + packet.getFunct());
				switch (packet.getFunct())
				{
					// Lookup uses the packet source while insertion uses the info's serial number,
					// so the two must match or every ONLINE_RSP adds a device and fires
					// ACTION_DEVICE_ADDED again.
					case GDPProtocol.ONLINE_RSP:
					{
						// grab it and put it into devices
						NKDeviceImpl device = findDevice(new String(packet.getSource()));
						DebugLog.addMessage("ONLINE_RSP from: " + new String(packet.getSource()));
						GDPDeviceInfo info;
						if (device == null)
						{
							DebugLog.addMessage("New Device Found");
							info=GDPProtocol.getDeviceInfo(packet);
							DebugLog.addMessage("newInfo created: " + info.getDeviceTypeName());
							device  = new NKDeviceImpl(info, IPSConnection.this );
							onlineDeviceList.put(info.getSerialNum(), device);
							updateMyInfo(device);
							
							// Fire Action
							fireAction(device);
						}
						else
						{
							info=device.getGDPDeviceInfo();
							if(info.update(GDPProtocol.getDeviceInfo(packet)))
								DebugLog.addMessage("online info changed");
							updateMyInfo(device);
							device.setOnline(true);
						}

						// ack the online rsp
						GDPPacket ackPack = new GDPPacket(packet.getSource(), javaAppSerialString().getBytes(), GDPProtocol.ACK_RSP, 0, 0, 0, new byte[0]);
						sendData(ackPack.getArray());
						break;
					}
					case GDPProtocol.GOTO_BOOT_RSP:
					{
						NKDeviceImpl device = findDevice(new String(packet.getSource()));
						if(device != null){
							GDPDeviceInfo devInfo= device.getGDPDeviceInfo();
							if(devInfo != null) {
								// Sets flag bit 0 only once and replaces the pages with an
								// all-null array of the same count, so the refresh reloads every
								// page.
								if(!devInfo.isBootMode()) {
									devInfo.setFlags((byte)(devInfo.getFlags()|0x1));  // set the boot mode flag
									device.getGDPDeviceData().setPages(new GDPPageData[device.getGDPDeviceData().getNumPages()]);
									device.triggerRefresh();
								}
							}
						}
						break;
					}
					case GDPProtocol.SET_DATA_RSP:
					{
						NKDeviceImpl device = findDevice(new String(packet.getSource()));
						// Only a response with sequence 0 acts. Our own device loses page 0 even
						// if it is locally modified and re-requests its info, which can block for
						// seconds. Other devices keep a modified page.
						if(packet.getSeq()==0  &&  device != null) {
							if(isMe(new String(packet.getSource()))) {  // if ME
								device.getGDPDeviceData().setPage(0, null);	//forget everything on page 0 - set to null. 
								device.triggerRefresh();
								getMyInfoFromIPS();
							} else {
								if(!device.getGDPDeviceData().isPageModified(0)) {
									device.getGDPDeviceData().setPage(0, null);	//forget everything  - set to null.  
										// unless there is local content currently
									device.triggerRefresh();
								}
							}
						}
						break;
					}
					case GDPProtocol.GET_ALARM_RSP:	// reply with an online request
					{
						GDPPacket onlineReq = new GDPPacket(packet.getSource(), javaAppSerialString().getBytes(), GDPProtocol.ONLINE_REQ, 0, 0, 0, new byte[0]);
						sendData(onlineReq.getArray());
						break;
					}
					case GDPProtocol.SET_DATA_PAGE_RSP:
					{
						NKDeviceImpl device = findDevice(new String(packet.getSource()));
						if(packet.getSeq()==0){
							// Expects at least one data byte, read unsigned as a page number
							// 0..255.
							int page=packet.getData()[0]&0xFF;
							if(device != null && !device.getGDPDeviceData().isPageModified(page)) {
								device.getGDPDeviceData().setPage(page, null);	//forget everything  - set to null.  
									// unless there is local content currently
								device.triggerRefresh();
							}
						}
						break;
					}
					default:
						DebugLog.addMessage("GDPProtocol Message, ID:" + GDP_ID);
						break;
				}
			}
		}
	}

	/**
	 * Finds one of the protocol implementations based on the header.
	 * 
	 * @param header
	 * @return the matching protocol, or null if none
	 */
	public TBus2Protocol findProtocol(byte[] header)
	{
		for (int i = 0; i < protocols.length; i++)
		{
			if (protocols[i].isForMe(header))
			{
				return protocols[i];
			}
		}
		return null;
	}

	/**
	 * gets the serial number of this device.
	 * 
	 * @return non null if setup
	 */
	public String getSerialNum()
	{
		// Returns "" while there is no backing device, and findDevice never matches "".
		INKDevice backingDevice = topDevice.getBackingDevice();
		if (backingDevice != null)
		{
			GDPDeviceInfo devInfo;
			if((devInfo = backingDevice.getGDPDeviceInfo())!=null){
				return devInfo.getSerialNum();
			}
		}
		return "";
	}

	private boolean isMe(String serialNum) {
		if (serialNum != null && serialNum.equals(getSerialNum()))
			return true;
		return false;
	}
	
	/**
	 * Will empty the device list and send an online request
	 */
	public void reloadDevices() {
		// clear the device list
		onlineDeviceList.clear();
			
		// update my info from the IPS
		getMyInfoFromIPS();
			
		// send the online request packet
		sendOnlineReq(null);
	}

	
	public IPSComms getIPSComms()
	{
		return comms;
	}

	/* Connect to the server at addr and port
	 */
	public boolean connect()
	{
		// Once close() has run, reconnecting is refused for good.
		if(permanentClosed)
			return false;
		
		try {
			internalClose();
		} catch (IOException ex) {ex.printStackTrace(); }		
		
		try
		{
			DebugLog.addMessage( addr.getHostAddress() + ": Trying to connect... | port:"  + port);
			
			Socket sock = new Socket();
			sock.setSoTimeout(3000);
			// Stored before connecting so the catch below can close a half-open socket.
			setSock(sock);
			sock.connect(new InetSocketAddress(addr, port) );		// will throw if failed....	
			outB = new BufferedOutputStream(sock.getOutputStream());
			DebugLog.addMessage("Connect finished, output stream created;");
			return true;
		}
		catch (SocketException se)
		{
			Socket sock = getSock();
			if(sock != null) {
				try {
					sock.close();
				} catch(Exception e) {};
			}
			DebugLog.addMessage(se.getMessage());
		}
		catch (IOException ie)
		{
			DebugLog.addMessage(ie.getMessage());
		}
		return false;
	}

	/**
	 * After connect() commsRunnable is always null, since connect runs internalClose first, so
	 * login always takes this first branch. It builds a fresh lock, socket runner and one listener
	 * thread per protocol.
	 */
	private synchronized boolean createCommsObjects() {
	
		if(commsRunnable == null) {
			lock = new Lock();
			lock.put(CONNECT);
	
			// start up the Runnable that sends and recieves data
			commsRunnable = new IPSCommsSocketRunner(this, lock);
			
			Thread commsThread = new Thread(commsRunnable, "IPS Connection Runner");
			commsThread.setDaemon(true);
			commsThread.start();
			DebugLog.addMessage("CommsThread Started");
	
			// put a small little thread for each protocol
			protocols = new TBus2Protocol[] { nk2, gdp };
			synchronized (protocolRunnables)
			{
				protocolRunnables.clear();
				for (int i = 0; i < protocols.length; i++)
				{
					TBusPacketQueue q = protocols[i].getQueue();
					IPSProtocolListenerRunnable protocolRunnable = new IPSProtocolListenerRunnable(q);
					protocolRunnables.add(protocolRunnable);
					Thread protocolThread = new Thread(protocolRunnable, "IPS Protocol Listener");
					protocolThread.setDaemon(true);
					protocolThread.start();
				}
			}
		} else {
			synchronized (protocolRunnables)
			{
				for (IPSProtocolListenerRunnable protocolRunnable: protocolRunnables) {
					protocolRunnable.end();
				}
				protocolRunnables.clear();
			}
			commsRunnable.end();
			commsRunnable = new IPSCommsSocketRunner(this, lock);
			Thread commsThread = new Thread(commsRunnable, "IPS Connection Runner");
			commsThread.setDaemon(true);
			commsThread.start();
		}
		return true;
	}
	

	public TBusPacketQueue getNKQueue()
	{
		return nk2.getQueue();
	}

	public TBusPacketQueue getGDPQueue()
	{
		return gdp.getQueue();
	}
	
	/**
	 * Removes the queue from both protocols.
	 * @param queue
	 */
	public void releaseQueueObject(TBusPacketQueue queue)
	{
		nk2.removeQueue(queue);
		gdp.removeQueue(queue);
	}

	private class IPSProtocolListenerRunnable implements Runnable
	{
		private TBusPacketQueue q;
		private boolean stayAlive;

		public IPSProtocolListenerRunnable(TBusPacketQueue q)
		{
			this.q = q;
			stayAlive = true;
		}
		
		public void end() {
			stayAlive=false;
		}

		public void run()
		{
			
			// Polls every 1 ms. After end() or close(), a packet already waited for is dropped
			// instead of delivered.
			while (q != null && stayAlive && !permanentClosed)
			{
				
				while (q.available() == 0 && stayAlive && !permanentClosed)
				{
					try
					{
						Thread.sleep(1);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				if(stayAlive && !permanentClosed){
					TBus2Packet packet = q.get();
					comms.packetReceived(packet);
				}
			}
		}
	}

	/**
	 * Broadcasts an online request with the KEEP header, then blocks the calling thread in
	 * waitForMyInfo for at least 5 s if no answer comes. Returns true once the backing device has
	 * device info.
	 */
	private boolean getMyInfoFromIPS()
	{
		INKDevice backingDevice;
		GDPDeviceInfo devInfo;
		

		// create an online req packet with brodcast address and our serial num
		GDPPacket onlineReqPacket = new GDPPacket(GDPPacket.BROADCAST_ADDR, javaAppSerialString().getBytes(), GDPProtocol.ONLINE_REQ, 0, 0, 0, new byte[0]);
		int packetData[] = onlineReqPacket.getArray();

		// send gdp packet to get new sourceInfo
		sendData(packetData, NEW_KEEP_HEADER, true);

		// wait for the response
		DebugLog.addMessage(" ++++ waitForMyInfo Task STARTED ++++");
		waitForMyInfo.run();

		backingDevice = topDevice.getBackingDevice();
		if (backingDevice != null)
		{
			if ((devInfo = backingDevice.getGDPDeviceInfo()) != null)
			{
				return true;
			} 
		}
		return false;
	}

	public boolean sendOnlineReq(String destSerial) {
		// create an online req packet for dest and with our serial num
		GDPPacket onlineReqPacket = new GDPPacket((destSerial != null)? destSerial.getBytes(): GDPPacket.BROADCAST_ADDR, javaAppSerialString().getBytes(),
				GDPProtocol.ONLINE_REQ, 0, 0, 0, new byte[0]);
		int packetData[] = onlineReqPacket.getArray();

		// A null destination is a broadcast and never matches our serial, so it always goes with
		// the PASS header.
		sendData(packetData, (isMe(destSerial))? NEW_KEEP_HEADER:NEW_PASS_HEADER, true);
		
		return true;
	}

	/**
	 * @return the lock that keeps the heart beat off the socket while set
	 */
	SocketLock getSocketLock()
	{
		return socketLock;
	}

	private boolean startHeartBeatTimer()
	{
		// tick every BEAT millis; a heart beat goes out on every second tick
		if (heartBeatTimer == null)
		{
			TimerTask heartBeatTask = new TimerTask()
			{
				
				@Override
				public void run()
				{
					if (socketLock.getValue() == 0)
					{
						// sendToggle starts true, so with BEAT at 5000 ms the first beat goes out
						// at about 5 s and then every 10 s. While the socket lock is non-zero
						// neither beats nor toggles happen.
						if (sendToggle)
						{
							sendToggle = false;
							sendHeartBeat();
						}
						else
						{
							sendToggle = true;
						}
					}
					else
					{
						DebugLog.addMessage("Socket Locked");
					}
				}
			};
			heartBeatTimer = new Timer();
			// This Timer runs a non-daemon thread, which is cancelled only by close().
			heartBeatTimer.scheduleAtFixedRate(heartBeatTask, BEAT, BEAT);
		}
		return true;
	}

	/**
	 * Order matters: connect, handshake, start the threads, block until our own info arrives, then
	 * broadcast an online request one second later. TOO_MANY closes for good and fires
	 * ACTION_LOGIN_REJECT. Every other failure, including exceptions, returns ERROR and leaves the
	 * connection as it is.
	 */
	public AuthState login(String pw)
	{
		try
		{
			if (connect())
			{
				AuthState ret;
				// try to authorize
				if ((ret=authorize(pw)) == AuthState.CONTINUE)
				{

					createCommsObjects();
					
					
					getMyInfoFromIPS();
					
					if (topDevice != null)
						topDevice.updateStatus();
					
					// send an online request back to the network ack would have been part of getMyInfo stuff
					if(firstRefreshTimer == null)
					{
						firstRefreshTimer = new Timer();
						firstRefreshTimer.schedule(new TimerTask() {
							@Override
							public void run() {
								firstRefreshTimer = null;
								sendOnlineReq(null);
								if (topDevice != null)
									topDevice.updateStatus();
							}
						}, 1000);
					}
					startHeartBeatTimer();
					
					return ret;
				} else if (ret == AuthState.TOO_MANY) {
					DebugLog.addMessage("IPS AuthState.TOO_MANY, closing...");
					close();
					// close() skips internalClose when no runner exists, which is the case here
					// because createCommsObjects has not run since connect, so the socket is
					// closed directly.
					if (getSock() != null) {
						try {
							getSock().close();
							
						} catch (IOException ie)
						{
							DebugLog.addMessage("IPS socket.close Exception " + ie.getMessage()
									+ ", addr: " + getAddr());
						} 
										
					}
					fireAction(ACTION_LOGIN_REJECT, this);
					return ret;
				}
			}
		}
		catch (Exception ex)
		{
			DebugLog.addMessage("IPS Exception " + ex.getMessage() + ", addr: " + getAddr());
		}
		return AuthState.ERROR;
	}

	private Runnable waitForMyInfo = new Runnable()
	{
		public void run()
		{
			int timeout = 0;
			INKDevice backingDevice;
			
			try
			{
				backingDevice = topDevice.getBackingDevice();

				// Polls in 1 ms sleeps and gives up after about 5000 of them. An interrupt ends
				// the wait early.
				while (!(backingDevice != null && backingDevice.getGDPDeviceInfo() != null))
				{
					Thread.sleep(1);
					backingDevice = topDevice.getBackingDevice();
					if (timeout++ > 5000)
						return;
				}
			}
			catch (InterruptedException e)
			{
				DebugLog.addMessage(e.getMessage());
			}
		}
	};


	/**
	 * @param pw
	 * @return AuthState.CONTINUE on success, TOO_MANY if the server has too many connections, else ERROR
	 * @throws IOException
	 */
	public AuthState authorize(String pw) throws IOException
	{
		password = pw;
		Socket sock = getSock();
		PrintWriter outP = new PrintWriter(sock.getOutputStream(), true);
		BufferedReader inC = new BufferedReader(new InputStreamReader(sock.getInputStream()));
		String sent = forceConnection?"PHOENIX-DB F":"PHOENIX-DB N";			// force connection to device
		String recvd = new String("");
		String ok = new String("Welcome");

		DebugLog.addMessage(addr.getHostAddress() + ": Trying to authorize...");
		outP.println(sent);
		recvd = inC.readLine();
		if (ok.equals(recvd))
		{
			// The force flag is used up on success, so later reconnects do not force.
			forceConnection = false;
			DebugLog.addMessage(addr.getHostAddress() + ": OK");
			return AuthState.CONTINUE;
		} else if ("Too many".equals(recvd)) {
			return AuthState.TOO_MANY;
		}
		
		DebugLog.addMessage(addr.getHostAddress() + ": Failed: " + recvd);
		return AuthState.ERROR;
	}
	
	public void sendPacket(TBus2Packet packet) {
		Header header = Header.PASS;
		// Only GDP packets addressed to our own serial use KEEP. Every other packet uses PASS.
		if(packet instanceof GDPPacket) {
			GDPPacket gdpPacket  = (GDPPacket)packet;
			if (isMe(new String(gdpPacket.getDest())))
				header = Header.KEEP;
		} 
		if(header == Header.PASS)
			sendData(packet.getArray(), NEW_PASS_HEADER, true);
		else if(header == Header.KEEP)
			sendData(packet.getArray(), NEW_KEEP_HEADER, true);
	}
	
	private void sendData(int[] data) {
		sendData(data, NEW_PASS_HEADER, true);
	}
	
	/**
	 * Synchronized so that filling the length into a shared header array and writing header plus
	 * data happen as one unit per caller. Every int goes out through write(int), so only its low 8
	 * bits reach the socket. A socket found closed triggers a fresh login with the stored
	 * password, and an IOException resets the connection, but only if this runner is still
	 * current.
	 */
	public synchronized void sendData( int[] data, int[] header, boolean writeLen) {
		if (outB == null)  return;
		DebugLog.addMessage("sendData called, length=" + data.length);

	
		Socket sock = getSock();
		if (sock == null) return;
			

		if (sock.isClosed())
		{
			DebugLog.addMessage("Socket is closed. Attempting to reopen...");
			if(login(password) != AuthState.CONTINUE) return;
		}
		if (writeLen && header != null && header.length > 2) {
			// The length goes big-endian into the last two entries of the shared static header,
			// overwriting them on every call. For 300 data values the entries become 0x01 and
			// 0x2C.
			header[header.length - 2] = (data.length >> 8) & 0xff;
			header[header.length - 1] = (data.length) & 0xff;
		}
		try
		{
			int x;
			for (x = 0; x < header.length; x++)
			{
				outB.write(header[x]);
			}
			for (x = 0; x < data.length; x++)
			{
				outB.write(data[x]);
			}
			outB.flush();
		}
		catch (IOException e)
		{
			DebugLog.addMessage(getName() + ".sendData: " + e);
			resetConnection(commsRunnable);
		}
	}

	/**
	 * Sends the heart beat "HI", logging in first if there is no output stream.
	 */
	public void sendHeartBeat()
	{
		try{
			Socket sock = getSock();

			if (outB == null) {
				// if the socket has not been initialized, connect 
				if (login("")!= AuthState.CONTINUE) return;
			}
			synchronized (this) {
				if (outB != null) {
					// if the output stream is still valid
					outB.write('H');
					outB.write('I');
					outB.flush();
				}
			}
		}
		catch (IOException e) { 
			DebugLog.addMessage("sendHeartBeat: " + e); 
			// Setting the toggle makes the next tick try again instead of waiting two ticks.
			// internalClose drops the stream so that retry logs in afresh.
			sendToggle = true;
			try {
				internalClose();
			} catch (IOException e1) { }
		}
	}

	boolean sendToggle = true;
	
	ActionListener heartBeat = new ActionListener()
	{
		@Override
		public void actionPerformed(ActionEvent evt)
		{
			
		}
	};

	
	/**
	 * Checks for IPS versions 2.14 to 2.19, whose connections are limited.
	 * @return true if a limited connection IPS
	 */
	protected boolean isLimitedConnectionIPS() {
		GDPDeviceInfo devInfo = topDevice.getGDPDeviceInfo();
		if(devInfo != null) {
			int major = devInfo.getMajorVersion();
			if(major == 2) {
				int minor = devInfo.getMinorVersion();
				// Matches versions 2.14 through 2.19.
				if(minor>13 && minor < 20) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Closes the connection if it is open
	 * @param runner - only reset if same as commsRunnable
	 */
	protected void resetConnection(IPSCommsSocketRunner runner) {
		try {
			if ((commsRunnable != null) && (runner == null || runner == commsRunnable)) {
				// reset output stream - which will disconnect the socket
				if(runner != null && runner.isClosedOnIPS() && isLimitedConnectionIPS()) {
					close();	// so close the connection and fire off a reject.
					fireAction(ACTION_LOGIN_REJECT, this);
				}else
					internalClose();		
			}
		}
		catch (Exception e)
		{
		}
	}
	
	/**
	 * Permanent: the listener threads exit and connect() refuses afterwards.
	 */
	public void close() throws IOException {
		permanentClosed = true;
		if (heartBeatTimer != null)
		{	heartBeatTimer.cancel(); heartBeatTimer=null; }
		if (commsRunnable != null)
			internalClose();
		onlineDeviceList.clear();
	}
	
	/**
	 * The socket lock is reset to 0 so the heart beat is not held off after a reconnect. The heart
	 * beat timer and the device list are left as they are.
	 */
	protected void internalClose() throws IOException {

			DebugLog.addMessage("IPSProtocol: Trying to close...");

			if(comms != null)
					comms.close();
			
			if (commsRunnable != null)
			{
				commsRunnable.end();
				commsRunnable = null;
			}
			
			getSocketLock().setValue(0);
	
			synchronized (protocolRunnables)
			{
				for (IPSProtocolListenerRunnable protocolRunnable: protocolRunnables) {
					protocolRunnable.end();
				}
				protocolRunnables.clear();
			}
	
			if (outB != null)
			{
				outB.close();
				outB = null;
			}
	
			if (sock != null)
			{
				sock.close();
				sock = null;
			}
			if(topDevice != null)
				topDevice.updateStatus();

			DebugLog.addMessage("IPSProtocol: Closed.");
	}

	public void setAddr(InetAddress addr)
	{
		this.addr = addr;
	}

	public InetAddress getAddr()
	{
		return addr;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public int getPort()
	{
		return port;
	}

	public boolean isOnline()
	{
		Socket sock = getSock();
		if (sock != null && sock.isConnected())
		{
			return true;
		}
		else
			return false;
	}

	public int getNumOnlineDevices()
	{
		return onlineDeviceList.size();
	}

	public boolean isDeviceConnected(String serialNum)
	{
		if (findDevice(serialNum) != null)
		{
			return true;
		}
		return false;
	}

	public String getName()
	{
		GDPDeviceInfo devInfo;
		INKDevice backingDevice;
		backingDevice = topDevice.getBackingDevice();
		if (backingDevice != null)
		{
			return (devInfo = backingDevice.getGDPDeviceInfo()) != null ? devInfo.getName() : "";
		}
		return "";
	}

	public GDPDeviceInfo getGDPDeviceInfo(String serialNum)
	{
		INKDevice device = findDevice(serialNum);
		if (device != null)
		{
			return device.getGDPDeviceInfo();
		}
		return null;
	}

	private NKDeviceImpl findDevice(String deviceName)
	{
		// deviceName must not be null. An empty name is never looked up.
		if (deviceName.equals(""))
		{
			return null;
		}
		return onlineDeviceList.get(deviceName);
	}

	public OutputStream getOutputStream(String deviceName, int pageNum)
	{
		DebugLog.addMessage("returning new IPSOutputStream");
		findDevice(deviceName);
		return new IPSOutputStream(deviceName, this, pageNum, isMe(deviceName));
	}

	public InputStream getInputStream(String deviceName, int pageNum)
	{
		DebugLog.addMessage("getInputStream called, name=" + deviceName);
		findDevice(deviceName);
		return new IPSInputStream(deviceName, this, pageNum, isMe(deviceName));
	}

	/**
	 *  maxAlarm is a 2 bit number (bits 1 and 2 of the device flags) by which the IPS devices define
	 *  alert values: for a device that supports max alarm level = n: de-asserted = 0, levels = 1..n.
	 *  
	 * @return 0 if device not found or does not support alarms, else 1, 2 or 3.
	 */
	public int getMaxAlarm(String serialNum) {
		NKDeviceImpl dev = findDevice(serialNum);
		if(dev == null) return 0;
		GDPDeviceInfo devInfo = dev.getGDPDeviceInfo();
		if(devInfo != null) {
			int flags = devInfo.getFlags(); 
			// For flags 0x05, 0x04 shifted right by 1 gives a max alarm of 2.
			return ((flags & 0x6 ) >> 1);		// shift by 1 => max alert value
		}
		return 0;
	}

	public Socket getSock()
	{
		return sock;
	}

	public void setSock(Socket sock)
	{
		this.sock = sock;
	}

	public synchronized void addActionListener(ActionListener listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeActionListener(ActionListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Notify all listeners that have registered interest for notification on this event type. A new event is created
	 * for each listener using the parameters passed into the fire method.
	 * 
	 * @param actionCommand
	 *            the action command string that the new action event will have.
	 */
	protected void fireAction(String actionCommand, Object source)
	{
		for (ActionListener listener : listeners)
		{
			listener.actionPerformed(new ActionEvent(source, 0, actionCommand));
		}
	}

	protected void fireAction(INKDevice item)
	{
		fireAction(ACTION_DEVICE_ADDED, item);
	}

	public boolean isForceConnection() {
		return forceConnection;
	}

	public void setForceConnection(boolean forceConnection) {
		this.forceConnection = forceConnection;
	}
}
