/*
 * Declares indexed read access to each entry's resource class, resource type, source label and
 * destination label. It also declares setters for the two labels only, whole-column array getters,
 * and three groups of Swing ChangeListener registration.
 */
package com.tallarix.nk.globallabels;

import javax.swing.event.ChangeListener;

public interface GlobalLabelsData {

    public String getResourceClass(int num);

    public String getResourceType(int num);

    public String getSrcLabel(int num);

    public String getDestLabel(int num);


    public void setSrcLabel(int num, String label);

    public void setDestLabel(int num, String label);



    public String[] getResourceClasses();

    public String[] getResourceTypes();

    public String[] getDestLabels();

    public String[] getSourceLabels();


    /**
     * Each listener group pairs an add with a remove that takes the listener to unregister.
     */
    public void addResourceLabelListener(ChangeListener l);

    public void removeResourceLabelListener(ChangeListener l);


    public void addSourceChangeListener(ChangeListener l);

    public void removeSourceChangeListener(ChangeListener l);


    public void addDestChangeListener(ChangeListener l);

    public void removeDestChangeListener(ChangeListener l);

}
