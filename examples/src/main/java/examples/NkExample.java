/*
 * A console and Swing demo of the NK device library, in which main picks one mode from the first
 * argument and the argument count. The find and setip modes read a DeviceFinder once after a
 * three-second wait. The list and reboot modes log in to an IPS through an NKTopDeviceImpl built
 * by topDevice and wait two seconds for its devices. The window modes hand an IPS or a saved
 * device to showWindow. Each console mode ends the JVM itself: 0 on success, 1 when its target is
 * not found, 2 on bad usage.
 */
package examples;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.devicefinder.DeviceFinder;
import com.tallarix.nk.devicefinder.DeviceFinderInfo;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.nk.model.INKDeviceListener;
import com.tallarix.nk.model.NKFileDeviceImpl;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.swingutils.NKEditorFactoryService;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The NK library's example: the host's part of finding, connecting to and editing NK devices.
 * <pre>
 * NkExample find                                  lists the IPSs the device finder finds
 * NkExample setip MAC IP NETMASK GATEWAY          gives the IPS with that MAC new IP settings
 * NkExample list ADDRESS PORT                     logs in to an IPS and lists its devices with their status
 * NkExample reboot ADDRESS PORT SERIAL            reboots a device
 * NkExample ADDRESS PORT [SERIAL...]              a window with the IPS's devices and their editors
 * NkExample FILE.cbd                              the same for a saved device
 * </pre>
 * The device finder sends to the address of the system property com.tallarix.nk.devicefinder.address
 * (255.255.255.255 when unset).
 */
public class NkExample
{
	public static void main(String[] args) throws Exception
	{
		// Each keyword mode matches only with its exact argument count, and any other run with two
		// or more arguments falls to the window mode, so "list ips1 4000 x" opens a window for
		// address "list".
		if(args.length == 1 && args[0].equals("find"))
			find();
		else if(args.length == 5 && args[0].equals("setip"))
			setIP(args[1], args[2], args[3], args[4]);
		else if(args.length == 3 && args[0].equals("list"))
			list(args[1], args[2]);
		else if(args.length == 4 && args[0].equals("reboot"))
			reboot(args[1], args[2], args[3]);
		else if(args.length == 1 && args[0].endsWith(".cbd"))
		{
			// savedDevice exits the JVM when the file is not a saved device, so device is never
			// null here.
			NKFileDeviceImpl device = savedDevice(args[0]);
			SwingUtilities.invokeLater(() -> showWindow(null, device, Arrays.asList()));
		}
		else if(args.length >= 2)
		{
			NKTopDeviceImpl ips = topDevice(args[0], args[1]);
			// invokeAndWait makes showWindow register its device listener on ips before
			// connect(false) is called. The serials after ADDRESS PORT name the devices whose
			// editors open as soon as they appear; with exactly two arguments the list is empty.
			SwingUtilities.invokeAndWait(() -> showWindow(ips, null, Arrays.asList(args).subList(2, args.length)));
			ips.connect(false);
		}
		else
		{
			System.err.println("usage: NkExample find | setip MAC IP NETMASK GATEWAY | list ADDRESS PORT | reboot ADDRESS PORT SERIAL"
					+ " | ADDRESS PORT [SERIAL...] | FILE.cbd");
			System.exit(2);
		}
	}

	private static void find() throws InterruptedException
	{
		DeviceFinder finder = new DeviceFinder();
		// Only the devices answering within these three seconds are listed, as getOnlineDevices is
		// read once.
		Thread.sleep(3000);
		for(DeviceFinderInfo d : finder.getOnlineDevices())
		{
			GDPDeviceInfo info = d.getInfo();
			// When getInfo() is null, only the network fields are printed.
			System.out.println(d.getMacAddress().getMacAddressString() + "  " + d.getIPAddress() + "  " + d.getNetmask() + "  "
					+ d.getGateway() + "  port " + d.getPort()
					+ (info == null ? "" : "  " + info.getSerialNum() + "  " + info.getDeviceTypeName() + "  " + info.getName()
							+ "  v" + info.getMajorVersion() + "." + info.getMinorVersion()));
		}
		System.exit(0);
	}

