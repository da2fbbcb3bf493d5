/*
 * Part of the IPS stand-in (see stubs.ips.IpsStandIn): stands in for an NK router on the bus behind the
 * IPS, which does not exist here. It keeps its own crosspoints and protects and answers the NK2 packets
 * the switchboard (com.tallarix.nk.vcp.NKSystem) sends: multi-status, switch and protect, in normal and
 * virtual mode, built with 001_com's NKPacket (and so its CRC).
 */
package stubs.nk;

import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * An NK router: a matrix of <code>outputs</code> x <code>levels</code> crosspoints, each holding one of
 * its <code>inputs</code> (at start output n holds input n modulo the inputs), and a protect holder per
 * crosspoint (0xFF: none). Read from <code>nk-router.properties</code> (address, outputs, inputs, levels)
 * in a device folder.
 * <p>
 * Requests (dest broadcast or the router's address; big-endian, level masks 32 bits):
 * <ul>
 * <li>MULTI_STATUS_REQ 0x02 <code>firstDst(2) lastDst(2) mask(4)</code>: answered with MULTI_STATUS_RSP
 * 0x03 <code>firstOut(2) lastOut(2) numLevels(1)</code> and per level <code>mask(4)</code> plus
 * <code>input(2) protect(1)</code> per output, split over as many packets as the 255-byte limit needs.
 * Outputs and levels the router does not have are left out.</li>
 * <li>SWITCH_REQ 0x04 <code>dst(2) src(2) mask(4) flags(1)</code> (an MC take switches like any other): the levels not protected by another
 * controller are switched; SWITCH_RSP 0x05 <code>controller(1) dst(2) src(2) mask(4) errorFlags(1)
 * protect(1)</code> to the requester, errorFlags 0 for the switched levels, {@link #ERR_PROTECTED} for
 * protected ones and {@link #ERR_RANGE} for a destination, source or level out of range; and a STATUS_RSP
 * 0x01 <code>dst(2) src(2) mask(4) protect(1)</code> to everyone for the switched levels.</li>
 * <li>PROTECT_REQ 0x06 <code>dst(2) mask(4) cmd(1)</code> (1 on, 2 refresh, 0 off): a level free or held by
 * the requester becomes the requester's (on, refresh) or free (off); PROTECT_RSP 0x07
 * <code>holder(1) dst(2) mask(4)</code> tells the holder after the request, one per holder.</li>
 * </ul>
 * The virtual forms (0x12, 0x14, answered 0x13, 0x15, 0x11) address the virtual router of the port named
 * in the source byte: each port has its own crosspoints, starting like the real router's; protects are
 * the real router's.
 */
public class NkRouter
{
	/** SWITCH_RSP error flag: a level is protected by another controller */
	private static final int ERR_PROTECTED = 0x01;
	/** SWITCH_RSP error flag: destination, source or level out of range */
	private static final int ERR_RANGE = 0x02;
	/** Protect holder of a free crosspoint */
	public static final int NO_PROTECT = 0xFF;

	/** Data bytes of an NK2 packet (its length is one byte) */
	private static final int MAX_DATA = 255;

	private final int address;
	private final int outputs;
	private final int inputs;
	private final int levels;
	private final int[][] crosspoints;
	private final int[][] protects;
	private final Map<Integer, int[][]> virtualCrosspoints = new HashMap<Integer, int[][]>();

	/**
	 * @param address the router's NK address (1..254)
	 * @param outputs the number of outputs
	 * @param inputs the number of inputs
	 * @param levels the number of levels (1..32)
	 */
	public NkRouter(int address, int outputs, int inputs, int levels)
	{
		if(address < NKProtocol.MIN_ADDR || address > NKProtocol.MAX_ADDR || levels < 1 || levels > NKProtocol.NUM_LEVELS
				|| outputs < 1 || inputs < 1)
			throw new IllegalArgumentException("bad NK router: address " + address + ", " + outputs + "x" + inputs + ", " + levels
					+ " levels");
		this.address = address;
		this.outputs = outputs;
		this.inputs = inputs;
		this.levels = levels;
		crosspoints = startCrosspoints();
		protects = new int[outputs][levels];
		for(int[] row : protects)
			Arrays.fill(row, NO_PROTECT);
	}

	/**
	 * Reads the routers of device folders: a folder with <code>nk-router.properties</code> holds one, any
	 * other folder is searched for such folders.
	 * 
	 * @param folders the folders
	 * @return the routers
	 * @throws IOException if a file cannot be read or a setting is bad
	 */
	public static List<NkRouter> readRouters(List<File> folders) throws IOException
	{
		List<NkRouter> list = new ArrayList<NkRouter>();
		for(File f : folders)
		{
			File props = new File(f, "nk-router.properties");
			if(props.isFile())
			{
				Properties p = new Properties();
				try(InputStream in = new FileInputStream(props))
				{
					p.load(in);
				}
				try
				{
					list.add(new NkRouter(Integer.decode(p.getProperty("address", "1").trim()),
							Integer.decode(p.getProperty("outputs", "16").trim()), Integer.decode(p.getProperty("inputs", "16").trim()),
							Integer.decode(p.getProperty("levels", "1").trim())));
				}
				catch(IllegalArgumentException ex)
				{
					throw new IOException(props + ": " + ex.getMessage());
				}
			}
			else if(f.isDirectory())
			{
				File[] subs = f.listFiles(File::isDirectory);
				Arrays.sort(subs);
				list.addAll(readRouters(Arrays.asList(subs)));
			}
		}
		return list;
	}

	private int[][] startCrosspoints()
	{
		int[][] xp = new int[outputs][levels];
		for(int out = 0; out < outputs; out++)
			Arrays.fill(xp[out], out % inputs);
		return xp;
	}

	/**
	 * @return the input on an output's level of the real router
	 */
	public synchronized int getCrosspoint(int output, int level)
	{
		return crosspoints[output][level];
	}

	/**
	 * @return the controller holding the protect of an output's level, {@link #NO_PROTECT} if none
	 */
	public synchronized int getProtect(int output, int level)
	{
		return protects[output][level];
	}

	@Override
	public String toString()
	{
		return "NK router " + address + " (" + outputs + " outputs, " + inputs + " inputs, " + levels + " levels)";
	}

	/**
	 * Handles a packet seen on the bus.
	 * 
	 * @param req the packet
	 * @return the packets the router puts on the bus in answer (none if it is not a request to it)
	 */
	public synchronized List<NKPacket> handle(NKPacket req)
	{
		List<NKPacket> answer = new ArrayList<NKPacket>();
		if(req.getDest() != NKProtocol.BROADCAST && req.getDest() != address)
			return answer;
		byte[] d = req.getData();
		int from = req.getSource();
		switch(req.getFunction())
		{
			case NKProtocol.MULTI_STATUS_REQ:
			case NKProtocol.VIRTUAL_MULTI_STATUS_REQ:
				if(d.length >= 8)
					multiStatus(req.getFunction() == NKProtocol.VIRTUAL_MULTI_STATUS_REQ, from, u16(d, 0), u16(d, 2), u32(d, 4), answer);
				break;
			case NKProtocol.SWITCH_REQ:
			case NKProtocol.VIRTUAL_SWITCH_REQ:
				if(d.length >= 9)
					take(req.getFunction() == NKProtocol.VIRTUAL_SWITCH_REQ, from, u16(d, 0), u16(d, 2), u32(d, 4), answer);
				break;
			case NKProtocol.PROTECT_REQ:
				if(d.length >= 7)
					protect(from, u16(d, 0), u32(d, 2), d[6], answer);
				break;
			default:
				break;
		}
		return answer;
	}

	private int[][] matrix(boolean virtual, int port)
	{
		if(!virtual)
			return crosspoints;
		int[][] xp = virtualCrosspoints.get(port);
		if(xp == null)
		{
			xp = startCrosspoints();
			virtualCrosspoints.put(port, xp);
		}
		return xp;
	}

	private void multiStatus(boolean virtual, int from, int firstDst, int lastDst, long mask, List<NKPacket> answer)
	{
		int[][] xp = matrix(virtual, from);
		lastDst = Math.min(lastDst, outputs - 1);
		List<Integer> levs = new ArrayList<Integer>();
		for(int lev = 0; lev < levels; lev++)
			if((mask & (1L << lev)) != 0)
				levs.add(lev);
		if(firstDst > lastDst || levs.isEmpty())
			return;
		int perPacket = Math.min(lastDst - firstDst + 1, (MAX_DATA - 5 - 4) / 3);
		for(int first = firstDst; first <= lastDst; first += perPacket)
		{
			int last = Math.min(lastDst, first + perPacket - 1);
			int levelsPerPacket = (MAX_DATA - 5) / (4 + 3 * (last - first + 1));
			for(int i = 0; i < levs.size(); i += levelsPerPacket)
			{
				List<Integer> part = levs.subList(i, Math.min(levs.size(), i + levelsPerPacket));
				byte[] data = new byte[5 + part.size() * (4 + 3 * (last - first + 1))];
				put16(data, 0, first);
				put16(data, 2, last);
				data[4] = (byte)part.size();
				int pos = 5;
				for(int lev : part)
				{
					put32(data, pos, 1L << lev);
					pos += 4;
					for(int out = first; out <= last; out++)
					{
						put16(data, pos, xp[out][lev]);
						data[pos + 2] = (byte)protects[out][lev];
						pos += 3;
					}
				}
				answer.add(new NKPacket(from, address, virtual ? NKProtocol.VIRTUAL_MULTI_STATUS_RSP : NKProtocol.MULTI_STATUS_RSP, data));
			}
		}
	}

	private void take(boolean virtual, int from, int dst, int src, long mask, List<NKPacket> answer)
	{
		int[][] xp = matrix(virtual, from);
		long switched = 0, refused = 0, outOfRange = 0;
		Map<Integer, Long> byHolder = new LinkedHashMap<Integer, Long>();
		for(int lev = 0; lev < NKProtocol.NUM_LEVELS; lev++)
		{
			long bit = 1L << lev;
			if((mask & bit) == 0)
				continue;
			if(dst >= outputs || src >= inputs || lev >= levels)
				outOfRange |= bit;
			else if(protects[dst][lev] != NO_PROTECT && protects[dst][lev] != from)
				refused |= bit;
			else
			{
				xp[dst][lev] = src;
				switched |= bit;
				byHolder.merge(protects[dst][lev], bit, (a, b) -> a | b);
			}
		}
		int rsp = virtual ? NKProtocol.VIRTUAL_SWITCH_RSP : NKProtocol.SWITCH_RSP;
		for(Map.Entry<Integer, Long> e : byHolder.entrySet())
			answer.add(new NKPacket(from, address, rsp, switchData(from, dst, src, e.getValue(), 0, e.getKey())));
		if(refused != 0)
			answer.add(new NKPacket(from, address, rsp, switchData(from, dst, src, refused, ERR_PROTECTED, NO_PROTECT)));
		if(outOfRange != 0)
			answer.add(new NKPacket(from, address, rsp, switchData(from, dst, src, outOfRange, ERR_RANGE, NO_PROTECT)));
		for(Map.Entry<Integer, Long> e : byHolder.entrySet())
		{
			byte[] data = new byte[9];
			put16(data, 0, dst);
			put16(data, 2, src);
			put32(data, 4, e.getValue());
			data[8] = (byte)(int)e.getKey();
			answer.add(new NKPacket(NKProtocol.BROADCAST, address, virtual ? NKProtocol.VIRTUAL_STATUS_RSP : NKProtocol.STATUS_RSP, data));
		}
	}

	private static byte[] switchData(int controller, int dst, int src, long mask, int errorFlags, int protect)
	{
		byte[] data = new byte[11];
		data[0] = (byte)controller;
		put16(data, 1, dst);
		put16(data, 3, src);
		put32(data, 5, mask);
		data[9] = (byte)errorFlags;
		data[10] = (byte)protect;
		return data;
	}

	private void protect(int from, int dst, long mask, byte cmd, List<NKPacket> answer)
	{
		if(dst >= outputs)
			return;
		Map<Integer, Long> byHolder = new LinkedHashMap<Integer, Long>();
		for(int lev = 0; lev < levels; lev++)
		{
			long bit = 1L << lev;
			if((mask & bit) == 0)
				continue;
			int holder = protects[dst][lev];
			if(holder == NO_PROTECT || holder == from)
				protects[dst][lev] = cmd == NKProtocol.PROTECT_OFF ? NO_PROTECT : from;
			byHolder.merge(protects[dst][lev], bit, (a, b) -> a | b);
		}
		for(Map.Entry<Integer, Long> e : byHolder.entrySet())
		{
			byte[] data = new byte[7];
			data[0] = (byte)(int)e.getKey();
			put16(data, 1, dst);
			put32(data, 3, e.getValue());
			answer.add(new NKPacket(NKProtocol.BROADCAST, address, NKProtocol.PROTECT_RSP, data));
		}
	}

	private static int u16(byte[] d, int pos)
	{
		return (d[pos] & 0xFF) << 8 | (d[pos + 1] & 0xFF);
	}

	private static long u32(byte[] d, int pos)
	{
		return (long)u16(d, pos) << 16 | u16(d, pos + 2);
	}

	private static void put16(byte[] d, int pos, int v)
	{
		d[pos] = (byte)(v >> 8);
		d[pos + 1] = (byte)v;
	}

	private static void put32(byte[] d, int pos, long v)
	{
		put16(d, pos, (int)(v >> 16));
		put16(d, pos + 2, (int)v);
	}
}
