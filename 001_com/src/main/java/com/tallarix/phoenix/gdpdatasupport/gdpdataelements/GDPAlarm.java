/*
 * Alarm element that keeps a class, state, urgency and message text, can be copied together with
 * its common fields, offers a Swing view, and writes itself into a byte buffer for the GDP
 * protocol. getGDPItemBytesLength predicts exactly how many bytes getGDPItemBytes writes, so a
 * caller can size the buffer first.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.GDPAlarmDefaultComponent;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import javax.swing.JComponent;


public class GDPAlarm extends GDPAbstractElement
{
    private int classEnum;
    private int state;
    private int urgency;
    private String message;

    public GDPAlarm()
    {
    }
    
    public GDPAlarm(int classEnum, int state, int urgency, String message)
    {
        this.classEnum = classEnum;
        this.state = state;
        this.urgency = urgency;
        this.message = message;
    }
    
    @Override
    public GDPElement createClone()
    {
        // Copies the message text, so message must not be null at this point.
        GDPAlarm clone = new GDPAlarm(classEnum, state, urgency, new String(message));
        clone.setName(getName());
        clone.setPage(getPage());
        clone.setGroup(getGroup());
        clone.setGDPDeviceInfo(getDeviceInfo());
        return clone;
    }

    public int getClassEnum()
    {
        return classEnum;
    }

    public int getState()
    {
        return state;
    }

    public int getUrgency()
    {
        return urgency;
    }

    public String getMessage()
    {
        return message;
    }

    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return new GDPAlarmDefaultComponent(this);
    }

    public String getIconBase()
    {
        return "/com/tallarix/phoenix/gdpdatasupport/images/dataelements/alarmIcon";
    }

    /**
     * zeroValue has no effect because an alarm has no value to blank. The layout is name length
     * byte, name, type byte, class and state as two bytes each with the high byte first, urgency
     * byte, message length byte, then the message.
     */
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue)
    {
        int startingPos = pos;
        
        buf[pos++] = (byte) getName().length();
        byte[] nameArray = getName().getBytes();
        System.arraycopy(nameArray, 0, buf, pos, nameArray.length);
        pos += nameArray.length;
        
        // element type: alarm
        buf[pos++] = GDPProtocol.GDP_ALARM;
        // Only the low 16 bits survive, e.g. class 0x0102 is written as 0x01 then 0x02.
        buf[pos++] = (byte) (getClassEnum() >> 8);
        buf[pos++] = (byte) getClassEnum();
        buf[pos++] = (byte) (getState() >> 8);
        buf[pos++] = (byte) getState();
        buf[pos++] = (byte) getUrgency();
        
        buf[pos++] = (byte) getMessage().length();
        byte[] messageArray = getMessage().getBytes();
        System.arraycopy(messageArray, 0, buf, pos, messageArray.length);
        pos += messageArray.length;
        
        return pos - startingPos; 
    }

    public int getGDPItemBytesLength(boolean zeroValue)
    {
        int numBytes = 0;
        numBytes = getName().length() + 1;
        // Type byte, two class bytes, two state bytes and one urgency byte; name "A" with message
        // "hi" totals 2 + 6 + 3 = 11.
        numBytes += 1 + 2 + 2 + 1;
        numBytes += 1 + getMessage().length();
        return numBytes;
    }

}
