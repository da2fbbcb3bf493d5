package stubs.ips;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.NKTopDeviceImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in with the devices of stubs/devices for the tests, and waits for what they expect.
 */
public class TestIps
{
	/**
	 * @param maxSessions how many sessions the IPS serves
	 * @return a running stand-in on a free port
	 */
	public static IpsStandIn start(int maxSessions) throws IOException
	{
		return new IpsStandIn(0, IpsStandIn.readDevices(List.of(new File("devices"))), maxSessions);
	}

	/**
	 * @return an IPS device (not yet connected) with the stand-in's address
	 */
	public static NKTopDeviceImpl topDevice(IpsStandIn standIn)
	{
		ConnectionSettings settings = new ConnectionSettings("MANUAL");
		settings.setPersistentSetting("address", "127.0.0.1");
		settings.setPersistentSetting("port", Integer.toString(standIn.getPort()));
		settings.setPersistentSetting("node-id", "test IPS");
		return new NKTopDeviceImpl(settings);
	}

	/**
	 * @return an IPS device logged in to the stand-in
	 */
	public static NKTopDeviceImpl connected(IpsStandIn standIn)
	{
		NKTopDeviceImpl ips = topDevice(standIn);
		ips.connect(false);
		return ips;
	}

	/**
	 * Disconnects the IPS device and stops the stand-in.
	 */
	public static void stop(NKTopDeviceImpl ips, IpsStandIn standIn)
	{
		ips.disconnect();
		standIn.close();
	}

	/**
	 * @return the device of that serial once the IPS lists it
	 */
	public static INKDevice device(NKTopDeviceImpl ips, String serial) throws InterruptedException
	{
		INKDevice[] found = new INKDevice[1];
		waitFor(() -> {
			for(INKDevice dev : ips.getDevices())
				if(dev.getGDPDeviceInfo().getSerialNum().equals(serial))
					found[0] = dev;
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	/**
	 * Waits until the condition holds, at most the given time.
	 * 
	 * @return whether it holds
	 */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
		}
		return true;
	}
}