	private static void setIP(String mac, String ip, String netmask, String gateway) throws InterruptedException
	{
		DeviceFinder finder = new DeviceFinder();
		CountDownLatch answered = new CountDownLatch(1);
		// A one-element array lets the listener lambda store the reply; it keeps "no answer" if no
		// UPDATE_RSP event arrives.
		String[] answer = {"no answer"};
		// The listener is registered before sendNewValues, so a reply that comes quickly is still
		// counted.
		finder.addActionListener(e -> {
			if(e.getID() == DeviceFinder.UPDATE_RSP)
			{
				answer[0] = e.getActionCommand();
				answered.countDown();
			}
		});
		Thread.sleep(3000);
		for(DeviceFinderInfo d : finder.getOnlineDevices())
			if(d.getMacAddress().getMacAddressString().equalsIgnoreCase(mac))
			{
				d.setIPAddress(ip);
				d.setNetmask(netmask);
				d.setGateway(gateway);
				finder.sendNewValues(d);
				// await gives up after five seconds, and the stored text is printed either way.
				answered.await(5, TimeUnit.SECONDS);
				System.out.println(mac + ": " + answer[0]);
				// Exiting inside the loop means only the first device with that MAC gets the new
				// values.
				System.exit(0);
			}
		System.out.println(mac + ": not found");
		System.exit(1);
	}

	private static NKTopDeviceImpl topDevice(String address, String port)
	{
		ConnectionSettings settings = new ConnectionSettings("MANUAL");
		settings.setPersistentSetting("address", address);
		settings.setPersistentSetting("port", port);
		// The node-id is derived from address and port: address "ips1" and port "4000" give "IPS
		// ips1:4000".
		settings.setPersistentSetting("node-id", "IPS " + address + ":" + port);
		return new NKTopDeviceImpl(settings);
	}

	/**
	 * The saved device of a .cbd file (a zip whose first entry is the device info); exits with 1 when the file
	 * is not one.
	 */
	private static NKFileDeviceImpl savedDevice(String path)
	{
		// Opening the path as a ZipFile makes a non-zip file fail with IOException before
		// NKFileDeviceImpl is built. The zip is closed on leaving the block, including by the
		// return.
		try(ZipFile zip = new ZipFile(path))
		{
			NKFileDeviceImpl device = new NKFileDeviceImpl(new File(path));
			// A file that opens but yields no device info is also rejected.
			if(device.getGDPDeviceInfo() != null)
				return device;
		}
		catch(IOException | RuntimeException e)
		{
		}
		System.out.println(path + ": not a saved device");
		System.exit(1);
		// This return is never reached after System.exit, but the compiler requires one.
		return null;
	}

	private static void list(String address, String port) throws InterruptedException
	{
		NKTopDeviceImpl ips = topDevice(address, port);
		ips.connect(false);
		Thread.sleep(2000);	// the devices answer the online request sent 1 s after login
		// The status message is shown only while the IPS is online.
		System.out.println(ips.getPrimaryIdentifier() + ": " + (ips.isOnline() ? ips.getStatusMessage() : "not connected"));
		for(INKDevice dev : ips.getDevices())
			System.out.println("  " + dev.getGDPDeviceInfo().getSerialNum() + "  " + dev.getGDPDeviceInfo().getDeviceTypeName() + "  "
					+ dev.getGDPDeviceInfo().getName() + "  " + (dev.isOnline() ? dev.getStatusMessage() : "offline"));
		ips.disconnect();
		System.exit(0);
	}

	private static void reboot(String address, String port, String serial) throws InterruptedException
	{
		NKTopDeviceImpl ips = topDevice(address, port);
		ips.connect(false);
		Thread.sleep(2000);
		for(INKDevice dev : ips.getDevices())
			if(dev.getGDPDeviceInfo().getSerialNum().equals(serial))
			{
				dev.reboot();
				System.out.println(serial + ": rebooting, " + (dev.isOnline() ? "online" : "offline"));
				// Each loop polls up to 100 times every 100 ms, so it waits at most about 10 s.
				// The first loop waits for the device to drop offline, the second for it to
				// return, about 20 s in all.
				for(int i = 0; i < 100 && dev.isOnline(); i++)
					Thread.sleep(100);
				for(int i = 0; i < 100 && !dev.isOnline(); i++)
					Thread.sleep(100);
				System.out.println(serial + ": " + (dev.isOnline() ? "back online" : "still offline"));
				ips.disconnect();
				System.exit(0);
			}
		System.out.println(serial + ": not found");
		ips.disconnect();
		System.exit(1);
	}

