/*
 * Presents an IPS connection as one top-level device. connect() reads the address and port from
 * the connection settings, opens an IPSConnection and logs in. The connection's callback attaches
 * backingDeviceListener to each added child device and re-announces that device to this object's
 * listeners. Child devices and the combined status come from the connection. Reboot,
 * configuration, firmware, paste and GDP calls go to a separately set backing device, and do
 * nothing or return null or DEVICE_NULL when none is set. connect() and disconnect() share the ips
 * field, whose null value means not connected.
 */
package com.tallarix.nk.model;

import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Wraps IPS devices and adds NK Devices as needed
 *
 */

public class NKTopDeviceImpl implements ITopNKDevice {

	/**
	 * If the login was rejected by the IPS
	 */
	private boolean connectionRefused = false;

	/**
	 * Read without locking by isOnline, getDevices and getIPSConnection; only written inside
	 * synchronized(this) in connect and disconnect.
	 */
	private volatile IPSConnection ips;

	private ConnectionSettings connectionSettings;

	private ListenerManager<INKDeviceListener> listenerManager = new ListenerManager<INKDeviceListener>();

	private INKDevice backingDevice;
	
	/**
	 * Forwards changes of the backing device to this device's listeners
	 */
	private INKDeviceListener backingDeviceListener = new INKDeviceListener() {
		
		@Override
		public void propertyChanged(INKDevice device, String property, Object oldValue, Object newValue) {
			// Only events from the backing device are forwarded, and they are re-fired with this
			// object as the source device.
			if(device == backingDevice){
				firePropertyChanged(property, oldValue, newValue);
				return;
			}
		}
		
		@Override
		public void deviceRemoved(INKDevice device) {
			//Not used here
		}
		
		@Override
		public void deviceAdded(INKDevice device) {
			//Not used here
		}
		
		@Override
		public void deviceChanged(INKDevice device) {
			if(device == backingDevice){
				// A change in the backing device is reported as a change of this top device, not
				// of the child.
				fireDeviceChanged(NKTopDeviceImpl.this);
			}
		}
	};

	/**
	 * Creates device implementation
	 * 
	 */
	public NKTopDeviceImpl(ConnectionSettings settings) {
		this.connectionSettings = settings;
	}

	@Override
	public boolean isOnline() {
		if (ips != null && ips.isOnline()){
			return true;
		}

		return false;
	}

	@Override
	public INKDevice[] getDevices() {

		if (ips == null) {

			return new INKDevice[0];
		}

		return ips.getDevices();
	}

	/**
	 * 
	 * In the case of IPS devices will return the highest
	 * {@link #getStatus()} of the child
	 * NK devices
	 * 
	 * @return
	 */
	@Override
	public int getStatus() {

		// Starts at 0 and keeps the largest child status, stopping early on critical. For example,
		// children reporting 1 and 2 give 2. With no children or no connection the empty array
		// gives 0.
		int status = 0;
		INKDevice[] devices = this.getDevices();
		if(devices != null){
			for(INKDevice device: devices){
				int devStat = device.getStatus();
				if(devStat == STATUS_CRITICAL){
					return STATUS_CRITICAL;
				}else if(devStat > status){
					status = devStat;
				}
			}
			return status;
		}

		return status;
	}

	@Override
	public String getStatusMessage() {

		if(!isOnline()){
			return "IPS Offline";
		}
		
		// Any value other than the four status constants throws AssertionError. That includes the
		// 0 returned with no children, if 0 is not one of them.
		switch(getStatus()){
		case STATUS_OK:
			return "No Error";
		case STATUS_WARN:
			return "Warning";
		case STATUS_ERROR:
			return "Error";
		case STATUS_CRITICAL:
			return "Critical Error";
		default:
			throw new AssertionError();
		}

	}

	protected void firePropertyChanged(String property, Object oldValue, Object newValue) {

		for (INKDeviceListener listener: listenerManager) {

			if (listener != null) {

				listener.propertyChanged(this, property, oldValue, newValue);
			}
		}
	}

