package com.tallarix.tbusprotocols;

/**
 * The 16-bit CRC of the TBus-II frames (GDP, NK2): CRC-16/CCITT-FALSE,
 * polynomial 0x1021, initial value 0xFFFF, bits not reflected, no final XOR
 * (check value 0x29B1 for "123456789").
 * 
 * <p>The CRC is cumulative: after {@link #reset()} each crcCalc call
 * continues over the next bytes, so a header and its payload can be given
 * one after the other. The high byte is sent first.
 */
public class CRC {

	private static final int POLYNOMIAL = 0x1021;

	private static final int INITIAL = 0xFFFF;

	private int crc = INITIAL;

	public CRC() {
	}

	/**
	 * Starts a new calculation.
	 */
	public void reset() {
		crc = INITIAL;
	}

	/**
	 * Adds bytes to the calculation.
	 * 
	 * @param data unsigned bytes, one per element (only the low 8 bits count)
	 * @param len the number of elements from the start of data
	 */
	public void crcCalc(int[] data, int len) {
		for (int i = 0; i < len; i++) {
			update(data[i]);
		}
	}

	/**
	 * Adds bytes to the calculation.
	 * 
	 * @param data the bytes
	 * @param len the number of bytes from the start of data
	 */
	public void crcCalc(byte[] data, int len) {
		for (int i = 0; i < len; i++) {
			update(data[i]);
		}
	}

	private void update(int b) {
		crc ^= (b & 0xFF) << 8;
		for (int bit = 0; bit < 8; bit++) {
			if ((crc & 0x8000) != 0)
				crc = ((crc << 1) ^ POLYNOMIAL) & 0xFFFF;
			else
				crc = (crc << 1) & 0xFFFF;
		}
	}

	/**
	 * @return the high byte of the CRC, 0..255
	 */
	public int getCRCHI() {
		return (crc >> 8) & 0xFF;
	}

	/**
	 * @return the low byte of the CRC, 0..255
	 */
	public int getCRCLO() {
		return crc & 0xFF;
	}
}
