/*
 * Keeps a cached picture of one matrix system: for each output and level, the input routed there
 * (matrixStatus) and the address of the controller holding protection (protectStatus). The packet
 * processor fills the cache through setStatus, setProtectStatus, switchResponse and
 * protectResponse, and changes reach NKStatusChangeListeners as events. activate must run before
 * any status method, because createCache allocates the arrays; it also looks up the comms link by
 * serial number, registers the processor and schedules a periodic protect refresh on a timer that
 * all instances share. Switch, protect and multi-status requests are sent only while a comms link
 * exists, and multiStatusRequest also starts a retry task that re-requests outputs whose status is
 * still unreported. The remaining methods map button rows and columns to the values and labels
 * held in settings and commit edits back.
 */
package com.tallarix.nk.vcp;

import com.melnenix.ipscomms.IPSCommsRegistry;
import com.melnenix.ipscomms.api.IPSComms;
import com.tallarix.nk.vcp.options.NKVCPLabelSettings;
import com.tallarix.nk.vcp.options.NKVCPModel;
import com.tallarix.nk.vcp.options.NKVCPSettingsForConfig;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.nk2.NK2PacketFactory;
import com.tallarix.tbusprotocols.nk2.NKPacket;
import com.tallarix.tbusprotocols.nk2.NKProtocol;
import com.talia.modules.nkseries.vcp.NKVCPSettingsSingle;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 
 * Objects of this class represent one NK system.
 * Each object contains a NKVCPSettingsSingle object that
 * contains settings for that system.
 *
 */
public class NKSystem {

	/**
	 * Found in activate by serial number and set to null by deactivate; while it is null every
	 * request method returns without sending anything.
	 */
	private IPSComms ipsComms;
	/**
	 * 
	 * Receives the packets of this system, e.g. update notifications of port status.
	 *
	 */
	private NKVCPPacketProcessor processor = new NKVCPPacketProcessor(this);

	/**
	 * activate may swap this for the config's source object, and later getters such as
	 * getNkAddress then read the new object; addPropertyChangeListener delegates to whichever
	 * object is held at call time.
	 */
	private NKVCPSettingsSingle settings;

	/**
	 * Indexed [output][level] and holding an input number; -1 marks a status not yet reported,
	 * which the retry task searches for and getInputString shows as an empty string.
	 */
	private int[][] matrixStatus;
	/**
	 * Compared with this panel's NK address to decide whether this panel holds protection on an
	 * output and level.
	 */
	private int[][] protectStatus;
	
	public static final String INVALID_INPUT_STR = "Invalid";
	public static final String INVALID_OUTPUT_STR = "Invalid";
	
	/**
	 * Listeners are called in registration order, and addStatusChangeListener rejects duplicates.
	 */
	private ArrayList<NKStatusChangeListener> statusChangeListeners = new ArrayList<NKStatusChangeListener>();
	/**
	 * Outputs with at least one level protected by this panel's address; setProtectStatus keeps
	 * the list and the refresh task reads it.
	 */
	private ArrayList<Integer> protectedOutputs = new ArrayList<Integer>();

	/**
	 * Static, so one timer thread serves every NKSystem; each activation schedules its own task on
	 * it.
	 */
	private static Timer protectRefreshTimer = new Timer();
	/**
	 * Also the lock for allStatusTask; multiStatusRequest replaces it with a new Timer if
	 * scheduling throws IllegalStateException.
	 */
	private static Timer multiStatusRetryTimer = new Timer();

	/**
	 * The cache arrays are sized from these, so each one holds 2000 × 32 = 64,000 ints.
	 */
	public static final int MAX_NUM_OUTS   = 2000;
	public static final int MAX_NUM_INS    = 2000;
	public static final int MAX_NUM_LEVELS = 32;
	
	public static final int PROTECT_REFRESH_DELAY = 60000; // 60 seconds.
	
	private static final int MULTI_STATUS_RETRY_DELAY = 1000;	// how frequently to retry multistatus.

	public NKSystem(NKVCPSettingsSingle settings){
		this.settings = settings;
	}
	
