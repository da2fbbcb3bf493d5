/*
 * Part of the IPS stand-in (see IpsStandIn): stands in for one GDP device on the TBus behind an IPS (or
 * the IPS itself), which does not exist here: it holds its device info and pages and answers the GDP
 * requests the device tools send it (online, page reads and writes, goto boot and flash writes, reset).
 */
package stubs.ips;

import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * A GDP device of the stand-in, read from a folder holding <code>device.properties</code> (serial, family,
 * familyName, type, typeName, name, major, minor, details, groupID, localAddress, flashPageSize, flags,
 * hardwareRevision; for the IPS also mac, ip, netmask and gateway) and its pages <code>0.hex</code>,
 * <code>1.hex</code>, ... (GDP page descriptions as hex bytes and "quoted text", <code>#</code> starting a
 * comment). Page 0 lists the pages (item type 69).
 * <p>
 * Transfers follow the GDP rules of the device tools: a page read is answered in one reply (seq 0) or
 * in 256-byte parts, seq 1, 2, ... and the last 0, the next part being sent when the requester
 * repeats its request with respSeq set to the part it got; page n's data starts with the page number.
 * A page write arrives as one packet (seq 0) or as parts seq 1, 2, ... and the last 0, each acked with
 * respSeq = its seq; after the last the config bytes are written into the page (see {@link PageValues}).
 * Flash writes go the same way after a goto boot request; the finished image is kept and the device
 * restarts out of boot mode. A reset takes the device off line for a moment, then it announces itself.
 */
public class StandInDevice
{
	/** A part of a page read or write, in bytes */
	static final int PART_SIZE = 256;
	/** How long a reset or a restart after a firmware update keeps the device off line, in ms */
	static final int RESTART_MILLIS = 1500;

	private final GDPDeviceInfo info;
	private final List<byte[]> pages = new ArrayList<byte[]>();
	private final Map<String, SortedMap<Integer, byte[]>> transfers = new HashMap<String, SortedMap<Integer, byte[]>>();
	private volatile boolean online = true;
	private byte[] firmware;

	// IP settings, answered to the device finder (IPS only)
	private byte[] mac = new byte[6];
	private byte[] ip = new byte[4];
	private byte[] netmask = new byte[4];
	private byte[] gateway = new byte[4];

	/**
	 * Reads a device from its folder.
	 * 
	 * @param folder the folder with device.properties and the page files
	 * @throws IOException if a file cannot be read or a setting is missing
	 */
	public StandInDevice(File folder) throws IOException
	{
		Properties p = new Properties();
		try(InputStream in = new FileInputStream(new File(folder, "device.properties")))
		{
			p.load(in);
		}
		String serial = p.getProperty("serial", "");
		if(serial.length() != 10)
			throw new IOException(folder + ": the serial must be 10 characters: '" + serial + "'");
		info = new GDPDeviceInfo(serial, number(p, "family", null), number(p, "type", null),
				p.getProperty("familyName", ""), p.getProperty("typeName", ""), p.getProperty("name", ""),
				number(p, "major", "1"), number(p, "minor", "0"), p.getProperty("details", ""),
				p.getProperty("groupID", ""), number(p, "localAddress", "0"), number(p, "flashPageSize", "256"),
				(byte)number(p, "flags", "0"));
		info.setHardwareRevision(number(p, "hardwareRevision", "1"));
		if(p.getProperty("mac") != null)
			mac = parseBytes(p.getProperty("mac"), ":", 6, 16);
		ip = parseBytes(p.getProperty("ip", "127.0.0.1"), "\\.", 4, 10);
		netmask = parseBytes(p.getProperty("netmask", "255.0.0.0"), "\\.", 4, 10);
		gateway = parseBytes(p.getProperty("gateway", "127.0.0.1"), "\\.", 4, 10);
		for(int n = 0; new File(folder, n + ".hex").isFile(); n++)
			pages.add(readHex(new File(folder, n + ".hex")));
		if(pages.isEmpty())
			throw new IOException(folder + ": no page 0.hex");
	}

	private static int number(Properties p, String key, String def) throws IOException
	{
		String v = p.getProperty(key, def);
		if(v == null)
			throw new IOException("device.properties: no " + key);
		return Integer.decode(v.trim());
	}

	private static byte[] parseBytes(String text, String separator, int count, int radix) throws IOException
	{
		String[] parts = text.trim().split(separator);
		if(parts.length != count)
			throw new IOException("not " + count + " parts: " + text);
		byte[] b = new byte[count];
		for(int i = 0; i < count; i++)
			b[i] = (byte)Integer.parseInt(parts[i], radix);
		return b;
	}