	protected void fireDeviceAdded(INKDevice device) {

		for (INKDeviceListener listener: listenerManager) {

			if (listener != null) {

				listener.deviceAdded(device);
			}
		}
	}

	protected void fireDeviceRemoved(INKDevice device) {

		for (INKDeviceListener listener: listenerManager) {

			if (listener != null) {

				listener.deviceRemoved(device);
			}
		}
	}
	
	protected void fireDeviceChanged(INKDevice device) {

		for (INKDeviceListener listener: listenerManager) {

			if (listener != null) {

				listener.deviceChanged(device);
			}
		}
	}

	/**
	 * Add listener
	 * 
	 * @param listener listener
	 */
	@Override
	public void addNKDeviceListener(INKDeviceListener listener) {
		listenerManager.addListener(listener);
	}

	/**
	 * Remove listener.
	 * 
	 * @param listener listener
	 */
	@Override
	public void removeNKDeviceListener(INKDeviceListener listener) {
		listenerManager.removeListener(listener);
	}


	@Override
	public String getPrimaryIdentifier() {
		try{
			// The fallback applies only when a NullPointerException is thrown, such as when
			// connectionSettings is null. A setting that is merely absent returns whatever
			// getSetting returns.
			return connectionSettings.getSetting("node-id");
		}catch(NullPointerException ex){
			return "NK-IPS";
		}
	}

	@Override
	public GDPDeviceInfo getGDPDeviceInfo() {
		INKDevice dev = getBackingDevice();
		if(dev != null){
			return dev.getGDPDeviceInfo();
		}
		return null;
	}

	@Override
	public GDPDeviceData getGDPDeviceData() {
		INKDevice dev = getBackingDevice();
		if(dev != null){
			return dev.getGDPDeviceData();
		}
		return null;
	}

	@Override
	public URL getIconURL() {
		return null;
	}

	@Override
	public void reload() {
		//Clear out devices if we have them
		for(INKDevice device: getDevices()){
			// Each current child is detached and reported as removed. Reloaded devices come back
			// through the DeviceAdded callback, which attaches the listener again.
			device.removeNKDeviceListener(backingDeviceListener);
			fireDeviceRemoved(device);
		}
		//Reload devices
		IPSConnection ips = getIPSConnection(); 
		if(ips != null){
			ips.reloadDevices();
		}else{
			//We probably didn't get devices.  Go ahead and update status
			updateStatus();
		}
	}

	/**
	 * @return the backingDevice
	 */
	public INKDevice getBackingDevice() {
		return backingDevice;
	}

	@Override
	public void reboot() {
		INKDevice device = getBackingDevice();
		if(device != null){
			device.reboot();
		}
	}

	
	@Override
	public void sendConfig(SelectedPage[] pages, ActionListener percentListener) throws IOException {
		INKDevice device = getBackingDevice();
		if(device != null){
			device.sendConfig(pages, percentListener);
		}
	}

	@Override
	public void sendFirmware(byte[] data, ActionListener percentListener) throws IOException {
		INKDevice device = getBackingDevice();
		if(device != null){
			device.sendFirmware(data, percentListener);
		}
	}

	@Override
	public SmartPasteReturn pasteFrom(INKDevice fromDevice, int[] pages) {
		INKDevice device = getBackingDevice();
		if(device != null){
			return device.pasteFrom(fromDevice, pages);
		}
		return SmartPasteReturn.DEVICE_NULL;
	}
	