	public synchronized void activate(){
		// A second activate while already active does nothing, so tasks and listeners are not
		// registered twice.
		if (!active){
			active = true;
			createCache();
			clearStatusCache();
			// If no link is found, the system still becomes active with an empty cache, and the
			// refresh task is scheduled even though every request it makes will be dropped.
			ipsComms = IPSCommsRegistry.getInstance().findIPS(settings.getSerialNum());
			// Only take the settings for this system.
			if (ipsComms!=null){
				NKVCPSettingsForConfig configSettings = NKVCPModel.getDefault().getSettings(settings.getSerialNum());
				if (configSettings!=null){
					settings = configSettings.getSource();
				}
				ipsComms.addTBusPacketListener(processor, 1);
			}
			// For each protected output this builds a mask of the levels whose holder is our
			// address; for example, if levels 0 and 2 are ours, the mask is 0b101 = 5 and
			// protect-on is re-sent for those levels. Outputs whose mask is 0 are skipped.
			protectRefreshTask = new TimerTask(){
				public void run() {
					DebugLog.addMessage("protectRefreshTask triggered. ips:"+settings.getSerialNum());
					Iterator<Integer> it = protectedOutputs.iterator();
					int levelMask;
					Integer output;
					while (it.hasNext()){
						output = it.next();
						levelMask = 0;
						for (int i=0; i<MAX_NUM_LEVELS; i++){
							if (protectStatus[output.intValue()][i]==settings.getNkAddress().intValue()){
								levelMask |= (1<<i);
							}
						}
						if (levelMask!=0){
							protectRequest(output.intValue(), levelMask, true);
						}
					}
				}
			};			
			// The first run comes 60 seconds after activation, then every 60 seconds.
			protectRefreshTimer.schedule(protectRefreshTask, PROTECT_REFRESH_DELAY, PROTECT_REFRESH_DELAY);
		}
	}
	
	public synchronized void deactivate(){
		if (active){
			active = false;
			// This lock is shared with MultiStatusRetryTask.run and multiStatusRequest, so the
			// retry task cannot be created or running while it is cancelled here.
			synchronized (multiStatusRetryTimer){
				if (allStatusTask!=null){
					allStatusTask.cancel();
					multiStatusRetryTimer.purge();
					allStatusTask = null;
				}
			}
			if (ipsComms!=null){
				ipsComms.removeTBusPacketListener(processor);
			}
			ipsComms = null;
			// Never null at this point, since active was true and activate assigned it.
			protectRefreshTask.cancel();
			protectRefreshTimer.purge();
			clearStatusCache();
		}
	}
	
	/**
	 * ProtectRefreshTask checks all outputs that are protected by my panel, and does not allow them to timeout.
	 */
	private TimerTask protectRefreshTask = null;
	/**
	 * Reset to 0 by multiStatusRequest and compared with numLevels in the retry task to decide
	 * when to stop.
	 */
	private AtomicInteger getAllStatusLevel = new AtomicInteger();
	private AtomicInteger getAllStatusRetryCount = new AtomicInteger();
	private boolean active = false;
	private TimerTask allStatusTask = null;
	
	/**
	 * Runs every second after a multi-status request. Each run finds the levels that still have
	 * unreported outputs and re-requests the output range covering them; it cancels itself when
	 * nothing is missing, when virtual mode is off, or on its fifth run.
	 */
	protected class MultiStatusRetryTask extends TimerTask{
		/**
		 * Incremented at the start of run, so the fifth run still sends its request and then
		 * cancels (levelRetries > 4).
		 */
		private int levelRetries = 0;
		
