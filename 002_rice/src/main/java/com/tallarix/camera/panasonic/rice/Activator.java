package com.tallarix.camera.panasonic.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the Panasonic camera plug-in.
 */
public class Activator extends AbstractUIPlugin {
}
