package com.tallarix.camera.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the ACID camera plug-in.
 */
public class Activator extends AbstractUIPlugin
{
    public static final String PLUGIN_ID = "com.tallarix.camera.rice";

    private static Activator plugin;

    /**
     * Construct the plug-in, the shared instance.
     */
    public Activator()
    {
        plugin = this;
    }

    /**
     * Get the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault()
    {
        return plugin;
    }
}