		/**
		 * Test whether outputs of the given level have not had their status
		 * reported yet (status still -1), i.e. multi status responses were missed.
		 * @param endPoints An array that contains (1) starting point of level update:  The lowest output at
		 * 				which we did not see a valid result for that level.
		 *             (2) The last point in the level update. The highest output for which
		 *                 no result was seen. 
		 * @param level the level we are going to check
		 * @return true if there were missed multistatus results.
		 */
		protected boolean isLevelUpdateRequired(int[] endPoints, int level){
			int startOut = -1;
			int endOut = -1;
			boolean returnValue = false;
			// Has a status been reported yet?
			for (int out=0; out<getMaxOut(); out++){
				if (getStatus(out, level)==-1){
					startOut = out;
					returnValue = true;
					break;
				}
			}
			// Find the last portion that needs reporting.
			if (returnValue){
				// Scans down from getMaxOut and stops above startOut, so endOut stays -1 when
				// startOut is the only unreported output.
				for (int out=getMaxOut(); out>startOut; out--){
					if (getStatus(out, level)==-1){
						endOut = out;
						break;
					}
				}
				// Find the start and end point across all levels:
				if (startOut >= 0 && startOut < endPoints[0]){
					endPoints[0] = startOut;
				}
				// Widens endPoints[1] to the highest unreported output seen over all levels
				// checked so far.
				if (endOut >= 0 && endOut >= endPoints[1]
				&& endOut >= endPoints[0]){
					endPoints[1] = endOut;
				}
			}
			return returnValue;
		}
		
		/**
		 * This method is synchronized against multiStatusRetryTimer.
		 */
		public void run() {
			// Holding the shared timer lock for the whole run keeps deactivate and
			// multiStatusRequest from clearing or creating allStatusTask mid-run.
			synchronized (multiStatusRetryTimer){
				levelRetries++;
				try{
					int numLevels = 0;
					// Read under the NKSystem monitor because activate, which is synchronized, may
					// replace settings.
					synchronized (NKSystem.this){
						if (settings!=null){
							numLevels = settings.getNumLevels().intValue();
						}
					}
					// A local copy, so deactivate nulling the field after this check cannot affect
					// the send below.
					IPSComms ipsComms = NKSystem.this.ipsComms;
					if (ipsComms==null){
						return;
					}
					// Retries happen only in virtual mode; otherwise the task cancels itself on
					// its first run.
					if (settings.getVirtualEnabled()){
						NKPacket packet;
						int levelToCheck=0;
						int[] endPoints = {-1,-1};
						for (int i=0; i<numLevels; i++){
							if (isLevelUpdateRequired(endPoints, i)){
								// One bit per level that needs an update; for example, missing
								// outputs on levels 1 and 3 give 0b1010 = 10.
								levelToCheck |= (1<<i);
							}
						}
						if (levelToCheck!=0){
							// A negative endpoint falls back to 0 at the start and to the
							// configured output count at the end.
							packet=NK2PacketFactory.createVirtualMultiStatusReq(endPoints[0]<0?0:endPoints[0], 
							                           endPoints[1]<0?settings.getNumOuts().intValue():endPoints[1], 
							                           levelToCheck,
							                           settings.getNkAddress());
							// reads the level bytes back from the packet; the value is not used.
		                    byte[] bytes = new byte[4];
		                    System.arraycopy(packet.getData(), 4, bytes, 0, 4);
		                    int sentLevelMask = 0;
		                    for(int i=0;i<bytes.length;i++){
		                    	if (i>0){
		                    		sentLevelMask = sentLevelMask << 8;
		                    	}
		                    	sentLevelMask |= bytes[i] & 0xFF;
		                    }
		                    ipsComms.sendPacket(packet);
						}
						else {
							// Clearing allStatusTask lets the next multiStatusRequest schedule a
							// new retry task.
							this.cancel();
							NKSystem.multiStatusRetryTimer.purge();
							NKSystem.this.allStatusTask = null;
						}
						// Also stops once the retry limit is passed, even if some outputs are
						// still unreported.
						if ((getAllStatusLevel.get()>=numLevels || levelRetries>4)){
							this.cancel();
							NKSystem.multiStatusRetryTimer.purge();
							NKSystem.this.allStatusTask = null;	
						}
					}
					else{
						this.cancel();
						NKSystem.multiStatusRetryTimer.purge();
						NKSystem.this.allStatusTask = null;
					}
				}
				catch (RuntimeException ex){
					ex.printStackTrace();
					// An exception that escapes a TimerTask ends that Timer's thread; later
					// schedule calls then throw IllegalStateException, which multiStatusRequest
					// handles by creating a new Timer.
					throw ex;
				}
			}
		}
		
	}
	
	
	public void addPropertyChangeListener(PropertyChangeListener listener){
		settings.addPropertyChangeListener(listener);
	}
	
	public void removePropertyChangeListener(PropertyChangeListener listener){
		settings.removePropertyChangeListener(listener);
	}
	
