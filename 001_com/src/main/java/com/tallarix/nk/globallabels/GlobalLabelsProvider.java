/*
 * Lazily creates one shared provider and hands out its single GlobalLabelsDataFile as the
 * GlobalLabelsData interface.
 */
package com.tallarix.nk.globallabels;

public class GlobalLabelsProvider {

    private static GlobalLabelsProvider instance;

    /**
     * Built with the provider, so every getGlobalLabelsData call returns this same object.
     */
    private GlobalLabelsDataFile dataFile = new GlobalLabelsDataFile();

    private GlobalLabelsProvider() {
        // hide constructor
    }

    public static GlobalLabelsProvider instance() {
        if (instance == null) {
            instance = new GlobalLabelsProvider();
        }
        return instance;
    }

    public GlobalLabelsData getGlobalLabelsData() {
        return dataFile;
    }
}
