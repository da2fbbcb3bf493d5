package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.nk.model.AbstractNKDevice;
import com.tallarix.nk.model.INKDevice;

import java.io.IOException;

/**
 * GDP pages written by hand in the format GDPDecoder reads, and a device that
 * serves them the way a device serves its pages (page 0 first, its page list
 * giving the other pages).
 */
final class TestPages {

	/** Page 0: page list, device details, group "Main" with a uint, a bool and a string. */
	static final String HOME =
			"00 45 02 04 486f6d65 05 5365747570"          // page list "Home", "Setup"
			+ "0e 4465766963652044657461696c73 42 ff00"   // start group "Device Details" 0xFF00
			+ "04 54797065 01 03 563136"                  // "Type" constant STRING "V16"
			+ "00 43 ff00"
			+ "04 4d61696e 42 0001"                       // start group "Main" 1
			+ "05 4c6576656c 08 c8"                       // "Level" UINT8 200
			+ "02 4f6e 0e 01"                             // "On" BOOL true
			+ "04 4e616d65 00 04 61620000"                // "Name" STRING max 4 "ab"
			+ "00 43 0001";                               // end group 1

	/** Page 1: group "Setup" with a signed int, a fixed point, a string list and a table. */
	static final String SETUP =
			"05 5365747570 42 0002"                       // start group "Setup" 2
			+ "04 4761696e 02 fb"                         // "Gain" INT8 -5
			+ "04 5472696d 16 fe ce"                      // "Trim" FIXED8 -2.5
			+ "04 4d6f6465 28 02 01 41 01 42 01"          // "Mode" STRING LIST A,B = B
			+ "03 54626c 26 0002 03 01 23 03 56616c 02 4f6e 08 00 0e 00 0b 01 16 00" // table "Tbl"
			+ "00 43 0002";

	private TestPages() {
	}

	/** Bytes of a hex string; spaces are ignored. */
	static byte[] bytes(String hex) {
		// Spaces are removed first. An odd count of digits drops the last one, and a non-hex pair
		// throws NumberFormatException.
		hex = hex.replace(" ", "");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			// The cast keeps the low 8 bits, so "ff" becomes -1.
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static GDPDeviceInfo info() {
		return new GDPDeviceInfo("TST0000001", 9807, 2001, "NK", "V16", "Test router", 1, 5,
				"test device", "group1", 3, 256, (byte) 0);
	}

	/** Device data that decodes its pages from bytes, as TBusDeviceData does from a stream. */
	static class BytesDeviceData extends GDPDeviceData {
		private final byte[][] pageBytes;

		BytesDeviceData(GDPDeviceInfo info, String... pages) {
			super(info);
			pageBytes = new byte[pages.length][];
			for (int i = 0; i < pages.length; i++) {
				pageBytes[i] = bytes(pages[i]);
			}
		}

		@Override
		protected void loadGDPData(int pageNum) throws IOException {
			// A page past the given ones fails like an unreadable device page; GDPDeviceData then
			// returns null for it.
			if (pageNum >= pageBytes.length) {
				throw new IOException("page " + pageNum + " cannot be read");
			}
			decodePageData(pageBytes[pageNum], pageNum);
		}

		@Override
		public void reloadGDPData() {
			// Clears every decoded page but keeps the count, so the next getPage decodes again.
			setPages(new GDPPageData[getNumPages()]);
		}
	}

	/** An online device whose pages are the given ones. */
	static INKDevice device(final String... pages) {
		AbstractNKDevice device = new AbstractNKDevice() {
			@Override
			public boolean isOnline() {
				return true;
			}

			@Override
			public INKDevice[] getDevices() {
				return new INKDevice[0];
			}

			@Override
			public GDPDeviceData getGDPDeviceData() {
				// Created on first call, using whatever info is set by then; attachDataObserver
				// runs once, for that instance.
				if (deviceData == null) {
					deviceData = new BytesDeviceData(getGDPDeviceInfo(), pages);
					attachDataObserver();
				}
				return deviceData;
			}
		};
		// Must be set before the first getGDPDeviceData call, because the data takes the info when
		// it is created.
		device.setGDPDeviceInfo(info());
		return device;
	}
}