	/**
	 * This method creates the Cache for the given system.
	 */
	private void createCache(){
		matrixStatus = new int[MAX_NUM_OUTS][MAX_NUM_LEVELS];
		protectStatus = new int[MAX_NUM_OUTS][MAX_NUM_LEVELS];
		clearStatusCache();
	}
	
	/**
	 * Walks the level mask from the lowest bit; for example, level 0x6 writes levels 1 and 2. It
	 * then updates protectedOutputs and always fires an event carrying the protect address and the
	 * original mask.
	 */
	public void setProtectStatus(int output, long level, int protect){
		int levelNum = 0;
		long recvdLevel = level;
		if (output>=MAX_NUM_OUTS){
			return;
		}
		// Stops when the mask is used up or after 32 levels, so bits above 31 of the long are
		// ignored.
		while (level != 0 && levelNum < MAX_NUM_LEVELS) {
            if ((level & 1) != 0 ) {
            	protectStatus[output][levelNum] = protect;            	
            }
            levelNum++;
            level >>= 1;
		}
		if (protect == settings.getNkAddress().intValue()){
			// indexOf compares Integer values by equals, so an output is listed only once.
			if (protectedOutputs.indexOf(new Integer(output))==-1){
				protectedOutputs.add(new Integer(output));
			}
		}
		else{
			// When another controller takes a level, the output stays listed as long as any level
			// is still ours; passing -1 checks all 32 levels because every bit is set.
			if (!isProtectedByMe(output, -1)){
				// The Integer argument selects remove(Object), removing by value rather than by
				// index.
				protectedOutputs.remove(new Integer(output));
			}
		}
		fireStatusChange(output, protect, recvdLevel);		
	}

	
	/**
	 * Used when status updates are received from some other part of the
	 * system. When data is entered to the cache via this method, it is not
	 * validated, and is assumed to be correct. 
	 */
	public void setStatus(int output, int input, long level){
		// Only levels whose input actually changes are collected, so repeating the same status
		// fires no event.
		long changedLevels = 0;
		// Keeps 32 level bits; for example, -1L becomes 0xffffffff, meaning all 32 levels.
		level &= 0xffffffffL;
		int levelNum = 0;
		if (output>=MAX_NUM_OUTS){
			return;
		}
		while (level != 0 && levelNum < MAX_NUM_LEVELS) {
            if ((level & 1) != 0) {
            	if (matrixStatus[output][levelNum] != input){
            		changedLevels |= 1<<levelNum;
            	}
            	matrixStatus[output][levelNum] = input;
            }
            levelNum++;
            level >>= 1;
		}
		if (changedLevels != 0){
			// Passes 0xfe as the address, whereas setProtectStatus passes the real protect holder.
			fireStatusChange(output, 0xfe, changedLevels);
		}
	}

	/**
	 * A level counts as changed here if either its input or its protect holder differs from the
	 * cache.
	 */
	public void setStatus(int output, int input, long level, int protect){
		long changedLevels = 0;
		level &= 0xffffffffL;
		int levelNum = 0;
		if (output>=MAX_NUM_OUTS){
			return;
		}
		while (level != 0 && levelNum < MAX_NUM_LEVELS) {
            if ((level & 1) != 0) {
            	if (matrixStatus[output][levelNum] != input ||
            		protectStatus[output][levelNum] != protect){
            		changedLevels |= 1<<levelNum;
            	}
            	matrixStatus[output][levelNum] = input;
            	protectStatus[output][levelNum] = protect;            	
            }
            levelNum++;
            level >>= 1;
		}
		if (changedLevels != 0){
			fireStatusChange(output, 0xfe, changedLevels);
		}
	}
	
	/**
	 * resets the cache so that no junk is in there.
	 *
	 */
	public void clearStatusCache(){
		// After this, isProtectedByMe is false on every level unless this panel's address is 255.
		for (int out=0; out<MAX_NUM_OUTS; out++){
			for (int lev=0; lev<MAX_NUM_LEVELS; lev++){
				matrixStatus[out][lev] = -1;
				protectStatus[out][lev] = 255;
			}
		}
	}
	
