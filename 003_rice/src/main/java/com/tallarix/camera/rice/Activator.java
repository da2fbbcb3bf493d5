package com.tallarix.camera.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the ACID camera plug-in.
 */
public class Activator extends AbstractUIPlugin
{
}
