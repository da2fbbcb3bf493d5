/*
 * Stands in for an IPS, the network gateway onto the TBus of NK/GDP devices, with a few devices behind
 * it, and for the IPS's answers to the UDP device finder: none of them exist here. It listens on
 * 127.0.0.1, speaks the IPS session of com.melnenix.ipscomms.IPSConnection (login line, "HI" heartbeat,
 * PAS2/KEE2 frames in, raw frames out) and answers GDP for the IPS and each device from the pages it
 * holds, using 001_com's own packet, protocol and CRC classes, so both ends agree on the frames.
 */
package stubs.ips;

import com.tallarix.nk.devicefinder.DeviceFinder;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.TBus2Protocol.PacketReturnValue;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stubs.nk.NkRouter;

/**
 * The IPS stand-in: a TCP server on 127.0.0.1 with the IPS and the devices behind it.
 * <p>
 * Session: the client sends one line, <code>PHOENIX-DB N</code> (or <code>F</code> to force its way in); the
 * IPS answers <code>Welcome</code>, or <code>Too many</code> when it already serves its maximum of sessions
 * (a forced login closes the oldest instead), or <code>Denied</code> for any other line. Then the client
 * sends <code>HI</code> heartbeats and frames, each as a 4-byte tag (<code>PAS2</code> for the bus,
 * <code>KEE2</code> for the IPS itself), a u16 length and the frame; the IPS sends raw frames back. A
 * broadcast ONLINE_REQ is answered by the IPS in a KEE2 frame and by every bus device in a PAS2 frame;
 * other GDP requests by the device whose serial they are addressed to (see {@link StandInDevice}).
 * Frames with a bad CRC are dropped. NK2 frames go to the NK routers on the bus ({@link NkRouter}), and
 * their answers, like any packet on the bus, to every session.
 * <p>
 * Usage: <code>IpsStandIn [--max-sessions=N] port folder...</code>, where each folder is a device folder (with
 * device.properties) or holds device folders; one device must be the IPS (family 9807, type 1004). The
 * UDP device finder responder answers on 127.0.0.1:1234, or the port of the system property
 * com.tallarix.nk.devicefinder.port (see {@link FinderResponder}).
 */
