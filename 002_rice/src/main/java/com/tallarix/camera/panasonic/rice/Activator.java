package com.tallarix.camera.panasonic.rice;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the Panasonic camera plug-in.
 */
public class Activator extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.tallarix.camera.panasonic.rice";

    private static Activator plugin;

    /**
     * Constructs the plug-in, the shared instance.
     */
    public Activator() {
        plugin = this;
    }

    /**
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }
}