	/**
	 * Only sends the request; the cache changes when a protect response arrives through
	 * protectResponse.
	 */
	public void protectRequest(int output, long levelMask, boolean isOn){
		IPSComms ipsComms = this.ipsComms;
		if (ipsComms==null){
			return;
		}
		NKPacket packet = NK2PacketFactory.createProtectReq(output, levelMask, isOn?NKProtocol.PROTECT_ON:NKProtocol.PROTECT_OFF);
		packet.setSource(settings.getNkAddress());
		ipsComms.sendPacket(packet);
		// The mask is cast to int for the hex log, so only its low 32 bits are shown.
		DebugLog.addMessage("Protect Request output:"+output+", level:"+Integer.toHexString((int)levelMask)+", isOn:"+isOn);
	}

	/**
	 * Returns the largest configured output number, not the count; outputs mapped to 4, 12 and 7
	 * give 12. With no outputs it returns 0.
	 */
	private int getMaxOut(){
		int maxOut=0;
		for (int i=0; i<settings.getNumOuts().intValue(); i++){
			maxOut = Math.max(maxOut, getOut(i));
		}
		return maxOut;
	}

	/**
	 * Requests status update of a whole level
	 */
	public void multiStatusRequest(long levelMask){
		IPSComms ipsComms = this.ipsComms;
		if (ipsComms==null){
			return;
		}
		NKPacket packet;
		int maxOut = getMaxOut();
		if (settings.getVirtualEnabled()){
			packet = NK2PacketFactory.createVirtualMultiStatusReq(0, maxOut, levelMask, settings.getNkAddress());
		}
		else{
			packet = NK2PacketFactory.createMultiStatusReq(0, maxOut, levelMask);
			packet.setSource(settings.getNkAddress());
		}
		ipsComms.sendPacket(packet);
		
		// Per instance, at most one retry task is scheduled; repeat calls resend the request but
		// do not add a task.
		synchronized (multiStatusRetryTimer){
			if (allStatusTask==null){
				getAllStatusLevel.set(0);
				allStatusTask = this.new MultiStatusRetryTask();
				try {
					multiStatusRetryTimer.schedule(allStatusTask, MULTI_STATUS_RETRY_DELAY, MULTI_STATUS_RETRY_DELAY);
				} catch (IllegalStateException e){
					// A cancelled Timer, for example one whose thread died from a task exception,
					// rejects schedule calls, so it is replaced and the task is scheduled again.
					multiStatusRetryTimer = new Timer();
					multiStatusRetryTimer.schedule(allStatusTask, MULTI_STATUS_RETRY_DELAY, MULTI_STATUS_RETRY_DELAY);
				}
			}
		}
	}

	public void switchRequest(int output, int input, long levelMask, byte flags){
		IPSComms ipsComms = this.ipsComms;
		if (ipsComms==null){
			return;
		}
		NKPacket packet;
		// The virtual factory takes the NK address as an argument, whereas the non-virtual packet
		// has its source set afterwards.
		if (settings.getVirtualEnabled()){
			packet = NK2PacketFactory.createVirtualSwitchReq(output, input, levelMask, flags, settings.getNkAddress());
            byte[] bytes = new byte[4];
            System.arraycopy(packet.getData(), 4, bytes, 0, 4);
            int sentLevelMask = 0;
            for(int i=0;i<bytes.length;i++){
            	if (i>0){
            		sentLevelMask = sentLevelMask << 8;
            	}
            	sentLevelMask |= bytes[i] & 0xFF;
            }
		}
		else {
			packet = NK2PacketFactory.createSwitchReq(output, input, levelMask, flags);
			packet.setSource(settings.getNkAddress());
		}
		ipsComms.sendPacket(packet);
	}
	
	/**
	 * Gets the input that is at the given matrix output,level
	 */
	public int getStatus(int output, int levelNum){
		// Any output or level at or above the limits gives 0xffff, which getInputString shows as
		// "Invalid".
		if (output<MAX_NUM_OUTS && levelNum<MAX_NUM_LEVELS){
			return matrixStatus[output][levelNum];
		}
		return 0xffff;
	}
	
