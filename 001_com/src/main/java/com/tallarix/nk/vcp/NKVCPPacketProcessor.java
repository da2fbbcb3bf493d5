package com.tallarix.nk.vcp;

import com.melnenix.ipscomms.api.IPSComms;
import com.melnenix.ipscomms.api.TBusPacketListener;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.TBus2Packet;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;

/**
 * 
 * Handles NK packets received for an NKSystem and updates
 * the status cache of that system.
 *
 */
public class NKVCPPacketProcessor implements TBusPacketListener{

	private NKSystem system;
	
	public NKVCPPacketProcessor(NKSystem system){
		this.system = system;
	}
	
	/**
	 * Reads a 32 bit big-endian level mask.
	 * @param data - the byte[] containing the 4 bytes
	 * @param pos - the byte[] position where the level mask is stored.
	 * @return the level mask
	 */
	private long getLevel(byte[] data, int pos) {
		long level;
		// Unsigned big-endian, one bit per level: bytes 00 00 01 05 give 0x105, which is levels 0,
		// 2 and 8.
		level = ((long)data[pos+3] & 0xffL);
		level += ((long)data[pos+2] & 0xffL)*256;
		level += ((long)data[pos+1] & 0xffL)*256*256;
		level += ((long)data[pos] & 0xffL)*256*256*256;
        return level;
	}

	/**
	 * getIntFromBytes - converts two bytes to an int big-endian.
	 * @param data - the byte[] containing the 2 bytes
	 * @param pos - the byte[] position where the 16 bit integer is stored.
	 * @return an unsigned value right justified within the int.
	 */
	private int getIntFromBytes(byte[] data, int pos){
		int retVal=0;
		// Unsigned big-endian: bytes 0x01 0x2C give 300.
		retVal = (int)data[pos+1] & 0xff;
		retVal += ((int)data[pos] & 0xff) * 256;
		return retVal;
	}
	
	/*
	 * 
	 * @param comms - the IPSport that received the packet.
	 * @param packet - the packet itself.
	 * 
	 */
	public void packetReceived(IPSComms comms, TBus2Packet rawPacket) {
		if (!(rawPacket instanceof NKPacket)){
			return;
		}
		NKPacket packet = (NKPacket)rawPacket;
		DebugLog.addMessage("NKPacket received, function: "+packet.getFunction());
		int dest, source, numLevels, contrAddr, out, in, protect, pos, lev;
		long level; 
		byte errorFlags;
		byte[] data = packet.getData();
	    switch (packet.getFunction()) {
	        case NKProtocol.STATUS_RSP:
	        case NKProtocol.VIRTUAL_STATUS_RSP:{
	            // Only the response type that matches the virtual setting is accepted; the other
	            // variant is dropped.
	            if (system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.STATUS_RSP){
	            	break;
	            }
	            if (!system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.VIRTUAL_STATUS_RSP){
	            	break;
	            }
	            // Layout: output 0-1, input 2-3, level mask 4-7, protect 8; a zero mask updates
	            // nothing.
	            if (data.length < 9){
	            	break;
	            }
	            level = getLevel(packet.getData(), 4);
	            if (level!=0){
	            	dest = getIntFromBytes(data, 0);
	            	source = getIntFromBytes(data, 2);
	            	protect = (int)data[8] & 0xff;
	            	system.setStatus(dest, source, level, protect);
	            }
	            break;
	        }
	        case NKProtocol.MULTI_STATUS_RSP:
	        case NKProtocol.VIRTUAL_MULTI_STATUS_RSP:{
	            if (system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.MULTI_STATUS_RSP){
	            	break;
	            }
	            if (!system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.VIRTUAL_MULTI_STATUS_RSP){
	            	break;
	            }
	            if (data.length < 5){
	            	break;
	            }
	            // Layout: first and last output, level count, then per level a 4-byte mask and 3
	            // bytes (input, protect) for each output from first to last inclusive; one level
	            // over outputs 0-1 needs 5+4+2*3 = 15 bytes.
	            int firstOut  = getIntFromBytes(data, 0);
	            int lastOut  = getIntFromBytes(data, 2);
	            numLevels = (int)data[4] & 0xff;
	            pos = 5;
	            for (lev=0; lev<numLevels; lev++){
		            // A truncated packet stops parsing; entries read before the cut are already
		            // applied.
		            if (pos + 4 > data.length){
		            	break;
		            }
		            level = getLevel(data, pos);
		            pos+=4;
		            for (out=firstOut; out<=lastOut; out++){
			            if (pos + 3 > data.length){
			            	break;
			            }
			            in = getIntFromBytes(data, pos);
			            pos+=2;
			            protect = (int)packet.getData()[pos++] & 0xff;
			            // Bytes are consumed even for a zero mask, which keeps pos aligned for the
			            // next entry.
			            if (level!=0){
			            	system.setStatus(out, in, level, protect);
			            }
		            }
	            }
	            break;
	        }
	        case NKProtocol.VIRTUAL_SWITCH_RSP:
	        case NKProtocol.SWITCH_RSP:{
	            if (system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.SWITCH_RSP){
	            	break;
	            }
	            if (!system.getSettings().getVirtualEnabled() && packet.getFunction()==NKProtocol.VIRTUAL_SWITCH_RSP){
	            	break;
	            }

	            // Layout: controller 0, output 1-2, input 3-4, level mask 5-8, error flags 9,
	            // optional protect holder 10.
	            if (data.length < 10){
	            	break;
	            }
	        	contrAddr = (int)data[0] & 0xff;
	            dest = getIntFromBytes(data, 1);
	            source = getIntFromBytes(data, 3);
	            level = getLevel(data, 5);
	            errorFlags = data[9];
	            //
	            // The protect holder is only read if the packet is long enough
	            // to contain it.
	            //
	            protect =  255;        
	            if (packet.getLength()>9 && data.length>10){
	            	protect = (int)data[10]&0xff;
	            }
            	// Responses with any error flag set leave the cache unchanged.
            	if (errorFlags==0){
		            system.switchResponse(dest, source, level, 
		            					  protect, 
		            					  errorFlags, 
		            					  contrAddr);
            	}

	            break;
	        }
	        case NKProtocol.PROTECT_RSP:
	        case NKProtocol.PROTECT_STATUS_RSP:{
	            // Layout: controller 0, output 1-2, level mask 3-6; the sending controller is
	            // recorded as the protect holder. Unlike the other responses, this one is accepted
	            // in either mode.
	            if (data.length < 7){
	            	break;
	            }
	            contrAddr = (int)data[0] & 0xff;
	            dest = getIntFromBytes(data, 1);
	            level = getLevel(data, 3);
	            system.protectResponse(dest, level, contrAddr);
	            break;
	        }
	        default:{
	            break;
	        }

	    }
	}

}