	/**
	 * Shows the devices of an IPS (or one saved device) in a list, and opens the editor of the chosen
	 * device in a tab.
	 */
	private static void showWindow(NKTopDeviceImpl ips, INKDevice fileDevice, List<String> open)
	{
		JFrame frame = new JFrame("NK example - " + (ips != null ? ips.getPrimaryIdentifier() : fileDevice.getGDPDeviceInfo().getName()));
		DefaultListModel<INKDevice> devices = new DefaultListModel<INKDevice>();
		JList<INKDevice> deviceList = new JList<INKDevice>(devices);
		// The renderer reads isOnline and getStatusMessage at paint time, so a repaint is enough
		// to show a new status.
		deviceList.setCellRenderer((list, dev, index, selected, focus) -> new javax.swing.DefaultListCellRenderer()
				.getListCellRendererComponent(list, dev.getGDPDeviceInfo().getName() + " (" + dev.getGDPDeviceInfo().getSerialNum() + ")  "
						+ (dev.isOnline() ? dev.getStatusMessage() : "offline"), index, selected, focus));
		JTabbedPane editors = new JTabbedPane();
		NKEditorFactoryService editorFactory = new NKEditorFactoryService();
		// This is shared by the button, the auto-open of listed serials and the saved-device mode.
		// Each call adds a new tab, so opening one device twice gives two tabs.
		Runnable openSelected = () -> {
			INKDevice dev = deviceList.getSelectedValue();
			if(dev != null)
			{
				editors.addTab(dev.getGDPDeviceInfo().getName(), editorFactory.createEditor(dev));
				// The new tab is always the last, at getTabCount() - 1.
				editors.setSelectedIndex(editors.getTabCount() - 1);
			}
		};
		JButton openButton = new JButton("Open editor");
		openButton.addActionListener(e -> openSelected.run());
		JButton rebootButton = new JButton("Reboot");
		rebootButton.addActionListener(e -> {
			if(deviceList.getSelectedValue() != null)
				deviceList.getSelectedValue().reboot();
		});
		JPanel buttons = new JPanel();
		buttons.add(openButton);
		buttons.add(rebootButton);
		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(deviceList), BorderLayout.CENTER);
		left.add(buttons, BorderLayout.SOUTH);
		frame.add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, left, editors));

		if(ips != null)
		{
			ips.addNKDeviceListener(new INKDeviceListener()
			{
				public void deviceAdded(INKDevice dev)
				{
					// The list model and selection are changed only through invokeLater, which
					// keeps Swing work on the event dispatch thread whichever thread the library
					// notifies on.
					SwingUtilities.invokeLater(() -> {
						devices.addElement(dev);
						if(open.contains(dev.getGDPDeviceInfo().getSerialNum()))
						{
							deviceList.setSelectedValue(dev, false);
							openSelected.run();
						}
					});
					// The same listener is added to each new device, so that device's own changes
					// also reach deviceChanged and propertyChanged.
					dev.addNKDeviceListener(this);
				}

				public void deviceRemoved(INKDevice dev)
				{
					SwingUtilities.invokeLater(() -> devices.removeElement(dev));
				}

				public void deviceChanged(INKDevice dev)
				{
					// Only a repaint is needed, because the renderer recomputes each cell's text.
					SwingUtilities.invokeLater(deviceList::repaint);
				}

				public void propertyChanged(INKDevice dev, String property, Object oldValue, Object newValue)
				{
					SwingUtilities.invokeLater(deviceList::repaint);
				}
			});
		}
		else
		{
			devices.addElement(fileDevice);
			// The single file device is selected and its editor opened at once, as there is no
			// listener to add it later.
			deviceList.setSelectedIndex(0);
			openSelected.run();
		}
		// Closing the window ends the JVM, and with it any open connection.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(1100, 700);
		frame.setVisible(true);
	}
}