	/**
	 * Gets the protect status that is at the given matrix output,level
	 */
	public int getProtectStatus(int output, int levelNum){
		// Unlike getStatus, negative indices are also rejected here, returning 0xff.
		if (output<MAX_NUM_OUTS && levelNum<MAX_NUM_LEVELS && 
			output>=0         && levelNum >=0){
			return protectStatus[output][levelNum];
		}
		return 0xff;
	}

	/**
	 * Returns true if the output is protected by this panel's address on any
	 * level in levelMask.
	 */
	public boolean isProtectedByMe(int output, long levelMask){
		int levelNum = 0;
		
		// Checks levels from the lowest mask bit and returns true at the first level held by this
		// panel's address.
		while (levelMask != 0 && levelNum < MAX_NUM_LEVELS) {
            if ((levelMask & 1) != 0) {
            	if (protectStatus[output][levelNum]==settings.getNkAddress().intValue()){
            		return true;
            	}
            }
            levelNum++;
            levelMask >>= 1;
		}
		return false;
	}

	
	/**
	 * switchResponse gets called for a switch response and updates the
	 * cached status of the output on the given levels.
	 */
	public void switchResponse(int output, int input, long level, 
							   int protect, byte errorFlags, int requestingController){
		// Only the input routing is cached here; protect, errorFlags and the requesting controller
		// are ignored, and NKVCPPacketProcessor calls this only when the error flags are zero.
		setStatus(output, input, level);
	}
	
	public void protectResponse(int output, long level, int protect){
		setProtectStatus(output, level, protect);
	}

	public NKVCPSettingsSingle getSettings(){
		return settings;
	}
	
	public String getInputString(int input ){
		// -1 (unreported) gives an empty string and 0xffff gives "Invalid"; otherwise a configured
		// label is used, or a one-based name, so input 0 with no label shows "In 1".
		if (input==-1){
			return "";
		}
		if (input==0xffff){
			return INVALID_INPUT_STR;
		}
		NKVCPLabelSettings labels = settings.getInputs();
		String str = labels.getLabelForValue(input);
		
		if (str!=null){
			return str;
		}
		return "In "+(input+1);
	}
	
	public String getOutString(int output){
		if (output == -1){
			return "";
		}
		if (output == 0xffff){
			return INVALID_OUTPUT_STR;
		}
		NKVCPLabelSettings labels = settings.getOutputs();
		String str = labels.getLabelForValue(output);
		if (str!=null){
			return str;
		}
		return "Out "+(output+1);
	}
	
	public String getLevelButtonString(int col){
		String val = settings.getLevels().getLabelForIndex(col);
		// The fallback numbers from the level value, not the column; column 2 mapped to level 5
		// shows "Lev 6".
		return val==null?"Lev "+(getLev(col)+1):val;
	}
	
	public String getLevelString(int level){
		if (level == -1){
			return "";
		}
		if (level == 0xffff){
			return INVALID_INPUT_STR;
		}
		NKVCPLabelSettings labels = settings.getLevels();
		String str = labels.getLabelForValue(level);
		if (str!=null){
			return str;
		}
		return "Lev "+(level+1);
	}

	
	
	public int getLevIndex(int lev){
		return settings.getLevels().getIndexForValue(lev);
	}
	
	public int getLev(int col){
		return settings.getLevels().getValueForIndex(col);
	}
	
	public String getOutButtonString(int row){
		String val = settings.getOutputs().getLabelForIndex(row);
		return val==null?"Out "+(getOut(row)+1):val;
	}

	public String getInputButtonString(int buttonNum){
		// Indexes the labels array directly, so an out-of-range button number throws instead of
		// logging as getIn does.
		return settings.getInputs().getLabels()[buttonNum];
	}

	public void setInputButtonValue(int buttonNum, int newValue){
		int oldValue = getIn(buttonNum);
		// The commit runs only when the value really differs.
		if (oldValue!=newValue){
			settings.getInputs().getValues()[buttonNum]=newValue;
			settings.commitInputChanges();
		}
	}
	
	public void setInputButtonLabel(int buttonNum, String newValue){
		String oldValue = getInputButtonString(buttonNum);
		if (!oldValue.equals(newValue)){
			settings.getInputs().getLabels()[buttonNum]=newValue;
			settings.commitInputChanges();
		}
	}
	
