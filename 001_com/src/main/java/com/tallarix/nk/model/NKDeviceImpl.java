/*
 * Live NK device reached through an IPS connection, with its data created lazily as TBusDeviceData
 * over that connection. Changes to the GDP info arrive through a change listener that either
 * reloads the data or republishes the status. The online state combines a local flag with the
 * connection's state, and going from offline to online reloads the data. Config and firmware sends
 * write through IPS output streams and turn stream progress into percent, delay and completion
 * events for the caller's listener.
 */
package com.tallarix.nk.model;

import com.melnenix.ipscomms.IPSConnection;
import com.melnenix.ipscomms.IPSOutputStream;
import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPDeviceData;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.TBusDeviceData;
import com.tallarix.phoenix.gdpdatasupport.send.SelectedPage;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPPacket;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class NKDeviceImpl extends AbstractNKDevice
{
	
	protected NKDeviceImpl()
	{
	}

	public NKDeviceImpl(GDPDeviceInfo info, IPSConnection ipscomms)
	{
		// setOnline(true) inside setGDPDeviceInfo returns at once here because online starts true,
		// so no reload runs while ipscomms is still unset.
		setGDPDeviceInfo(info);
		this.ipscomms = ipscomms;
	}

	private IPSConnection ipscomms;
	
	public boolean isUnavailable()
	{
		return false;
	}
	
	public boolean hasSubDevices()
	{
		GDPDeviceData data = getGDPDeviceData();
		if(data != null)
		{
			GDPPageData homePage = data.getPage(0);
			if(homePage != null)
			{
				// The device counts as having sub-devices when page 0 holds at least one entry in
				// group 0xff04; without data or page 0 the answer is false.
				if(homePage.getGDPGroup(0xff04).length > 0)
				{	
					return true;
				}
			}
		}
		return false;
	}
	
	private boolean online = true;
	/**
	 * Last online state passed on to listeners; updateStatus compares it with isOnline to detect
	 * changes.
	 */
	private boolean lastOnlineReport = true;

	public boolean isOnline()
	{
		IPSConnection ips = this.getIpscomms();
		if(ips != null && ips.isOnline()) return online;
		else return false;
	}
	
	public void triggerRefresh()
	{
		fireDeviceChanged(this);
	}
	
	public void setOnline(boolean online)
	{
		if(online == this.online) return;
		lastOnlineReport = online;
		boolean wasOnline = this.online;
		this.online = online;
		// Only an offline-to-online change reloads, which also sends an online request; any real
		// change fires deviceChanged.
		if(!wasOnline) this.reload();
		fireDeviceChanged(this);
	}

	public INKDevice[] getDevices()
	{
		return new INKDevice[]{};
	}

	public int getStatus()
	{
		GDPDeviceInfo info = getGDPDeviceInfo();
		if(info != null) return(info.getFlags() >> 1) & 0x3;
		return STATUS_ERROR;
	}

	public IPSConnection getIpscomms()
	{
		return ipscomms;
	}

	public void setIpscomms(IPSConnection ipscomms)
	{
		this.ipscomms = ipscomms;
	}

	public GDPDeviceData getGDPDeviceData()
	{
		if(deviceData == null)
		{
			deviceData = new TBusDeviceData(ipscomms, getGDPDeviceInfo());
			attachDataObserver();
		}
		return deviceData;
	}

	@Override
	public void reboot()
	{
		IPSConnection ips = this.ipscomms;
		if(ips != null)
		{
			// Reset request addressed by serial number with a four-byte zero payload, after which
			// the device is marked offline.
			GDPPacket packet = new GDPPacket(this.getGDPDeviceInfo().getSerialNum(), GDPProtocol.RESET_REQ, new byte[4]);
			ips.sendPacket(packet);

			setOnline(false);
			// For this one family and device type, a daemon timer asks for an online report two
			// seconds after the reset.
			if(getGDPDeviceInfo().getFamilyNum() == 0x264f && getGDPDeviceInfo().getDeviceTypeNum() == 0x3f1)
			{
				Timer timer = new Timer("VCore Online Request", true);
				timer.schedule(new TimerTask()
				{
					public void run()
					{
						getIpscomms().sendOnlineReq(getGDPDeviceInfo().getSerialNum());
					}
				}, 2000);
			}
		}
	}
	
	/**
	 * Seconds that sendFirmware counts down after writing, chosen from the family and device type:
	 * 30 or 5 for the listed types of family 0x264f, otherwise 3.
	 */
	static int getSendDelayValue(GDPDeviceInfo info)
	{
		// when the unit reboots we need to wait for the device to come back online
		int defaultDelay = 3;
		
		if(info.getFamilyNum() == 0x264f)
		{
			switch(info.getDeviceTypeNum())
			{
			case 0x06e:
			case 0x03ec:
			case 0x03f1:
			case 0x03fc:
				return 30;
			case 0x1389:
			case 0x157d:
				return 5;	
			default: 
				// return defaults
			}
		}
		return defaultDelay;
	}

	@Override
	public void sendConfig(SelectedPage[] selPages, ActionListener percentListener) throws IOException
	{
		IPSConnection ips = this.getIpscomms();
		String serialNum = this.getGDPDeviceInfo().getSerialNum();
		
		try
		{
			if (ips != null && serialNum != null)
			{
				float[] percentArray; // array of amounts of total percent
				int totalByteSize = 0;
				int percentBase = 0;
				final float percentTotal = 1; // represents 100%
				final ActionListener pl = percentListener;
				percentArray = new float[selPages.length];
	
				for (int i = 0; i < selPages.length; i++)
				{
					totalByteSize += selPages[i].getNumBytes();
				}
	
				for (int i = 0; i < selPages.length; i++)
				{
					// Each page's share is its byte count over all bytes, e.g. pages of 300 and
					// 100 bytes get 0.75 and 0.25.
					float pageContribution = percentTotal * ((float) selPages[i].getNumBytes() / (float) totalByteSize );
					percentArray[i] = pageContribution;
				}
	
				for (int i = 0; i < selPages.length; i++)
				{
	
					if (i != 0) // if its not the first then need to add together all previous from 0 to i
					{
						float previousPercent = 0;
						for (int j = 0; j < i; j++)
						{
							previousPercent += (percentArray[j] * 100f);
						}
						// The base is the sum of earlier shares in percent, truncated, so in the
						// example the second page starts at 75.
						percentBase = (int) previousPercent;
					}
	
					final float finalMultiplier = percentArray[i];
					final int finalBase = percentBase;
					final SelectedPage currentPage = selPages[i];
	
					GDPPageData data = selPages[i].getSourceData();
					byte[] dataArray = data.getConfigByteArray();
					IPSOutputStream out = (IPSOutputStream) ips.getOutputStream(serialNum, selPages[i].getPageNum()); // get IPS OutputStream
					out.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							if (e.getID() == IPSOutputStream.ACTION_PERCENT)
							{
								// The stream's own percent arrives in the event modifiers and is
								// scaled into this page's slice, e.g. 40 on the second page gives
								// 75 + 10 = 85.
								int percentVal = finalBase + (int) (e.getModifiers() * finalMultiplier);
								if (pl != null)
								{
									String pageName = currentPage.getPageName();
									if(pageName == null) pageName = "Page " + currentPage.getPageNum();
									pl.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_PERCENT, pageName, percentVal));
								}
							}
						}
					});
					// need to update the model prior to sending
					getGDPDeviceData().setPage(currentPage.getPageNum(), null);
					
					out.setDataType(IPSOutputStream.SET_DATA, null); // config type has no integer attached
					DebugLog.addMessage("got output stream");
					out.write(dataArray);
					out.close();
				}
				DebugLog.addMessage("config sent");
				if (pl != null) pl.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_COMPLETE, "complete"));
				return;
			}
			else
			{
				throw new IOException("Unable to acquire communications to device");
			}
		}
		catch (IOException ex)
		{
			if (ips != null && ips.isOnline())
			{
				// When the failing serial is the connection's own serial, the error is dropped and
				// the method returns normally; any other device is marked offline, asked for a new
				// online report, and the error is rethrown.
				if (serialNum.equals(ips.getSerialNum())) return;
				setOnline(false);
				ips.sendOnlineReq(serialNum);
			}

			throw ex;
		}
		finally
		{
			// this block will always execute - even if catch rethrows exception
			getGDPDeviceData().refreshModified();
		}
	}

	private boolean sendFirmwareInProgress = false;
	
	public void sendFirmware(byte[] data, ActionListener percentListener) throws IOException
	{
		final ActionListener pl = percentListener;
		try
		{
			GDPDeviceInfo storedInfo = new GDPDeviceInfo();
			// Copy filled from the current info before the write, so the delay lookup after the
			// write uses the device type as it was before the restart.
			storedInfo.update(this.getGDPDeviceInfo());

			IPSConnection ips = this.getIpscomms();
			String serialNum = this.getGDPDeviceInfo().getSerialNum();
			// Firmware goes to page 0 as flash-page writes sized by the device's flash page size.
			IPSOutputStream out = (IPSOutputStream) ips.getOutputStream(serialNum, 0);
			out.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (e.getID() == IPSOutputStream.ACTION_PERCENT)
					{
						if (pl != null)
						{
							pl.actionPerformed(e);
						}
					}
				}
			});
			
			Integer flashPageSize = this.getGDPDeviceInfo().getFlashPageSize();
			out.setDataType(IPSOutputStream.WRITE_FLASH_PAGE, flashPageSize);
			DebugLog.addMessage("got output stream");
			// While this is set, infoModifiedListener ignores info changes, so no reload happens
			// in the middle of the write and countdown.
			sendFirmwareInProgress = true;
			out.write(data);
			DebugLog.addMessage("Firmware sent");
			out.close();
			// Without a progress listener there is no countdown and no reload; the flag is only
			// cleared.
			if (pl != null)
			{
				if (getSendDelayValue(storedInfo) != 0)
				{
					// count down once per second while the device restarts
					for (int index = getSendDelayValue(storedInfo); index > 0; index--)
					{
						// Each event carries the seconds left in its modifiers, e.g. a delay of 3
						// sends 3, 2, 1 before completion.
						pl.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_DELAY, "delay", index));
						try
						{
							Thread.sleep(1000);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					pl.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_COMPLETE, "complete"));
					sendFirmwareInProgress = false;
					getGDPDeviceData().reloadGDPData();
				}
				else
				{
					pl.actionPerformed(new ActionEvent(this, IPSOutputStream.ACTION_COMPLETE, "complete"));
					sendFirmwareInProgress = false;
					getGDPDeviceData().reloadGDPData();
				}
			}
			else
			{
				sendFirmwareInProgress = false;
			}
		}
		catch (IOException ex)
		{
			sendFirmwareInProgress = false;
			
			IPSConnection ips = this.getIpscomms();
			if (ips != null && ips.isOnline())
			{
				setOnline(false);
				ips.sendOnlineReq(this.getGDPDeviceInfo().getSerialNum());
			}

			throw ex;
		}
	}
	
	public void updateStatus()
	{
		// When the state matches both the flag and the last report, only the status property is
		// refreshed; otherwise, e.g. when the connection drops while the flag stays true, the new
		// state is recorded and deviceChanged fires.
		if (online == isOnline() && lastOnlineReport == isOnline()) firePropertyChanged(INKDeviceListener.PROP_STATUS, null, getStatus());
		else
		{
			lastOnlineReport = isOnline();
			fireDeviceChanged(this);
		}
	}
	
	public void setGDPDeviceInfo(GDPDeviceInfo info)
	{
		// The listener moves from the old info to the new one, so only the current info can
		// trigger reloads or status events.
		if (getGDPDeviceInfo() != null) getGDPDeviceInfo().removeChangeListener(infoModifiedListener);
		if (info != null) info.addChangeListener(infoModifiedListener);
		super.setGDPDeviceInfo(info);
		this.setOnline(true);
	}
	
	
	@Override
	public void reload()
	{
		super.reload();
		
		IPSConnection ips = this.getIpscomms();
		if(ips != null && ips.isOnline()) ips.sendOnlineReq(this.getGDPDeviceInfo().getSerialNum());
	}

	public boolean isIPSFactoryMode()
	{
		if(isOnline())
		{
			// read the ips factory mode flag
			return this.getIpscomms().isFactoryMode();
		}
		return false;
	}

	
	private ChangeListener infoModifiedListener = new ChangeListener()
	{
		@Override
		public void stateChanged(ChangeEvent e)
		{
			if(e == null) return;
			
			// need to ignore messages whilst in the middle of sending firmware
			if(sendFirmwareInProgress == true) return;
			
			// The event source is compared as a string: "Info" reloads the device data and fires
			// deviceChanged, "Flags" only republishes the status, and any other source is ignored.
			if(new String("Info").equals(e.getSource()))
			{
				try
				{
					getGDPDeviceData().reloadGDPData();
				}
				catch(IOException ex)
				{
					ex.printStackTrace();
				}
				fireDeviceChanged(NKDeviceImpl.this);
			}
			else if(new String("Flags").equals(e.getSource()))
			{
				firePropertyChanged(INKDeviceListener.PROP_STATUS, null, getStatus());
			}
		}
	};
}
