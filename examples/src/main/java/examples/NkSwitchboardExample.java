package examples;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.nk.globallabels.GlobalLabelsDataFile;
import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.nk.globallabels.LabelEditorPanel;
import com.tallarix.nk.model.NKTopDeviceImpl;
import com.tallarix.nk.vcp.NkVct;
import com.tallarix.nk.vcp.options.NKVCPModel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The NK library's switchboard example: the host's part of the switchboard (virtual control panel) of the
 * NK routers behind an IPS, its per-IPS settings (the gear button) and the global labels editor.
 * <pre>
 * NkSwitchboardExample ADDRESS PORT [LABELS.csv [CACHE-FOLDER]]
 * </pre>
 * The switchboard settings are kept in CACHE-FOLDER (default ~/.nk-switchboard), one IPS-&lt;serial&gt;.nks
 * each; the global labels are read from LABELS.csv when given, and the editor's buttons open and save
 * another labels file.
 */
public class NkSwitchboardExample
{
	public static void main(String[] args) throws Exception
	{
		if(args.length < 2 || args.length > 4)
		{
			System.err.println("usage: NkSwitchboardExample ADDRESS PORT [LABELS.csv [CACHE-FOLDER]]");
			System.exit(2);
		}
		GlobalLabelsDataFile labels = (GlobalLabelsDataFile)GlobalLabelsProvider.instance().getGlobalLabelsData();
		if(args.length > 2 && new File(args[2]).isFile())
			labels.readFile(new File(args[2]), true);
		NKVCPModel.getDefault().setCacheDirectory(args.length > 3 ? new File(args[3])
				: new File(System.getProperty("user.home"), ".nk-switchboard"));

		ConnectionSettings settings = new ConnectionSettings("MANUAL");
		settings.setPersistentSetting("address", args[0]);
		settings.setPersistentSetting("port", args[1]);
		settings.setPersistentSetting("node-id", "IPS " + args[0] + ":" + args[1]);
		NKTopDeviceImpl ips = new NKTopDeviceImpl(settings);
		SwingUtilities.invokeAndWait(() -> showWindow(ips, labels));
		ips.connect(false);
	}

	private static void showWindow(NKTopDeviceImpl ips, GlobalLabelsDataFile labels)
	{
		JFrame frame = new JFrame("NK switchboard example - " + ips.getPrimaryIdentifier());
		NkVct switchboard = new NkVct();
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Switchboard", switchboard);
		tabs.addTab("Global labels", labelsEditor(labels));
		frame.add(tabs);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				switchboard.close();
				ips.disconnect();
				System.exit(0);
			}
		});
		frame.setSize(1100, 750);
		frame.setVisible(true);
	}

	/**
	 * The global labels editor over the labels data, with the buttons that open and save its file.
	 */
	private static JPanel labelsEditor(GlobalLabelsDataFile labels)
	{
		LabelEditorPanel editor = new LabelEditorPanel(labels.getSourceModel(), labels.getDestModel(), labels.getResourceTypeModel(),
				labels.getResourceClassModel());
		JFileChooser chooser = new JFileChooser(labels.getCurrentFile());
		JButton open = new JButton("Open labels...");
		open.addActionListener(e -> {
			if(chooser.showOpenDialog(editor) == JFileChooser.APPROVE_OPTION)
				fileAction(editor, () -> labels.readFile(chooser.getSelectedFile(), true));
		});
		JButton save = new JButton("Save labels");
		JButton saveAs = new JButton("Save labels as...");
		save.addActionListener(e -> {
			if(labels.getCurrentFile() == null)
				saveAs.doClick();
			else
				fileAction(editor, () -> labels.saveFile(null, true));
		});
		saveAs.addActionListener(e -> {
			if(chooser.showSaveDialog(editor) == JFileChooser.APPROVE_OPTION)
				fileAction(editor, () -> labels.saveFile(chooser.getSelectedFile(), true));
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(open);
		buttons.add(save);
		buttons.add(saveAs);
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(buttons, BorderLayout.NORTH);
		panel.add(editor, BorderLayout.CENTER);
		return panel;
	}

	private interface FileAction
	{
		void run() throws IOException;
	}

	private static void fileAction(JPanel owner, FileAction action)
	{
		try
		{
			action.run();
		}
		catch(IOException | RuntimeException ex)
		{
			JOptionPane.showMessageDialog(owner, ex.toString(), "Labels file", JOptionPane.ERROR_MESSAGE);
		}
	}
}
