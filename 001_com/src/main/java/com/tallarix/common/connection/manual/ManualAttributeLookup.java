package com.tallarix.common.connection.manual;

import com.tallarix.common.connection.ConnectionSettings;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Looks up the connection attributes of a frame at an address entered by hand
 * (lookup type "MANUAL"): the host is resolved and the frame's port is
 * connected to, in the background.
 */
public class ManualAttributeLookup {

	/**
	 * The frame port tried when the address names none.
	 */
	private static final int DEFAULT_PORT = 10001;

	/**
	 * How long a connection attempt may take, in milliseconds.
	 */
	private static final int TIMEOUT = 5000;

	private static ManualAttributeLookup single;

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "ManualAttributeLookup");
		t.setDaemon(true);
		return t;
	});

	/**
	 * @return the shared instance
	 */
	public static synchronized ManualAttributeLookup getDefault() {
		if (single == null)
			single = new ManualAttributeLookup();
		return single;
	}

	/**
	 * Looks up a frame in the background.
	 *
	 * @param address the host name or IP address, optionally followed by
	 *            <code>:port</code>
	 * @return the frame's settings (lookup type "MANUAL", address, port,
	 *         node-id <code>address:port</code>, valid), or null when no frame
	 *         answers there; fails with the cause when the address does not
	 *         resolve or the connection fails otherwise
	 */
	public Future<ConnectionSettings> getConnectionSettings(final String address) {
		return executor.submit(() -> {
			String host = address.trim();
			int port = DEFAULT_PORT;
			int colon = host.lastIndexOf(':');
			if (colon > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			}
			InetSocketAddress socketAddress = new InetSocketAddress(host, port);
			if (socketAddress.isUnresolved())
				throw new UnknownHostException(host);
			try (Socket socket = new Socket()) {
				socket.connect(socketAddress, TIMEOUT);
			} catch (ConnectException e) {
				return null;
			}
			ConnectionSettings cs = new ConnectionSettings("MANUAL");
			cs.setPersistentSetting("address", host);
			cs.setPersistentSetting("port", Integer.toString(port));
			cs.setPersistentSetting("node-id", host + ":" + port);
			cs.setTemporarySetting("valid", String.valueOf(true));
			return cs;
		});
	}
}
