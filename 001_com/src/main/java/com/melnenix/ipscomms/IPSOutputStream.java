/*
 * Sends a byte array to one device as a paced packet transfer over an IPS connection instead of
 * buffering it. write(byte[]) holds the connection's socket lock, builds a Setter chosen by
 * setDataType, and runs it on the calling thread. On success it notifies listeners; otherwise it
 * throws IOException. The Setter splits the data into numbered packets, sends the first, then
 * sends whichever packet each matching device response names, resending on timeouts until a
 * response with sequence 0 ends the transfer. The firmware variant first asks the device to enter
 * boot mode, and progress reaches listeners as percent events.
 */
package com.melnenix.ipscomms;

import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.TBusPacketQueue;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class IPSOutputStream extends ByteArrayOutputStream {

    protected IPSConnection ips;
    /**
     * Put in every request, and must equal the source of every accepted response.
     */
    protected String serialNum;
    private Setter setter = null;
    private boolean firmwareOutputStream = false;
    /**
     * Selects the Setter kind (SET_DATA, WRITE_FLASH_PAGE or SET_DATA_PAGE); for WRITE_FLASH_PAGE,
     * extraData holds the flash page size.
     */
    private int dataType = 0;
    private Object extraData = null;
    private GDPProtocol gdp;
    private boolean isIPS;
    private ArrayList<ActionListener> actionListeners = new ArrayList<ActionListener>();
    private int sentPacketCount = 0;
    private float percentMultiplier = 1.0f;
    /**
     * Last percent reported; an event fires only when a newly computed value differs from it.
     */
    private int percentDone = 0;
    private boolean calcPercentActive = true;
    /**
     * Zero sends payloads unchanged; any other value is prefixed as one byte to every payload and
     * makes ConfigSetter use the page commands.
     */
    private int page = 0;
    /**
     * Last response sequence seen, used only for the repeat and out-of-order log lines; it lives
     * on the stream, so it carries over between transfers.
     */
    private int lastSeq = -1;

    public IPSOutputStream(String serialNum, IPSConnection ips, int page, boolean isIPS) {
        this.ips = ips;
        this.serialNum = serialNum;
        gdp = ips.getGDPHandler();
        this.isIPS = isIPS;
        this.page = page;

    }

    /**
     * Builds the Setter once; later calls return the cached one and ignore their data, so
     * setDataType must come before the first write. Unknown types fall back to ConfigSetter, and
     * WRITE_FLASH_PAGE needs extraData to be an Integer, since FirmwareSetter unboxes it.
     */
    private Setter getSetter(byte[] data) {
        if (setter != null) {
            return setter;
        } else {
            switch (dataType) {
                case SET_DATA:
                    setter = new ConfigSetter(data);
                    break;
                case SET_DATA_PAGE:
                    setter = new ConfigSetter(data);
                    break;
                case WRITE_FLASH_PAGE:
                    setter = new FirmwareSetter(data, (Integer) extraData);
                    break;
                default:
                    setter = new ConfigSetter(data);
                    break;
            }
            return setter;
        }

    }

    private class TimeoutException extends Exception {
    }

    private void sendPacket(GDPPacket packet) {
        ips.sendPacket(packet);
    }

    private void clearPercent() {
        percentDone = 0;
        percentMultiplier = 1f;
        sentPacketCount = 0;
        calcPercentActive = true;
    }

    private void calcPercent() {
        if (calcPercentActive) {
            sentPacketCount++;
            if ((int) (sentPacketCount * percentMultiplier) != percentDone) {
                percentDone = (int) (sentPacketCount * percentMultiplier);
                firePercentAction(percentDone);
            }
        }
    }

    /**
     * Percent from the sequence of the packet just sent, where 0 marks the last packet: with 3
     * packets, seq 1 gives 33, seq 2 gives 66 and seq 0 gives 100. Resending the same packet
     * yields the same value, so no repeat event fires.
     */
    private void calcPercent(int totalPackets, int seqNum) {
        if (calcPercentActive) {
            int newPercent;
            if (seqNum == 0) {
                newPercent = 100;
            } else {
                newPercent = (int) ((float) seqNum / (float) totalPackets * 100);
            }
            DebugLog.addMessage("IPSOutputStream seqNum=" + seqNum + ", totalPackets=" + totalPackets + ", calcPercent:" + newPercent + "%");
            if (newPercent != percentDone) {
                percentDone = newPercent;
                firePercentAction(percentDone);
            }
        }
    }

    @Override
    public void write(byte[] data) throws IOException {
        // Marks the socket busy for the whole transfer; the finally block clears it even when the
        // transfer fails or throws.
        ips.getSocketLock().setValue(1);

        try {
            getSetter(data);
            DebugLog.addMessage("########### Setter started. ##############");

            // Runs synchronously, so the caller blocks until the device finishes or the retries
            // run out.
            this.setter.run();

            if (this.setter.isSuccess()) {
                fireCompleteAction();
            } else {
                throw new IOException("Timeout sending command [" + this.setter.getRequestCommand() + "] to " + serialNum);
            }
            DebugLog.addMessage("#############  Setter Finished ################");
        } finally {
            ips.getSocketLock().setValue(0);
        }

    }

    @Override
    public void write(byte[] b, int off, int len) {
        DebugLog.addMessage("write(byte[], int, int) called");
        try {
            write(Arrays.copyOfRange(b, off, off + len));
        } catch (IOException e) {
            DebugLog.addMessage("IOException");
        }
    }

    @Override
    public void write(int b) {
        super.write(b);
        DebugLog.addMessage("write(int) called");
    }


    public void setDataType(int dataTypeEnum, Object extraData) {
        this.dataType = dataTypeEnum;
        this.extraData = extraData;
    }

    /**
     * One transfer: the packet array, the request and response function codes, and the finished
     * and success flags that write reads after run returns.
     */
    private abstract class Setter implements Runnable {

        GDPPacket[] packets;
        boolean finished = false;
        boolean success = false;

        private byte[] data;
        private int requestCommand = GDPProtocol.SET_DATA_REQ;
        private int responseCommand = GDPProtocol.SET_DATA_RSP;
        protected TBusPacketQueue gdpQ;
        /**
         * Payload bytes per packet before any page prefix; 256 unless a subclass passes another
         * size.
         */
        private int pageSize;

        public Setter(byte[] data) {
            this(data, 256);
        }

        public Setter(byte[] data, int pageSize) {
            this.data = data;
            this.pageSize = pageSize;
        }

        public boolean isSuccess() {
            return success;
        }

        @Override
        public void run() {

            int timeoutCount = 0;
            int timeoutErrorCount = 0;
            clearPercent();
            GDPPacket packet = new GDPPacket(serialNum.getBytes(), IPSConnection.javaAppSerialString().getBytes(), requestCommand, data.length, 0, 0, new byte[0]);

            // FirmwareSetter opens the queue before calling this run, so a queue is fetched here
            // only when none is set; it is removed at the end of run.
            if (gdpQ == null) {
                gdpQ = gdp.getQueue();

            }
            // Worked example: 600 bytes with pageSize 256 gives 3 packets, seq 1 holding bytes
            // 0-255, seq 2 bytes 256-511 and the last, seq 0, the remaining 88. Data shorter than
            // 268 bytes, including 256 to 267, goes in one packet.
            if (data.length >= 268) { // large data is split into pageSize chunks

                DebugLog.addMessage("IPSOUTPUTSTREAM: data.length=" + data.length);

                if (data.length % pageSize == 0)
                    packets = new GDPPacket[data.length / pageSize];
                else
                    packets = new GDPPacket[(data.length / pageSize) + 1];

                DebugLog.addMessage("IPSOUTPUTSTREAM: num Packets=" + packets.length);

                percentMultiplier = 100.0f / packets.length;
                DebugLog.addMessage("Num Packets = " + packets.length + ", multiplier: " + percentMultiplier);

                byte[] packetData;
                // With a page set, each payload is one byte longer: the page number, then the
                // chunk.
                if (page != 0)
                    packetData = new byte[pageSize + 1];
                else
                    packetData = new byte[pageSize];

                // i survives the loop so the tail chunk starts at (i - 1) * pageSize; the loop
                // fills every packet except the last with a full chunk, numbering them from 1.
                int i = 1;
                for (; i < packets.length; i++) {
                    if (page != 0) {
                        packetData[0] = (byte) page;
                        System.arraycopy(data, (i - 1) * pageSize, packetData, 1, pageSize);
                    } else
                        System.arraycopy(data, (i - 1) * pageSize, packetData, 0, pageSize);

                    // packet and packetData are reused on every pass, so the array stores what
                    // copy() returns rather than packet itself.
                    packet.setData(packetData);
                    packet.setSeq(i);
                    packets[i - 1] = (GDPPacket) packet.copy();

                }
                // the last packet carries sequence number 0
                int lastLength = data.length - ((i - 1) * pageSize);
                // The tail holds from 1 to pageSize bytes, so its buffer is sized freshly from
                // lastLength.
                if (page != 0)
                    packetData = new byte[lastLength + 1];
                else
                    packetData = new byte[lastLength];
                if (page != 0) {
                    packetData[0] = (byte) page;
                    System.arraycopy(data, (i - 1) * pageSize, packetData, 1, lastLength);
                } else
                    System.arraycopy(data, (i - 1) * pageSize, packetData, 0, lastLength);

                packet.setData(packetData);
                packet.setSeq(0);
                packets[i - 1] = (GDPPacket) packet.copy();

            } else {
                // Small data becomes one packet with the page byte prepended when a page is set;
                // only a response with sequence 0 can finish it, as any other sequence is out of
                // range for a one-element array.
                if (page != 0) {
                    byte[] pageData = new byte[data.length + 1];
                    pageData[0] = (byte) page;
                    System.arraycopy(data, 0, pageData, 1, data.length);
                    packet.setData(pageData);
                } else
                    packet.setData(data);
                packets = new GDPPacket[1];
                packets[0] = packet;
                percentMultiplier = 100;
            }


            // Always holds the most recently sent packet, so a timeout can resend it.
            GDPPacket sendPacket = packets[0];

            sendPacket(sendPacket);
            calcPercent(packets.length, sendPacket.getSeq());
            try {
                while (!finished) {

                    // Drains the whole queue; entries that are not matching responses are dropped.
                    while (gdpQ.available() > 0) {

                        TBus2Packet recvdPacket = gdpQ.get();

                        if (recvdPacket instanceof GDPPacket) {
                            GDPPacket recvdGDPpacket = (GDPPacket) recvdPacket;
                            // A response counts only if its function is the expected response
                            // code, it is addressed to this application and it comes from this
                            // device.
                            if ((recvdGDPpacket.getFunct() == responseCommand) && Arrays.equals(recvdGDPpacket.getDest(), IPSConnection.javaAppSerialString().getBytes()) && Arrays.equals(recvdGDPpacket.getSource(), serialNum.getBytes())) {
                                DebugLog.addMessage("Write Page Response received, RespSeq:" + recvdGDPpacket.getRespSeq());

                                if (lastSeq == recvdGDPpacket.getRespSeq())
                                    DebugLog.addMessage("IPSOUTPUTSTREAM: Repeat Packet:" + lastSeq);
                                if (lastSeq != recvdGDPpacket.getRespSeq() - 1)
                                    DebugLog.addMessage("IPSOUTPUTSTREAM: Out Of Order Packet:" + recvdGDPpacket.getRespSeq());

                                lastSeq = recvdGDPpacket.getRespSeq();

                                // The response sequence is the index of the next packet to send:
                                // after seq 1 the device answers 1 and packets[1], with seq 2,
                                // goes next. An answer of 0 ends the transfer as a success;
                                // out-of-range values are logged and ignored.
                                if (recvdGDPpacket.getRespSeq() == 0) {
                                    finished = true;
                                    success = true;
                                } else if (recvdGDPpacket.getRespSeq() < 0 || recvdGDPpacket.getRespSeq() >= packets.length) {
                                    DebugLog.addMessage("IPSOUTPUTSTREAM: Response sequence out of range:" + recvdGDPpacket.getRespSeq());
                                } else {
                                    sendPacket = packets[recvdGDPpacket.getRespSeq()];
                                    sendPacket(sendPacket);
                                    calcPercent(packets.length, sendPacket.getSeq());
                                    timeoutCount = 0; // Reset timeout counter
                                }
                            }
                        }
                    }
                    // Each pass sleeps 1 ms, so about 1000 passes without an accepted response
                    // count as one timeout. The last packet is resent up to five times, and the
                    // sixth timeout ends the transfer with success still false, which write turns
                    // into an IOException.
                    Thread.sleep(1);

                    timeoutCount++;
                    if (timeoutCount > 1000) {
                        DebugLog.addMessage("Timeout Error in IPSOutputStream thread");
                        timeoutCount = 0;
                        timeoutErrorCount++;
                        if (timeoutErrorCount > 5) {
                            DebugLog.addMessage("5 TIMEOUTS -- GETTER IS GIVING UP.");
                            finished = true;
                        } else {
                            sendPacket(sendPacket);
                            calcPercent(packets.length, sendPacket.getSeq());
                        }
                    }
                }
            } catch (InterruptedException e) {
                DebugLog.addMessage("Setter Interrupted");
                finished = true;
            }

            gdp.removeQueue(gdpQ);
        }

        public int getRequestCommand() {
            return requestCommand;
        }

        public void setRequestCommand(int requestCommand) {
            this.requestCommand = requestCommand;
        }

        public int getResponseCommand() {
            return responseCommand;
        }

        public void setResponseCommand(int responseCommand) {
            this.responseCommand = responseCommand;
        }

    }

    /**
     * Flash writes: puts the device into boot mode, then runs the common paced transfer with the
     * flash page commands.
     */
    private class FirmwareSetter extends Setter {

        private boolean bootMode = false;

        /**
         * Sets bootMode only for a boot response addressed to this application from this device;
         * other packets are discarded.
         */
        private void processBootPacket(TBus2Packet recvdPacket) {

            if (recvdPacket instanceof GDPPacket) {
                GDPPacket packet = (GDPPacket) recvdPacket;
                // function 3: goto boot response
                if ((packet.getFunct() == GDPProtocol.GOTO_BOOT_RSP) && Arrays.equals(packet.getDest(), IPSConnection.javaAppSerialString().getBytes()) && Arrays.equals(packet.getSource(), serialNum.getBytes())) {
                    DebugLog.addMessage("Goto Boot Response received.");
                    bootMode = true;
                }
            }

        }

        /**
         * Forces the outer page to 0, so flash payloads carry no page byte; page stays 0 on the
         * stream afterwards.
         */
        FirmwareSetter(byte[] data, Integer pageSize) {
            super(data, pageSize.intValue());
            setRequestCommand(GDPProtocol.WRITE_FLASH_PAGE_REQ);
            setResponseCommand(GDPProtocol.WRITE_FLASH_PAGE_RSP);
            page = 0;

        }

        @Override
        public void run() {

            calcPercentActive = false;

            // function 2: goto boot request
            GDPPacket packet = new GDPPacket(serialNum.getBytes(), IPSConnection.javaAppSerialString().getBytes(), GDPProtocol.GOTO_BOOT_REQ, 0, 0, 0, new byte[0]);

            gdpQ = gdp.getQueue();
            try {

                int timeOutCount = 0;


                // Each round sends a boot request and polls for 500 sleeps of 1 ms; the break only
                // leaves the drain loop, so every round runs its full count. The round counter is
                // checked after each round, and once it has passed 5 the method removes the queue
                // and returns with success false.
                while (bootMode == false) {


                    DebugLog.addMessage("sending GOTO_BOOT_REQ");
                    sendPacket(packet);

                    int count = 0;
                    while (count++ < 500) {

                        while (gdpQ.available() > 0) {
                            processBootPacket(gdpQ.get());
                            if (bootMode)
                                break;
                        }
                        Thread.sleep(1);
                    }
                    DebugLog.addMessage("Timeout waiting for GOTO_BOOT_RSP");
                    if (timeOutCount++ > 5) {
                        DebugLog.addMessage("GOTO BOOT response not received. exiting.");
                        gdp.removeQueue(gdpQ);
                        return;
                    }

                }//end while
            } catch (InterruptedException e) {
                DebugLog.addMessage("Waiting for Boot Mode Interrupted");
                Thread.currentThread().interrupt();
                gdp.removeQueue(gdpQ);
                return;
            }
            // An interrupted pause is only logged, and the transfer still goes ahead.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                DebugLog.addMessage("interrupted while waiting 100ms");
            }
            DebugLog.addMessage("Waited for 100ms. Assuming that the device is safely in boot mode.");
            // gdpQ is already set, so the inherited run reuses this queue instead of fetching
            // another.
            super.run();
        }

    }

    /**
     * Chooses the plain or page data commands from the outer page value at construction time.
     */
    private class ConfigSetter extends Setter {
        ConfigSetter(byte[] data) {
            super(data);
            if (page == 0) {
                setRequestCommand(GDPProtocol.SET_DATA_REQ);
                setResponseCommand(GDPProtocol.SET_DATA_RSP);
            } else {
                setRequestCommand(GDPProtocol.SET_DATA_PAGE_REQ);
                setResponseCommand(GDPProtocol.SET_DATA_PAGE_RSP);
            }
        }
    }

    /**
     * Listeners run on the writing thread, in the order they were added.
     */
    private void fireCompleteAction() {
        ActionEvent evt = new ActionEvent(this, ACTION_COMPLETE, "complete");
        DebugLog.addMessage("Send Complete");
        for (ActionListener element : actionListeners) {
            element.actionPerformed(evt);
        }
    }

    /**
     * The percent travels in the event's modifiers field, so listeners read it with
     * getModifiers().
     */
    private void firePercentAction(int percent) {
        ActionEvent evt = new ActionEvent(this, ACTION_PERCENT, "percent", percent);
        DebugLog.addMessage("Sent: " + percent + "%");
        for (ActionListener element : actionListeners) {
            element.actionPerformed(evt);
        }
    }

    /**
     * A listener already present, by equals, is not added again.
     */
    public void addActionListener(ActionListener l) {
        if (!actionListeners.contains(l)) {
            actionListeners.add(l);
        }
    }

    public void removeActionListener(ActionListener l) {
        actionListeners.remove(l);
    }

    /**
     * Values accepted by setDataType.
     */
    public static final int SET_DATA = 0;
    public static final int WRITE_FLASH_PAGE = 1;
    public static final int SET_DATA_PAGE = 2;

    /**
     * ACTION_PERCENT and ACTION_COMPLETE are the ids of the events this stream fires.
     */
    public static final int ACTION_PERCENT = 0;
    public static final int ACTION_COMPLETE = 1;
    public static final int ACTION_DELAY = 2;
    public static final int ACTION_CANCEL = 3;
    public static final int WAIT_FOR_BOOT = 4;


}