public class IpsStandIn implements Closeable
{
	private final ServerSocket server;
	private final StandInDevice ips;
	private final List<StandInDevice> devices;
	private final int maxSessions;
	private final List<Session> sessions = new CopyOnWriteArrayList<Session>();
	private final List<NkRouter> routers = new CopyOnWriteArrayList<NkRouter>();
	private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "IPS stand-in timer");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Starts the stand-in: binds the port on 127.0.0.1 and accepts sessions.
	 * 
	 * @param port the TCP port, 0 for any free one
	 * @param devices the IPS and the devices behind it
	 * @param maxSessions how many sessions the IPS serves at once
	 * @throws IOException if the port cannot be bound or no device is an IPS
	 */
	public IpsStandIn(int port, List<StandInDevice> devices, int maxSessions) throws IOException
	{
		StandInDevice found = null;
		for(StandInDevice dev : devices)
			if(dev.isIPS())
				found = dev;
		if(found == null)
			throw new IOException("no IPS (family 9807, type 1004) among the devices");
		this.ips = found;
		this.devices = new ArrayList<StandInDevice>(devices);
		this.maxSessions = maxSessions;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(this::acceptLoop, "IPS stand-in accept");
		accept.setDaemon(true);
		accept.start();
	}

	/**
	 * Reads the devices from folders: a folder with device.properties is one device, any other folder
	 * is searched for device folders.
	 * 
	 * @param folders the folders
	 * @return the devices
	 * @throws IOException if a device cannot be read
	 */
	public static List<StandInDevice> readDevices(List<File> folders) throws IOException
	{
		List<StandInDevice> list = new ArrayList<StandInDevice>();
		for(File f : folders)
		{
			if(new File(f, "device.properties").isFile())
				list.add(new StandInDevice(f));
			else if(f.isDirectory())
			{
				File[] subs = f.listFiles(File::isDirectory);
				Arrays.sort(subs);
				list.addAll(readDevices(Arrays.asList(subs)));
			}
			else
				throw new IOException("not a device folder: " + f);
		}
		return list;
	}

	public static void main(String[] args) throws IOException
	{
		int maxSessions = 4;
		List<String> rest = new ArrayList<String>(Arrays.asList(args));
		if(!rest.isEmpty() && rest.get(0).startsWith("--max-sessions="))
			maxSessions = Integer.parseInt(rest.remove(0).substring("--max-sessions=".length()));
		if(rest.size() < 2)
		{
			System.err.println("usage: IpsStandIn [--max-sessions=N] port folder...");
			System.exit(2);
		}
		List<File> folders = new ArrayList<File>();
		for(String name : rest.subList(1, rest.size()))
			folders.add(new File(name));
		IpsStandIn standIn = new IpsStandIn(Integer.parseInt(rest.get(0)), readDevices(folders), maxSessions);
		standIn.getRouters().addAll(NkRouter.readRouters(folders));
		FinderResponder finder = new FinderResponder(standIn, DeviceFinder.DEVICE_FINDER_PORT);
		System.out.println("IPS stand-in on 127.0.0.1:" + standIn.getPort() + ", device finder on UDP 127.0.0.1:"
				+ DeviceFinder.DEVICE_FINDER_PORT);
		for(StandInDevice dev : standIn.getDevices())
			System.out.println("  " + dev.getSerial() + "  " + dev.getInfo().getDeviceTypeName() + "  " + dev.getInfo().getName()
					+ (dev.isIPS() ? "  (the IPS)" : "") + ", " + countPages(dev) + " pages");
		for(NkRouter router : standIn.getRouters())
			System.out.println("  " + router);
		finder.run();
	}

	private static int countPages(StandInDevice dev)
	{
		int n = 0;
		while(dev.getPage(n) != null)
			n++;
		return n;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public StandInDevice getIPS()
	{
		return ips;
	}

	public List<StandInDevice> getDevices()
	{
		return devices;
	}

	/**
	 * @return the NK routers on the bus, to which NK2 frames go (add to it)
	 */
	public List<NkRouter> getRouters()
	{
		return routers;
	}

	/**
	 * @return the number of logged in sessions
	 */
	public int getSessionCount()
	{
		return sessions.size();
	}

	private StandInDevice findDevice(byte[] serial)
	{
		String s = new String(serial, StandardCharsets.ISO_8859_1);
		for(StandInDevice dev : devices)
			if(dev.getSerial().equals(s))
				return dev;
		return null;
	}

	private void acceptLoop()
	{
		while(!server.isClosed())
		{
			try
			{
				Socket sock = server.accept();
				Thread t = new Thread(new Session(sock), "IPS stand-in session " + sock.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch(IOException ex)
			{
				// closed
			}
		}
	}

	/**
	 * Takes a device off line for a while, then brings it back and announces it to every session. The
	 * IPS going off line ends all sessions.
	 */
	void restart(StandInDevice dev, int millis)
	{
		dev.setOnline(false);
		if(dev == ips)
			for(Session s : sessions)
				s.close();
		timer.schedule(() -> {
			dev.setOnline(true);
			System.out.println(dev.getSerial() + ": back on line");
			for(Session s : sessions)
				s.send(dev.onlineResponse(GDPPacket.BROADCAST_ADDR));
		}, millis, TimeUnit.MILLISECONDS);
	}

	@Override
	public void close()
	{
		try
		{
			server.close();
		}
		catch(IOException ex)
		{
		}
		for(Session s : sessions)
			s.close();
		timer.shutdownNow();
	}

	/**
	 * One client's session.
	 */
	private class Session implements Runnable
	{
		private final Socket sock;
		private OutputStream out;
		private final GDPProtocol gdp = new GDPProtocol();
		private final NKProtocol nk2 = new NKProtocol();

		Session(Socket sock)
		{
			this.sock = sock;
		}

		@Override
		public void run()
		{
			try
			{
				InputStream in = new BufferedInputStream(sock.getInputStream());
				out = sock.getOutputStream();
				if(!login(in))
					return;
				while(true)
				{
					int b = in.read();
					if(b < 0)
						break;
					if(b == 'H')
					{
						in.read();	// "HI": heart beat
						continue;
					}
					if(b != 'P' && b != 'K')
						continue;	// out of step: look for the next tag
					byte[] tag = new byte[5];
					if(in.readNBytes(tag, 0, 5) < 5)
						break;
					String name = (char)b + new String(tag, 0, 3, StandardCharsets.ISO_8859_1);
					if(!name.equals("PAS2") && !name.equals("KEE2"))
						continue;
					int len = (tag[3] & 0xFF) << 8 | (tag[4] & 0xFF);
					byte[] frame = in.readNBytes(len);
					if(frame.length < len)
						break;
					frame(frame, name.equals("KEE2"));
				}
			}
			catch(IOException ex)
			{
				// the client went away
			}
			finally
			{
				close();
			}
		}

		private boolean login(InputStream in) throws IOException
		{
			StringBuilder line = new StringBuilder();
			int b;
			while((b = in.read()) >= 0 && b != '\n')
				if(b != '\r')
					line.append((char)b);
			boolean force = line.toString().equals("PHOENIX-DB F");
			String answer;
			synchronized(sessions)
			{
				if(!ips.isOnline())
					answer = null;
				else if(!force && !line.toString().equals("PHOENIX-DB N"))
					answer = "Denied";
				else if(!force && sessions.size() >= maxSessions)
					answer = "Too many";
				else
				{
					while(sessions.size() >= maxSessions)
						sessions.get(0).close();
					sessions.add(this);
					answer = "Welcome";
				}
			}
			System.out.println("login '" + line + "' from " + sock.getRemoteSocketAddress() + ": " + answer);
			if(answer == null)
				return false;	// rebooting
			out.write((answer + "\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return answer.equals("Welcome");
		}

		private void frame(byte[] frame, boolean keep)
		{
			if(frame.length < 3)
				return;
			try
			{
				if(gdp.isForMe(frame))
				{
					PacketReturnValue r = gdp.parseArray(frame, 0);
					if(r.packet == null)
						System.out.println("GDP frame with a bad CRC dropped");
					else
						gdp((GDPPacket)r.packet, keep);
				}
				else if(nk2.isForMe(frame))
				{
					PacketReturnValue r = nk2.parseArray(frame, 0);
					if(r == null || r.packet == null || routers.isEmpty())
						System.out.println("NK2 frame " + (r == null || r.packet == null ? "(bad) " : "") + "dropped");
					else
						for(NkRouter router : routers)
							for(NKPacket answer : router.handle((NKPacket)r.packet))
								for(Session s : sessions)
									s.send(answer);
				}
			}
			catch(RuntimeException ex)
			{
				System.out.println("short frame dropped: " + ex);
			}
		}

		private void gdp(GDPPacket req, boolean keep)
		{
			if(Arrays.equals(req.getDest(), GDPPacket.BROADCAST_ADDR))
			{
				if(req.getFunct() != GDPProtocol.ONLINE_REQ)
					return;
				for(StandInDevice dev : devices)
					if(dev.isOnline() && dev.isIPS() == keep)
						send(dev.onlineResponse(req.getSource()));
				return;
			}
			StandInDevice dev = findDevice(req.getDest());
			if(dev == null || !dev.isOnline())
				return;		// nobody answers
			for(GDPPacket reply : dev.handle(req, IpsStandIn.this))
				send(reply);
		}

		/**
		 * Sends one frame, in one write.
		 */
		void send(TBus2Packet packet)
		{
			int[] frame = packet.getArray();
			byte[] b = new byte[frame.length];
			for(int i = 0; i < frame.length; i++)
				b[i] = (byte)frame[i];
			try
			{
				synchronized(this)
				{
					out.write(b);
					out.flush();
				}
			}
			catch(IOException | NullPointerException ex)
			{
				close();
			}
		}

		void close()
		{
			sessions.remove(this);
			try
			{
				sock.close();
			}
			catch(IOException ex)
			{
			}
		}
	}
}
