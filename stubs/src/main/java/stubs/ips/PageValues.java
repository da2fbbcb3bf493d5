/*
 * Part of the IPS stand-in (see IpsStandIn): stands in for the firmware of a GDP device that takes the
 * config bytes of a SET_DATA / SET_DATA_PAGE transfer and stores them as the new values of its page, so
 * that a later page read returns them. No device exists here to do it.
 */
package stubs.ips;

import java.io.ByteArrayOutputStream;

/**
 * Writes config bytes into a GDP page description. The description is the item list a page read
 * returns (<code>u8 nameLen | name | u8 type | payload</code>, to the end); the config bytes are the values
 * of its non-constant data items in page order, without names or types, as
 * <code>GDPPageData.getConfigByteArray()</code> builds them: strings as <code>u8 len</code> + bytes, numbers,
 * masks and booleans raw, fixed point values as integer + fraction, ranged items their value only,
 * radio groups and string lists the selected index, tables per row the cells of their non-constant
 * columns (a resizable table its row count first). Items in the status (0xFF02) and alarm (0xFF03)
 * groups take no config bytes.
 */
public class PageValues
{
	private static final int GROUP_STATUS = 0xFF02;
	private static final int GROUP_ALARMS = 0xFF03;
	private static final int NO_GROUP = 0xFFFF;

	private final byte[] desc;
	private final byte[] config;
	private int d;	// read position in desc
	private int c;	// read position in config
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	private PageValues(byte[] desc, byte[] config)
	{
		this.desc = desc;
		this.config = config;
	}

	/**
	 * Builds the page description holding the given config values.
	 * 
	 * @param description the page description the device holds
	 * @param config the config bytes received
	 * @return the new page description
	 * @throws IllegalArgumentException if the config bytes do not fit the page (too few, too many, a
	 *             string longer than its field, more table rows than the table allows) or the page
	 *             holds an item type the device does not know
	 */
	public static byte[] apply(byte[] description, byte[] config)
	{
		PageValues pv = new PageValues(description, config);
		pv.run();
		return pv.out.toByteArray();
	}

	private void run()
	{
		int group = NO_GROUP;
		while(d < desc.length)
		{
			int nameLen = desc[d] & 0xFF;
			copy(1 + nameLen);
			int type = u8(desc, d);
			copy(1);
			boolean takesConfig = group != GROUP_STATUS && group != GROUP_ALARMS;
			switch(type)
			{
				case 66:	// start group
					group = u16(desc, d);
					copy(2);
					break;
				case 67:	// end group
					group = NO_GROUP;
					copy(2);
					break;
				case 38:
				case 46:
					table(type == 46, takesConfig);
					break;
				default:
					int len = itemLength(type, desc, d);
					int valueLen = takesConfig ? configLength(type, desc, d) : 0;
					copy(len - valueLen);
					if(valueLen > 0)
						value(type, valueLen);
			}
		}
		if(c != config.length)
			throw new IllegalArgumentException((config.length - c) + " config bytes left over");
	}

	/**
	 * Writes one item's value from the config bytes; the description's old value (valueLen bytes) is
	 * skipped.
	 */
	private void value(int type, int valueLen)
	{
		if(type == 0)
		{
			// string field: u8 maxLen already copied, then maxLen bytes NUL-padded
			int n = u8(config, c);
			if(n > valueLen)
				throw new IllegalArgumentException("string of " + n + " bytes for a field of " + valueLen);
			need(1 + n);
			out.write(config, c + 1, n);
			for(int i = n; i < valueLen; i++)
				out.write(0);
			c += 1 + n;
		}
		else
		{
			need(valueLen);
			out.write(config, c, valueLen);
			c += valueLen;
		}
		d += valueLen;
	}

