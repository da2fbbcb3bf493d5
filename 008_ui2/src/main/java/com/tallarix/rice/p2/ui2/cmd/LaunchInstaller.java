/*
 * Opens the installer dialog from a command, taking connection settings from a command parameter
 * that may hold either an XML string or a ConnectionSettings object; a missing parameter, any
 * other type, or XML that fails to load opens the dialog with null settings.
 */
package com.tallarix.rice.p2.ui2.cmd;

import com.tallarix.common.connection.ConnectionSettings;
import com.tallarix.rice.p2.ui2.ui.InstallerDialog;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;

/**
 * The LaunchInstaller class launches the installer UI.
 */
public class LaunchInstaller extends AbstractHandler {
	public static final String CMD_ID = "com.tallarix.rice.p2.ui2.cmd.LaunchInstaller";

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object cs = event.getParameters().get(CMD_ID+".param.connectionSettings");

		if (cs instanceof String) {
			try {
				cs = ConnectionSettings.loadFromXML(new ByteArrayInputStream(((String)cs).getBytes("UTF-8")));
			} catch (IOException e) {
				// On failure cs stays a String, so the check below sends it to the null-settings
				// branch.
				e.printStackTrace();
			}
		}

		if (cs instanceof ConnectionSettings) {
			InstallerDialog dlg = new InstallerDialog();
			dlg.showDialog((ConnectionSettings) cs);
		} else {
			InstallerDialog dlg = new InstallerDialog();
			dlg.showDialog(null);
		}

		return null;
	}

}