	public void addInputButton(){
		// Inputs and outputs are capped at 1000, below MAX_NUM_INS and MAX_NUM_OUTS, while levels
		// are capped at MAX_NUM_LEVELS.
		if (settings.getNumIns()<1000){
			settings.setNumIns(settings.getNumIns()+1);
		    settings.commitInputChanges();
		}		
	}

	public void deleteInputButton(int index){
		if (settings.getNumIns()>0){
			// Unlike the add methods, no commit call is made here after removing.
			settings.removeInput(index);
		}		
	}

	public void addLevelButton(){
		if (settings.getNumLevels()<MAX_NUM_LEVELS){
			settings.setNumLevels(settings.getNumLevels()+1);
		    settings.commitLevelChanges();
		}		
	}

	public void deleteLevelButton(int index){
		if (settings.getNumLevels()>0){
			settings.removeLevel(index);
		}		
	}
	
	public void addOutputButton(){
		if (settings.getNumOuts()<1000){
			settings.setNumOuts(settings.getNumOuts()+1);
		    settings.commitOutputChanges();
		}
	}

	public void deleteOutputButton(int index){
		if (settings.getNumOuts()>0){
			settings.removeOutput(index);
		}
	}

	public void setOutputButtonValue(int buttonNum, int newValue){
		int oldValue = getOut(buttonNum);
		if (oldValue!=newValue){
			settings.getOutputs().getValues()[buttonNum]=newValue;
			settings.commitOutputChanges();
		}
	}
	
	public void setOutputButtonLabel(int buttonNum, String newValue){
		String oldValue = getOutButtonString(buttonNum);
		if (!oldValue.equals(newValue)){
			settings.getOutputs().getLabels()[buttonNum]=newValue;
			settings.commitOutputChanges();
		}
	}

	public void setLevelButtonValue(int buttonNum, int newValue){
		int oldValue = getLev(buttonNum);
		if (oldValue!=newValue){
			settings.getLevels().getValues()[buttonNum]=newValue;
			settings.commitLevelChanges();
		}
	}

	public void setLevelButtonLabel(int buttonNum, String newValue){
		String oldValue = getLevelButtonString(buttonNum);
		if (!oldValue.equals(newValue)){
			settings.getLevels().getLabels()[buttonNum]=newValue;
			settings.commitLevelChanges();
		}
	}

	public int getInIndex(int in){
		return settings.getInputs().getIndexForValue(in);
	}
	
	public int getIn(int buttonNum){
		// An out-of-range index is logged and returns 0, so callers cannot tell it apart from
		// input 0.
		if (buttonNum<settings.getInputs().getSize()){
			return settings.getInputs().getValueForIndex(buttonNum);
		}
		else{
			DebugLog.addMessage("NKSystem.getIn invalid buttonNum: "+
					            buttonNum+", settings.size: "+settings.getInputs().getSize());
			return 0;
		}
	}
	
	public int getOutIndex(int out){
		return settings.getOutputs().getIndexForValue(out);
	}
	
	public int getOut(int row){
		// The same fallback of 0 applies here; getMaxOut relies on this method for every
		// configured row.
		if (row<settings.getOutputs().getSize()){
			return settings.getOutputs().getValueForIndex(row);
		}
		else{
			DebugLog.addMessage("NKSystem.getOut invalid row: "+row+
					            ", settings.size: "+settings.getOutputs().getSize());
			return 0;
		}
	}
	
	private void fireStatusChange(int out, int addr, long lev){
		NKStatusChangeEvent ev = new NKStatusChangeEvent(this, out, addr, lev);
		// Listeners run one after another on the thread that changed the status.
		for (int i=0; i<statusChangeListeners.size(); i++){
			statusChangeListeners.get(i).nkStatusChanged(ev);
		}
	}
	
	public void addStatusChangeListener(NKStatusChangeListener l){
		// contains uses equals, so a listener equal to one already registered is not added again.
		if (!statusChangeListeners.contains(l)){
			statusChangeListeners.add(l);
		}
	}

	public void removeStatusChangeListener(NKStatusChangeListener l){
		if (statusChangeListeners.contains(l)){
			statusChangeListeners.remove(l);
		}
	}
	
}