	/**
	 * Reads a page file: hex bytes (pairs of digits, several pairs may be written together), "quoted
	 * text" as its characters, # to the end of the line a comment.
	 */
	static byte[] readHex(File file) throws IOException
	{
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while(i < text.length())
		{
			char ch = text.charAt(i);
			if(ch == '#')
			{
				while(i < text.length() && text.charAt(i) != '\n')
					i++;
			}
			else if(ch == '"')
			{
				int end = text.indexOf('"', i + 1);
				if(end < 0)
					throw new IOException(file + ": unclosed quote");
				out.write(text.substring(i + 1, end).getBytes(StandardCharsets.ISO_8859_1));
				i = end + 1;
			}
			else if(Character.digit(ch, 16) >= 0)
			{
				if(i + 1 >= text.length() || Character.digit(text.charAt(i + 1), 16) < 0)
					throw new IOException(file + ": odd hex digit at " + i);
				out.write(Integer.parseInt(text.substring(i, i + 2), 16));
				i += 2;
			}
			else if(Character.isWhitespace(ch))
				i++;
			else
				throw new IOException(file + ": unexpected '" + ch + "' at " + i);
		}
		return out.toByteArray();
	}

	public GDPDeviceInfo getInfo()
	{
		return info;
	}

	public String getSerial()
	{
		return info.getSerialNum();
	}

	public boolean isIPS()
	{
		return info.getFamilyNum() == IPSConnection.IPS_FAMILY_NUM && info.getDeviceTypeNum() == IPSConnection.IPS_DEVICE_NUM;
	}

	public boolean isOnline()
	{
		return online;
	}

	void setOnline(boolean online)
	{
		this.online = online;
	}

	/**
	 * @param n the page number
	 * @return the page description the device holds now, null if it has no such page
	 */
	public synchronized byte[] getPage(int n)
	{
		return n < pages.size() ? pages.get(n).clone() : null;
	}

	/**
	 * @return the last firmware image written to the device, null if none
	 */
	public synchronized byte[] getFirmware()
	{
		return firmware;
	}

	public byte[] getMac()
	{
		return mac.clone();
	}

	/**
	 * @return IP address, netmask and gateway, 4 bytes each
	 */
	public synchronized byte[] getIPSettings()
	{
		byte[] b = new byte[12];
		System.arraycopy(ip, 0, b, 0, 4);
		System.arraycopy(netmask, 0, b, 4, 4);
		System.arraycopy(gateway, 0, b, 8, 4);
		return b;
	}

	/**
	 * Takes new IP settings, as the device finder's update request sends them.
	 * 
	 * @param settings IP address, netmask and gateway, 4 bytes each
	 * @return false if they are not usable (no address, or a netmask whose bits are not contiguous)
	 */
	public synchronized boolean setIPSettings(byte[] settings)
	{
		byte[] newIp = Arrays.copyOfRange(settings, 0, 4);
		byte[] newMask = Arrays.copyOfRange(settings, 4, 8);
		int m = (newMask[0] & 0xFF) << 24 | (newMask[1] & 0xFF) << 16 | (newMask[2] & 0xFF) << 8 | (newMask[3] & 0xFF);
		if(m == 0 || (~m & (~m + 1)) != 0 || Arrays.equals(newIp, new byte[4]) || (newIp[0] & 0xFF) >= 224)
			return false;
		ip = newIp;
		netmask = newMask;
		gateway = Arrays.copyOfRange(settings, 8, 12);
		return true;
	}

	/**
	 * @return the device info block of an ONLINE_RSP (71 bytes)
	 */
	public synchronized byte[] infoBlock()
	{
		byte[] b = new byte[71];
		put16(b, 0, info.getFamilyNum());
		putText(b, 2, 8, info.getFamilyName());
		put16(b, 10, info.getDeviceTypeNum());
		putText(b, 12, 8, info.getDeviceTypeName());
		putText(b, 20, 16, info.getName());
		b[36] = (byte)info.getMajorVersion();
		b[37] = (byte)info.getMinorVersion();
		putText(b, 38, 16, info.getDetails());
		putText(b, 54, 10, info.getGroupID());
		put16(b, 64, info.getLocalAddress());
		put16(b, 66, info.getFlashPageSize());
		b[68] = info.getFlags();
		put16(b, 69, info.getHardwareRevision());
		return b;
	}

	private static void put16(byte[] b, int pos, int v)
	{
		b[pos] = (byte)(v >> 8);
		b[pos + 1] = (byte)v;
	}

	private static void putText(byte[] b, int pos, int len, String text)
	{
		byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
		System.arraycopy(t, 0, b, pos, Math.min(len, t.length));
	}

	/**
	 * @param dest the serial to answer to (the broadcast address for an announcement)
	 * @return this device's ONLINE_RSP
	 */
	public GDPPacket onlineResponse(byte[] dest)
	{
		return reply(dest, GDPProtocol.ONLINE_RSP, 0, 0, infoBlock());
	}

	private GDPPacket reply(byte[] dest, int funct, int seq, int respSeq, byte[] data)
	{
		return new GDPPacket(dest, getSerial().getBytes(StandardCharsets.ISO_8859_1), funct, data.length, seq, respSeq, data);
	}