	@Override
	public void connect(boolean forceConnection) {
		
		//Don't try to connect twice
		if(ips != null){
			return;
		}
		connectionRefused = false;
		try {
			InetAddress inetAddr = InetAddress.getByName(connectionSettings.getSetting("address"));
			
			//Make sure we haven't been connected in this time
			synchronized(this){
				if(ips != null){
					return;
				}
				// A port that is not numeric throws before ips is assigned. The generic catch
				// swallows it, leaving the device unconnected.
				ips = new IPSConnection(inetAddr, new Integer(connectionSettings.getSetting("port")), this, new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						if ("DeviceAdded".equals(evt.getActionCommand()) && evt.getSource() instanceof INKDevice){
							
							
								((INKDevice)evt.getSource()).addNKDeviceListener(backingDeviceListener);
			
								fireDeviceAdded((INKDevice) evt.getSource());
						} else if("LoginReject".equals(evt.getActionCommand())){
							// Set before disconnect, so the isConnectionRefused check after
							// creation skips the online event.
							connectionRefused = true;
							disconnect();

						}
					}
				}, forceConnection);
			}

			// Registered in the global list before login; disconnect removes it again.
			NKIPSList.getInstance().addIPSDevice(this);
			// PROP_ONLINE goes from false to true only when the empty-string login answers
			// CONTINUE and no rejection arrived first.
			if(!isConnectionRefused() && ips.login("") == IPSConnection.AuthState.CONTINUE) {
				firePropertyChanged(INKDeviceListener.PROP_ONLINE, Boolean.FALSE, Boolean.TRUE);
			}
		} catch (UnknownHostException e) {
		} catch (Exception e) {
			// Silently fail; the user can try again if we can't connect.
		}
	}
	
	public void updateStatus(){
		
		//Update the status of the child devices
		INKDevice[] devices = getDevices();
		if (devices != null) {
			for(INKDevice device: devices){
				// Only NKDeviceImpl children have their status recomputed; other device types keep
				// their current status.
				if (device instanceof NKDeviceImpl)
					((NKDeviceImpl)device).updateStatus();
			}
		}
		firePropertyChanged(INKDeviceListener.PROP_STATUS, null, getStatus());
	}

	@Override
	public boolean update(ConnectionSettings newSettings) {

		String newAddress = newSettings.getSetting("address");
		String newPort = newSettings.getSetting("port");
		String oldAddress = connectionSettings.getSetting("address");
		String oldPort = connectionSettings.getSetting("port");

		connectionSettings = newSettings;

		// A reconnect happens only when the address or port differs. Other setting changes are
		// stored without reconnecting.
		if(!(newAddress.equals(oldAddress) && newPort.equals(oldPort))){
			disconnect();
			connect(false);
			this.updateStatus();
		}
		return true;
	}
	
	@Override
	public void disconnect() {
		IPSConnection ips = null;
		INKDevice[] devices = null;
		// The connection and its children are taken and the field is cleared under the lock. So
		// only one concurrent caller gets a non-null connection to close. Children must be read
		// before clearing, since getDevices returns an empty array afterwards.
		synchronized(this){
			ips = this.ips;
			devices = getDevices();
			this.ips = null;
		}

		try {
			if (ips != null) {

				// Listeners hear each child's removal before the connection is closed and the
				// offline change is fired.
				for(INKDevice device: devices){
					fireDeviceRemoved(device);
				}
				ips.close();
				// Clearing the local reference after a successful close stops the finally block
				// from closing it again. The finally block closes only when an IOException left
				// the reference set.
				ips = null;
				firePropertyChanged(INKDeviceListener.PROP_ONLINE, Boolean.TRUE, Boolean.FALSE);
			}
			// Runs even when there was no connection, so the device always leaves the global list.
			NKIPSList.getInstance().removeIPSDevice(this);
		} catch (IOException e) {
		}finally{
			if (ips != null) {
				try {
					ips.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public IPSConnection getIPSConnection() {
		return ips;
	}

	/**
	 * @param backingDevice the backingDevice to set
	 */
	public void setBackingDevice(INKDevice backingDevice) {
		// Setting the backing device does not attach backingDeviceListener to it. Its events are
		// forwarded only if that listener was attached elsewhere, as the DeviceAdded callback does
		// for devices added through the connection.
		this.backingDevice = backingDevice;
		fireDeviceChanged(this);
	}

	@Override
	public ConnectionSettings getSettings() {
		return connectionSettings;
	}

	@Override
	public boolean isConnectionRefused() {
		return connectionRefused;
	}

}
