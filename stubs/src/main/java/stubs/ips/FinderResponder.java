/*
 * Part of the IPS stand-in (see IpsStandIn): stands in for the IPS's UDP side that answers the device
 * finder (com.tallarix.nk.devicefinder.DeviceFinder): its online and IP update requests. No IPS exists here.
 */
package stubs.ips;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Answers device finder requests ("EOS" packets) on a UDP port of 127.0.0.1 (the finder's
 * DeviceFinder.DEVICE_FINDER_PORT, 1234 unless set) for the stand-in's IPS,
 * sending each reply to the requester's address at the reply port the request names:
 * <ul>
 * <li>EXT_ONLINE_REQ (function 4, any MAC): EXT_ONLINE_RSP (function 5, 106 bytes): MAC, IP address,
 * netmask, gateway, the stand-in's TCP port, serial and the device info block;</li>
 * <li>UPDATE_REQ (function 2) to the IPS's MAC: takes the new IP address, netmask and gateway and answers
 * UPDATE_RSP (function 3) with 0 (OK), or 1 (FAIL) if they are not usable. The stand-in still listens on
 * 127.0.0.1; later online replies report the new settings.</li>
 * </ul>
 */
public class FinderResponder implements Runnable
{
	private final IpsStandIn standIn;
	private final DatagramSocket socket;

	/**
	 * @param standIn the stand-in whose IPS answers
	 * @param port the UDP port to bind on 127.0.0.1
	 * @throws IOException if the port cannot be bound
	 */
	public FinderResponder(IpsStandIn standIn, int port) throws IOException
	{
		this.standIn = standIn;
		socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
	}

	/**
	 * Answers requests until {@link #close()}.
	 */
	@Override
	public void run()
	{
		byte[] buf = new byte[256];
		while(!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				byte[] reply = answer(Arrays.copyOf(p.getData(), p.getLength()));
				int replyPort = (buf[9] & 0xFF) << 8 | (buf[10] & 0xFF);
				if(reply != null)
					socket.send(new DatagramPacket(reply, reply.length, p.getAddress(), replyPort));
			}
			catch(IOException | IllegalArgumentException ex)
			{
				if(!socket.isClosed())
					System.out.println("device finder: " + ex.getMessage());
			}
		}
	}

	/**
	 * @return the reply to a request, null if there is none
	 */
	private byte[] answer(byte[] req)
	{
		if(req.length < 13 || req[0] != 'E' || req[1] != 'O' || req[2] != 'S')
			return null;
		StandInDevice ips = standIn.getIPS();
		byte[] mac = ips.getMac();
		int function = (req[11] & 0xFF) << 8 | (req[12] & 0xFF);
		if(function == 4)
		{
			byte[] r = header(mac, 5, 106);
			System.arraycopy(ips.getIPSettings(), 0, r, 11, 12);
			r[23] = (byte)(standIn.getPort() >> 8);
			r[24] = (byte)standIn.getPort();
			System.arraycopy(ips.getSerial().getBytes(StandardCharsets.ISO_8859_1), 0, r, 25, 10);
			System.arraycopy(ips.infoBlock(), 0, r, 35, 71);
			System.out.println("device finder: online request answered");
			return r;
		}
		if(function == 2 && req.length >= 25 && Arrays.equals(Arrays.copyOfRange(req, 3, 9), mac))
		{
			boolean ok = ips.setIPSettings(Arrays.copyOfRange(req, 13, 25));
			byte[] r = header(mac, 3, 12);
			r[11] = (byte)(ok ? 0 : 1);
			System.out.println("device finder: IP settings " + (ok ? "taken" : "refused"));
			return r;
		}
		return null;
	}

	private static byte[] header(byte[] mac, int function, int length)
	{
		byte[] r = new byte[length];
		r[0] = 'E';
		r[1] = 'O';
		r[2] = 'S';
		System.arraycopy(mac, 0, r, 3, 6);
		r[10] = (byte)function;
		return r;
	}

	public void close()
	{
		socket.close();
	}
}
