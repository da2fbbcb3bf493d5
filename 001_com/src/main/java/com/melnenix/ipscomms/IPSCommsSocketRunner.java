/*
 * Runs on its own thread to read one IPS connection's socket. Each pass of run slides over
 * incoming bytes until the connection recognises a protocol header, then lets that protocol
 * consume the rest of the message from the same buffered stream. A SocketException, including end
 * of stream, leaves the loop, and the finally block calls ips.resetConnection(this) on every exit
 * so the connection knows this reader stopped. end, called from another thread, clears stillAlive
 * and closes the input stream so the loop stops. isClosedOnIPS reports whether the stop came from
 * the stream ending.
 */
package com.melnenix.ipscomms;

import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Protocol;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class IPSCommsSocketRunner implements Runnable {

	static final int BEAT = 10000;

	private Lock lock;
	private int status;
	private boolean stillAlive = true;
	private boolean isClosedOnIPS = false;

	private Socket sock;
	private BufferedInputStream inB;

	private IPSConnection ips;

	/**
	 * reads the input stream from a socket and processes the messages
	 */
	public IPSCommsSocketRunner(IPSConnection ips, Lock lock) {

		this.ips = ips;
		this.lock = lock;

		try {
			setSocket(ips.getSock());
		} catch (IOException ex) {
			logMessage("error creating streams: "+ex);
			// With stillAlive false, run skips its loop and goes straight to resetConnection.
			stillAlive = false;
		}
		status = 1;
	}

	public void setSocket(Socket sock) throws IOException {
		this.sock = sock;
		inB = new BufferedInputStream(sock.getInputStream());
	}

	private void logMessage(String msg) {
        String name = ips.getName();
        String ipAddr = ips.getAddr().toString();
		DebugLog.addMessage("** IPSCommsThread " + name + ", " + ipAddr + ", " + msg);
	}

	public boolean isClosedOnIPS() {
		return isClosedOnIPS;
	}

	public void run() {
		try {
			while (stillAlive) {
				try {
					// only process data if the thread is connected
					if (status == 1) {
						process();
						// process can return normally on a read timeout, so the socket state is
						// checked after each pass.
						if (sock == null || !sock.isConnected()) throw new SocketException("Socket disconnected");
					}

				} catch (SocketException e) {
					// Only a SocketException ends the thread; other IOExceptions are logged and
					// the loop reads again.
					logMessage("run1: "+e);
					return;
				} catch (UnknownHostException e) {
					logMessage("run3: "+e);
				} catch (IOException e) {
					logMessage("run4: "+e);
				}
			}
		} finally {
			ips.resetConnection(this);
		}
	}

	public void end() {
		logMessage("killing thread");
		stillAlive = false;
		try {
		    if (inB != null) inB.close();
			sock = null;
		} catch (IOException ioe) {};
	}

	private void printData(byte[] temp) {
		System.out.print(" | ");
		for (int r = 0; r < 3; r++) {
			if (temp[r] >= 48 && temp[r] <= 57)
				System.out.print((char) (temp[r] + '0'));
			else if (temp[r] >= 65 && temp[r] <= 90)
				System.out.print((char) (temp[r] + 'A'));
			else if (temp[r] >= 97 && temp[r] <= 122)
				System.out.print((char) (temp[r] + 'a'));
			else {
				System.out.print("#");
				System.out.print(temp[r]);
			}
		}
	}

	/**
	 * reads the inputStream from the sock and retrieves the header and checks which
	 * protocol to process with
	 *
	 */
	public void process() throws IOException {
		byte[] header = new byte[30];

		try {
			// reads the header out of the data
			if (inB.readNBytes(header, 0, 3) < 3) {
				// readNBytes blocks until 3 bytes arrive or the stream ends, so a short count
				// means the peer closed the connection.
				isClosedOnIPS = true;
				throw new SocketException("-1 read received");
			}

			TBus2Protocol protocol = ips.findProtocol(header);
			// Slides a 3-byte window one byte at a time: if bytes A B C match no protocol, the
			// window becomes B C plus the next byte D, and so on until a match or end of stream.
			while (protocol == null) {
				header[0] = header[1];
				header[1] = header[2];
				if (inB.read(header, 2, 1) == -1) {
					logMessage("-1 read received");
					isClosedOnIPS = true;
					throw new SocketException("-1 read received");
				}
				protocol = ips.findProtocol(header);
			}

			// The protocol reads the message body from inB itself, so bytes it leaves buffered are
			// where the next header read starts.
			protocol.process(inB);
			return;

		} catch (SocketTimeoutException e) {
		    // ignore this
		}
		catch(NullPointerException e) {
			logMessage("IPSCommsThread NullPointerException");
		}
	}
}