	private void table(boolean resizable, boolean takesConfig)
	{
		int maxRows = -1;
		if(resizable)
		{
			maxRows = u16(desc, d);
			copy(2);
		}
		int oldRows = u16(desc, d);
		int rows = oldRows;
		if(resizable && takesConfig)
		{
			need(2);
			rows = u16(config, c);
			c += 2;
			if(rows > maxRows)
				throw new IllegalArgumentException(rows + " rows for a table of at most " + maxRows);
		}
		d += 2;
		out.write(rows >> 8);
		out.write(rows);
		int cols = u8(desc, d) - 1;	// the first header names the row label column
		copy(1);
		for(int i = 0; i <= cols; i++)
			copy(1 + (desc[d] & 0xFF));
		int[] types = new int[cols];
		int[] defaults = new int[cols];
		for(int col = 0; col < cols; col++)
		{
			types[col] = u8(desc, d);
			copy(1);
			defaults[col] = d;
			copy(itemLength(types[col], desc, d));
		}
		// the old cells, row-major
		int[][] cells = new int[oldRows][cols];
		for(int row = 0; row < oldRows; row++)
			for(int col = 0; col < cols; col++)
			{
				cells[row][col] = d;
				d += cellLength(types[col], desc, d);
			}
		int cellsEnd = d;
		for(int row = 0; row < rows; row++)
			for(int col = 0; col < cols; col++)
			{
				int type = types[col];
				if(takesConfig && !isConstant(type))
				{
					need(1);
					int len = cellLength(type, config, c);
					need(len);
					out.write(config, c, len);
					c += len;
				}
				else if(row < oldRows)
					out.write(desc, cells[row][col], cellLength(type, desc, cells[row][col]));
				else
				{
					// a new row's constant cell takes the column default's value (a list its selected index)
					int len = itemLength(type, desc, defaults[col]);
					int cellLen = type == 45 ? 1 : len;
					out.write(desc, defaults[col] + len - cellLen, cellLen);
				}
			}
		d = cellsEnd;
	}

	/**
	 * @return the number of payload bytes of an item of this type starting at pos
	 */
	static int itemLength(int type, byte[] b, int pos)
	{
		switch(type)
		{
			case 0: case 1: case 64:	// string, constant string, heading
				return 1 + u8(b, pos);
			case 2: case 8: case 9: case 14: case 15: case 16: case 17:
				return 1;
			case 4: case 10: case 11: case 18: case 19: case 22: case 23: case 26: case 27:
				return 2;
			case 24: case 25: case 28: case 29: case 32: case 35:
				return 3;
			case 6: case 12: case 13: case 20: case 21:
				return 4;
			case 33: case 36:
				return 6;
			case 47: case 49:
				return 7;
			case 48: case 50:
				return 10;
			case 39: case 40: case 45:	// radio group, string list: u8 n, n texts, u8 selected
				return listLength(b, pos) + 1;
			case 69:					// page list
				return listLength(b, pos);
			case 44:					// alarm
				return 6 + u8(b, pos + 5);
			case 65:					// horizontal rule, with a heading joined on as "00 40 len text"
				if(pos + 1 < b.length && b[pos] == 0 && b[pos + 1] == 64)
					return 3 + u8(b, pos + 2);
				return 0;
			case 66: case 67:
				return 2;
			default:
				throw new IllegalArgumentException("unknown GDP item type " + type);
		}
	}

	/**
	 * @return the number of value bytes at the end of an item's payload that config bytes replace, 0 for
	 *         constants and markup
	 */
	private static int configLength(int type, byte[] b, int pos)
	{
		if(isConstant(type))
			return 0;
		switch(type)
		{
			case 0:
				return u8(b, pos);	// the padded field after the max length byte
			case 32: case 35:
				return 1;
			case 33: case 36:
				return 2;
			case 39: case 40:
				return 1;
			case 47: case 49:
				return 2;
			case 48: case 50:
				return 3;
			case 44: case 64: case 65: case 69:
				return 0;
			default:
				return itemLength(type, b, pos);
		}
	}

	/**
	 * @return the number of bytes of one table cell of this column type at pos
	 */
	static int cellLength(int type, byte[] b, int pos)
	{
		switch(type)
		{
			case 0: case 1:
				return 1 + u8(b, pos);
			case 32: case 35: case 40: case 45:
				return 1;
			case 33: case 36:
				return 2;
			case 47: case 49:
				return 2;
			case 48: case 50:
				return 3;
			case 6:
				return 4;
			default:
				return itemLength(type, b, pos);
		}
	}

	private static boolean isConstant(int type)
	{
		switch(type)
		{
			case 1: case 9: case 11: case 13: case 15: case 23: case 25: case 27: case 29: case 45:
				return true;
			default:
				return false;
		}
	}

	private static int listLength(byte[] b, int pos)
	{
		int n = u8(b, pos);
		int p = pos + 1;
		for(int i = 0; i < n; i++)
			p += 1 + u8(b, p);
		return p - pos;
	}

	private void copy(int len)
	{
		if(d + len > desc.length)
			throw new IllegalArgumentException("page description ends inside an item");
		out.write(desc, d, len);
		d += len;
	}

	private void need(int len)
	{
		if(c + len > config.length)
			throw new IllegalArgumentException("config bytes end inside a value");
	}

	private static int u8(byte[] b, int pos)
	{
		return b[pos] & 0xFF;
	}

	private static int u16(byte[] b, int pos)
	{
		return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
	}
}
