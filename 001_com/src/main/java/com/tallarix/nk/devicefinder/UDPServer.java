package com.tallarix.nk.devicefinder;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * This class is a server that accepts packets of responses from devices on the network.
 * This is done using a blocking call, therefore the UDPServer class is run as a thread.
 * Once a UDPPacket is recieved it is put on one or more DeviceFinderPacketQueues. The
 * getQueue() method is used to retrieve a new DeviceFinderPacketQueue which is allocated
 * for each thread that wants to recieve information on the devices. Once done with the
 * queue it should be deallocated by calling the removeQueue() routine. The running state
 * of the thread is controlled by setting stillRunning to false (it will cause the thread
 * to stop processing).
 *
 * @see MacAddress
 * @see DeviceFinderInfo
 */
public class UDPServer implements Runnable{

    /** The socket to read UDP packets from */
    private DatagramSocket socket;
    /** The network packet that contains the UDP data recieved from the device */
    private DatagramPacket packet;
    /** The buffer that the UDP packet writes to */
    private byte[] buffer = new byte[256];
    /** The local UDP port number that this socket is bound to */
    private int portNum;

    /**
     * This method returns the UDP port number that the socket is bound. This number
     * is retrieved from the system when the thread is being created, therefore it
     * is not set until run() is called.
     *
     * @return The UDP port number this socket is bound to.
     */
    public int getPortNum() {
        // Before run() records the port, the bound port is read straight from the socket, so the
        // value is available before the thread starts.
        return portNum != 0 ? portNum : socket.getLocalPort();
    }

    /**
     * <code>isPreparing</code> is a flag to indicate whether the thread that is
     * running this object has reached the socket.receive() thread. Once in the
     * socket.receive() call it is virtually impossible to interrupt the thread, unless
     * broadcast from the device. So, this is to prevent trying to send a message to
     * a thread before it has a chance to receive the message.
     */
    private boolean isPreparing = true;

    /**
     * <code>stillRunning</code> is a flag that indicates whether or not the thread
     * is still running. <b>A component is still running upto the point that the thread
     * dies.</b>
     */
    private boolean stillRunning = true;

    /**
     * <code>queueSet</code> is the set of respone queues that every received
     * packet is put on.
     */
    private HashSet queueSet = new HashSet();

    /**
     * <code>queues</code> is an unused list of DeviceFinderPacketQueue objects;
     * the queues in use are held in queueSet.
     */
    private ArrayList queues = new ArrayList();

    /** This indicates whatever we need to write stuff to debug log */
    private boolean writeDebugInfo = false;
    
