package com.tallarix.rice.keymaps;

import org.eclipse.osgi.util.NLS;

/**
 * The texts of the keymap import, read from <code>messages.properties</code> beside this class.
 */
public class KeymapMessages extends NLS {
	private static final String BUNDLE_NAME = "com.tallarix.rice.keymaps.messages"; //$NON-NLS-1$

	/** Tooltip of a preview row; <code>%s</code> is the name of the binding's context. */
	public static String KeymapImportDialog_TreeViewerTooltipText;
	public static String KeymapImportDialog_Title;
	public static String KeymapImportDialog_MainMessage;
	public static String KeymapImportDialog_Label_SelectImportSource;
	public static String KeymapImportDialog_BrowseButtonTooltipText;
	public static String KeymapImportDialog_Label_PreviewResults;
	public static String KeymapImportDialog_Column_Command;
	public static String KeymapImportDialog_Column_OldBinding;
	public static String KeymapImportDialog_Column_NewBinding;
	public static String KeymapImportDialog_FilterUnboundButtonText;
	public static String KeymapImportDialog_ImportFileDialog_Title;

	static {
		NLS.initializeMessages(BUNDLE_NAME, KeymapMessages.class);
	}

	private KeymapMessages() {
	}
}