	/**
	 * Answers one GDP request addressed to this device.
	 * 
	 * @param req the request
	 * @param standIn the stand-in, told when the device goes off line and comes back
	 * @return the replies, in order (often one, none for a reset or an unknown request)
	 */
	public List<GDPPacket> handle(GDPPacket req, IpsStandIn standIn)
	{
		List<GDPPacket> replies = new ArrayList<GDPPacket>();
		byte[] from = req.getSource();
		byte[] data = Arrays.copyOf(req.getData(), req.getLength());
		switch(req.getFunct())
		{
			case GDPProtocol.ONLINE_REQ:
				replies.add(onlineResponse(from));
				break;
			case GDPProtocol.GET_DATA_REQ:
				replies.add(readPart(from, GDPProtocol.GET_DATA_RSP, 0, req.getRespSeq()));
				break;
			case GDPProtocol.GET_DATA_PAGE_REQ:
				if(data.length > 0)
					replies.add(readPart(from, GDPProtocol.GET_DATA_PAGE_RSP, data[0] & 0xFF, req.getRespSeq()));
				break;
			case GDPProtocol.SET_DATA_REQ:
				writePart(from, req.getSeq(), data, 0, false);
				replies.add(reply(from, GDPProtocol.SET_DATA_RSP, req.getSeq(), req.getSeq(), new byte[0]));
				break;
			case GDPProtocol.SET_DATA_PAGE_REQ:
				if(data.length == 0)
					break;
				writePart(from, req.getSeq(), Arrays.copyOfRange(data, 1, data.length), data[0] & 0xFF, false);
				replies.add(reply(from, GDPProtocol.SET_DATA_PAGE_RSP, req.getSeq(), req.getSeq(), new byte[] {data[0]}));
				break;
			case GDPProtocol.GOTO_BOOT_REQ:
				synchronized(this)
				{
					info.setFlags((byte)(info.getFlags() | 0x01));
				}
				replies.add(reply(from, GDPProtocol.GOTO_BOOT_RSP, 0, 0, new byte[0]));
				break;
			case GDPProtocol.WRITE_FLASH_PAGE_REQ:
				if((info.getFlags() & 0x01) == 0)
					break;	// flash pages are only taken in boot mode
				boolean last = writePart(from, req.getSeq(), data, -1, true);
				replies.add(reply(from, GDPProtocol.WRITE_FLASH_PAGE_RSP, req.getSeq(), req.getSeq(), new byte[0]));
				if(last)
					restart(standIn);
				break;
			case GDPProtocol.RESET_REQ:
				restart(standIn);
				break;
			default:
				// ACK_RSP and the rest need no answer
		}
		return replies;
	}

	/**
	 * @param page the page
	 * @param respSeq 0 for the first part, else the part the requester got last
	 * @return the next part of the page read
	 */
	private GDPPacket readPart(byte[] to, int funct, int page, int respSeq)
	{
		byte[] desc = getPage(page);
		if(desc == null)
			desc = new byte[0];	// a page the device does not have reads empty
		byte[] all = desc;
		if(page != 0)
		{
			all = new byte[desc.length + 1];
			all[0] = (byte)page;
			System.arraycopy(desc, 0, all, 1, desc.length);
		}
		int parts = Math.max(1, (all.length + PART_SIZE - 1) / PART_SIZE);
		if(parts == 1)
			return reply(to, funct, 0, respSeq, all);
		int part = Math.min(respSeq + 1, parts);
		byte[] chunk = Arrays.copyOfRange(all, (part - 1) * PART_SIZE, Math.min(all.length, part * PART_SIZE));
		return reply(to, funct, part == parts ? 0 : part, respSeq, chunk);
	}

	/**
	 * Keeps one part of a page or flash write; with the last part (seq 0) writes the whole.
	 * 
	 * @param page the page written, -1 for flash
	 * @return true if this was the last part
	 */
	private synchronized boolean writePart(byte[] from, int seq, byte[] data, int page, boolean flash)
	{
		String key = new String(from, StandardCharsets.ISO_8859_1) + (flash ? ":flash" : ":" + page);
		SortedMap<Integer, byte[]> parts = transfers.get(key);
		if(parts == null)
		{
			parts = new TreeMap<Integer, byte[]>();
			transfers.put(key, parts);
		}
		parts.put(seq, data);
		if(seq != 0)
			return false;
		transfers.remove(key);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for(Map.Entry<Integer, byte[]> e : parts.entrySet())
			if(e.getKey() != 0)
				all.write(e.getValue(), 0, e.getValue().length);
		all.write(data, 0, data.length);
		if(flash)
		{
			firmware = all.toByteArray();
			info.setFlags((byte)(info.getFlags() & ~0x01));
			System.out.println(getSerial() + ": firmware image of " + firmware.length + " bytes written");
		}
		else if(page < pages.size())
		{
			try
			{
				pages.set(page, PageValues.apply(pages.get(page), all.toByteArray()));
				System.out.println(getSerial() + ": page " + page + " written (" + all.size() + " config bytes)");
			}
			catch(IllegalArgumentException ex)
			{
				System.out.println(getSerial() + ": page " + page + " write refused: " + ex.getMessage());
			}
		}
		return true;
	}

	/**
	 * Takes the device off line for a moment, then announces it.
	 */
	private void restart(IpsStandIn standIn)
	{
		System.out.println(getSerial() + ": restarting");
		standIn.restart(this, RESTART_MILLIS);
	}
}
