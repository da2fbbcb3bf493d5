/*
 * Builds a small left-aligned panel holding one label that shows a GDPAlarm's message beside a
 * coloured radio icon chosen by the alarm's urgency. The constructor lays out the label first,
 * then looks up the icon on the class path and fills in the text. The no-argument constructor
 * shows a freshly created GDPAlarm.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents;

import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPAlarm;
import com.tallarix.tbusprotocols.DebugLog;

import java.awt.FlowLayout;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows an alarm message with an icon coloured by its urgency.
 */
public class GDPAlarmDefaultComponent extends JPanel
{
    GDPAlarm data;

    public GDPAlarmDefaultComponent()
    {
        this(new GDPAlarm());
    }

    public GDPAlarmDefaultComponent(GDPAlarm data)
    {
        initComponents();
        String imagePath = "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/";

        // Urgency 0 to 3 maps to green, yellow, orange and red; any other value adds no file name
        // to the folder path.
        switch (data.getUrgency())
        {
            case 0:
                imagePath += "green-radio.png";
                break;
            case 1:
                imagePath += "yellow-radio.png";
                break;
            case 2:
                imagePath += "orange-radio.png";
                break;
            case 3:
                imagePath += "red-radio.png";
                break;
        }

        URL url = getClass().getResource(imagePath);
        // The icon is set only when the resource is found, so a missing image leaves a label with
        // text only.
        if (url != null)
        {
            ImageIcon icon = new ImageIcon(url);
            messageLabel.setIcon(icon);
        }
        messageLabel.setText(data.getMessage());
    }

    private void initComponents()
    {
        messageLabel = new JLabel();
        setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

        messageLabel.setText("jLabel1");
        add(messageLabel);
    }

    public void setOpaque(boolean isOpaque)
    {
        super.setOpaque(isOpaque);
    }

    protected void finalize() throws Throwable
    {
        super.finalize();
        // Logs the panel's name when it is garbage collected, which helps trace when alarm panels
        // are released.
        DebugLog.addMessage("Alarm " + getName() + " finalized");
    }

    private JLabel messageLabel;
}