    /**
     * Create a new UDPServer that is bound to the first available UDP port on the
     * system.
     */
    public UDPServer() {
        try {
            socket = new DatagramSocket();
        } catch (SocketException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates an UDPServer that uses the provided socket to listen for UDP packets
     * on.
     *
     * @param sock The soceket to use for the UDP server.
     */
    public UDPServer(DatagramSocket sock) {
        // The supplied socket is used as given, and the port reported is whatever it is already
        // bound to.
        socket = sock;
    }

    /**
     * Creates a new UDPServer using the specified UDP port.
     *
     * @param port The local port number to bind to.
     * @throws SocketException This is thrown if the invoker does not have sufficent rights
     *                         to bind to the requested port. To remove this problem either
     *                         change the port number to > 1024 or ajust the user/group rights
     *                         to allow binding to the requested port.
     */
    public UDPServer(int port) throws SocketException {
        socket = new DatagramSocket(port);
    }

    /**
     * This method is used to test whether or not the UDPServer thread is up and ready for
     * communication.
     *
     * @return <code>true</code> if the thread is still preparing to process packets.
     */
    public boolean preparing() {
        // Stays true until run() has recorded the port and is about to enter the receive loop.
        return isPreparing;
    }

    /**
     * <p>
     * This routine is the main thread of the UDPServer. It waits for UDP packets to come
     * in and processes them before putting them on all the DeviceFinderPacketQueues. It
     * dectects the following packets:
     * </p>
     * <ul><li>
     *     <blockquote>
     *         Function 01: Device Found:<br>
     *         <blockquote>
     *             <b>Byte Offset : Description</b><br>
     *     0: 'E'<br>
     *     1: 'O'<br>
     *     2: 'S' -- device packet header.<br>
     *     3-8: MAC address<br>
     *     9: 0x00 -- Front Nest Function Code.<br>
     *     10: 0x01 -- Device Found function code. <br>
     *     11-12: Device Family<br>
     *     13: Model number<br>
     *     14: Config ID<br>
     *     15-16: Build<br>
     *     17-20: IP Address<br>
     *     21-24: IP Mask<br>
     *     25-28: IP Gateway<br>
     *     29: device name length<br>
     *     30: device name<br>
     *         </blockquote>
     *         </blockquote>
     *</li><li>
     *     <blockquote>
     *         Function 03: Device Report:<br>
     *         <blockquote>
     *             <b>Byte Offset : Description</b><br>
     *     0: 'E'<br>
     *     1: 'O'<br>
     *     2: 'S' -- device packet header.<br>
     *     3-8: MAC address<br>
     *     9: 0x00 -- Front Nest Function Code.<br>
     *     10: 0x03 -- Device Report function code.<br>
     *     11: nest rack. 0x00 -- this is an IRD 0x01 or higher indicates a rack mount device<br>
     *         </blockquote>
     *         </blockquote>
     * </li><li>
     *     <blockquote>
     *         Function 05: Update Device List:<br>
     *         <blockquote>
     *             <b>Byte Offset : Description</b><br>
     *     0: 'E'<br>
     *     1: 'O'<br>
     *     2: 'S' -- device packet header.<br>
     *     3-8: MAC address<br>
     *     9: 0x00 -- Front Nest Function Code.<br>
     *     10: 0x05 -- Update Device List function code.<br>
     *     11-14: IP Address<br>
     *     15-18: IP Mask<br>
     *     19-22: IP Gateway<br>
     *     23-24: Port<br>
     *     25-34: Serial number<br>
     *     35-70: Device Info<br>
     *         </blockquote>
     *         </blockquote>
     * </li></ul>
     * <p>To stop this to the point where the thread dies, set the <code>stillRunning</code>
     * variable to <code>false</code>.</p>
     */
    public void run() {

        try {

            portNum = socket.getLocalPort();

            // One packet and its 256-byte buffer are reused for every receive. Longer datagrams
            // are cut to the buffer size, so no offset read below can exceed 255.
            packet = new DatagramPacket(buffer, buffer.length);

            // Scratch array shared by the IP, mask and gateway fields. Each address is built from
            // it before the next field overwrites it.
            byte[] addressBytes = new byte[4];

            if (writeDebugInfo) {
                DebugLog.addMessage("Listening for UDP packets on port " + portNum);
            }
            // Cleared only after the port is known and the packet exists, just before the first
            // blocking receive.
            isPreparing = false;

            while (stillRunning) {

                // Do a blocking call on socket .. this call will
                // only return once data has arrived.
                socket.receive(packet);
                int len = packet.getLength();

                if (len != 0) {
                    String str = new String(packet.getData(), 0, len);

                    if (writeDebugInfo) {
                        DebugLog.addMessage("UDP Packet received");
                    }

                    // pull the bytes from the buffer.
                    byte[] buf_ptr = packet.getData();

                    // Every device packet is preceded with the text "EOS".
                    if( (len >= 11) && (buf_ptr[0] == 'E') && (buf_ptr[1] == 'O') && (buf_ptr[2] =='S')){

                        // The length check of 11 above covers the header, the MAC at bytes 3-8 and
                        // the two function-code bytes 9-10, which are read big-endian. With byte 9
                        // at 0x00, the function value equals byte 10: 0x00,0x01 gives 1.
                        byte[] mac = new byte[6];
                        System.arraycopy(buf_ptr, 3, mac, 0, mac.length);
                        MacAddress macAddress = new MacAddress(mac);

                        if (writeDebugInfo) {
                            DebugLog.addMessage("mac address: "
                                    + macAddress.getMacAddressString());
                        }
                        // read the 2 byte function code that follows the MAC address.
                        int function = bytesToInt(buf_ptr, 9);

                        // parse the resulting packet as the function
                        // tells us to.
                        switch (function) {
                            // Nest Device Found packet
                            case DeviceFinder.ONLINE_RSP:
                            {
                                    // Device Found needs bytes up to the name length at 29.
                                    // Shorter packets leave the switch without queuing anything.
                                    if (len < 30) {
                                        break;
                                    }
                                    DeviceFinderInfo currDevice = new DeviceFinderInfo();
                                    currDevice.setUpdate(false);
                                    currDevice.setMacAddress(macAddress);

                                    // extract the info from the packet.
                                    int family = bytesToInt(buf_ptr, 11);
                                    // Masking gives 0-255 rather than a signed byte: 0xC8 becomes
                                    // 200, not -56.
                                    int model = buf_ptr[13] & 0x00FF;
                                    int configId = buf_ptr[14] & 0x00FF;
                                    // Build is split below into its high and low bytes: 0x0203
                                    // gives 2 and 3.
                                    int build = bytesToInt(buf_ptr, 15);

                                    // IP Address packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[17 + i];
                                    // A 4-byte array yields an IPv4 address without any name
                                    // lookup. Its toString is "/" followed by the dotted form
                                    // because it has no host name, which is why substring(1) is
                                    // taken below.
                                    InetAddress IPaddress = InetAddress.getByAddress(addressBytes);

                                    // Net mask packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[21 + i];
                                    InetAddress netmask = InetAddress.getByAddress(addressBytes);

                                    // gateway packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[25 + i];
                                    InetAddress gateway = InetAddress.getByAddress(addressBytes);

                                    // store the addresses on the device.
                                    currDevice.setIPAddress(IPaddress.toString().substring(1));
                                    currDevice.setNetmask(netmask.toString().substring(1));
                                    currDevice.setGateway(gateway.toString().substring(1));

                                    // the device information string is the final info in the packet.
                                    int len_devinfo = Math.min(buf_ptr[29] & 0x00FF, len - 30);
                                    // Decoded with the platform default charset.
                                    String devInfo = new String(buf_ptr, 30, len_devinfo);
                                    // store the family, model, build, config and name on the device.
                                    currDevice.setInfo(new GDPDeviceInfo("", family, model, "", "", devInfo, build >> 8, build & 0xFF,
                                            Integer.toString(configId), "", 0, 0, (byte) 0));
                                    // put the proper device on the queue.
                                    putOnQueue(new DeviceFinderPacket(currDevice, macAddress, function));

                                    break;
                            }

                            // The response to the Query IRD packet is this function.
                            case DeviceFinder.UPDATE_RSP:
                                    // Device Report needs byte 11, the nest rack field.
                                    if (len < 12) {
                                        break;
                                    }
                                    // A nonzero rack byte, meaning rack mount, queues false. Zero,
                                    // meaning IRD, queues true.
                                    if (buf_ptr[11] != 0) {
                                        putOnQueue(new DeviceFinderPacket(null, macAddress, function, false));
                                    }
                                    else {
                                        putOnQueue(new DeviceFinderPacket(null, macAddress, function, true));
                                    }
                                    break;

                            // The response to the update device list packet is this function.
                            case DeviceFinder.EXT_ONLINE_RSP:
                                    // The check covers the fixed fields up to the end of the
                                    // serial number at byte 34.
                                    if (len < 35) {
                                        break;
                                    }
                                    DeviceFinderInfo currDevice = new DeviceFinderInfo();
                                    currDevice.setUpdate(false);
                                    currDevice.setMacAddress(macAddress);

                                    // IP Address packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[11 + i];
                                    InetAddress IPaddress = InetAddress.getByAddress(addressBytes);

                                    // Net mask packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[15 + i];
                                    InetAddress netmask = InetAddress.getByAddress(addressBytes);

                                    // gateway packet: 4 bytes
                                    for(int i = 0; i < 4; i++)
                                        addressBytes[i] = buf_ptr[19 + i];
                                    InetAddress gateway = InetAddress.getByAddress(addressBytes);

                                    // store the addresses and port on the device.
                                    currDevice.setIPAddress(IPaddress.toString().substring(1));
                                    currDevice.setNetmask(netmask.toString().substring(1));
                                    currDevice.setGateway(gateway.toString().substring(1));
                                    // The port comes from bytes 23-24 of the Update Device List
                                    // layout.
                                    currDevice.setPort(GDPProtocol.getUnsigned16(buf_ptr, 23));

                                    // serial number
                                    String serialNum = new String(buf_ptr, 25, 10);

                                    // The serial number is the 10 raw bytes 25-34 in the default
                                    // charset, with nothing trimmed. The offsets 35 and 71 bracket
                                    // the Device Info field, bytes 35-70.
                                    currDevice.setInfo(GDPProtocol.decodeDeviceInfo(buf_ptr, 35, 71, serialNum));

                                    // put the proper device on the queue.
                                    putOnQueue(new DeviceFinderPacket(currDevice, macAddress, function));

                                    break;

                        }
                    }
                }
                // An interrupt of this thread surfaces here as InterruptedException and ends the
                // loop.
                Thread.sleep(1);
            }

        } catch (SocketException e) {
            // this is ok .. we only want to hide the exception if we're no
            // longer running.
            if (stillRunning) {
                // setStillRunning(false) closes the socket to break out of receive(), so a
                // SocketException after that is the normal way to stop and is not printed.
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            // Every other exception also ends the loop. Receiving does not resume after any of
            // them.
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (MacAddressFormatException e) {
            e.printStackTrace();
        }
        // Logged whenever run() returns, regardless of writeDebugInfo.
        DebugLog.addMessage("UDP Server stoppped");
    }

    
    /**
     * This method returns a new DeviceFinderPacketQueue which is added to the
     * queue that all the responses are put on.
     *
     * @return A new DeviceFinderPacketQueue for responses from the UDPServer.
     */
    public DeviceFinderPacketQueue getQueue() {
        // The queue is built outside the lock. Only the set update shares the monitor with
        // putOnQueue and removeQueue.
        DeviceFinderPacketQueue q = new DeviceFinderPacketQueue();
        synchronized (this) {
            queueSet.add(q);
        }
        return q;
    }

    /**
     * This method removes the specified DeviceFinderPacketQueue from all the queues that
     * are being written to.
     *
     * @param q The DeviceFinderPacketQueue to remove from all the internal
     *          queues.
     */
    public synchronized void removeQueue(DeviceFinderPacketQueue q) {
        // Holding the same lock as putOnQueue means no packet is added to q after this returns.
        queueSet.remove(q);
    }

    /**
     * This method puts a DeviceFinderPacket on every DeviceFinderPacketQueue that
     * is in queueSet.
     *
     * @param packet The packet to add to all the internal queues.
     */
    protected synchronized void putOnQueue(DeviceFinderPacket packet) {

            // Copying the set under the lock delivers each packet to exactly the queues registered
            // at that moment. Packets received before getQueue() are never seen by that queue. All
            // queues receive the same packet object.
            Object[] qs = queueSet.toArray(new DeviceFinderPacketQueue[0]);
            for (int i = 0; i < qs.length; i++) {
                DeviceFinderPacketQueue q = (DeviceFinderPacketQueue)qs[i];
                q.add(packet);
            }
    }

    /**
     * Convert from 2 big-endian bytes to an unsigned int.
     * @param input the source array of bytes.
     * @param offset the offset into the byte array at which to start
     * @return the integer resulting from the 2 bytes.
     */
    int bytesToInt(byte[] input, int offset) {
            // Reads input[offset] and input[offset + 1], giving 0-65535. For example, 0x12,0x34
            // gives 0x1234 = 4660.
            int data = input[offset] & 0xFF;
            data <<= 8;
            data += (input[offset + 1] & 0xFF);
            return data;
    }

    /**
     * Indicates whether or not this class is still running, i.e this class
     * indicates a running state until the main loop dies.
     *
     * @return true when the class is in a state to receive and process UDP
     *         packets.
     */
    public boolean isStillRunning() {
        return stillRunning;
    }

    /**
     * This method will stop the class from processing after the current packet it is processing.
     * If set to false, this routine will try to force a SocketException to be thrown which if
     * caught will cause the class to terminate execution.
     *
     * @param stillRunning The state that this class should transition this is in to.
     */
    public void setStillRunning(boolean stillRunning) {
        // The flag is set before the close, so the SocketException raised in receive() is treated
        // as a shutdown. Passing true does not reopen a socket that has already been closed.
        this.stillRunning = stillRunning;
        if (!stillRunning) {
            socket.close();
        }
    }
}
