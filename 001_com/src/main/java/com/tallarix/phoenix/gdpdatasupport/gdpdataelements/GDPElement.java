/*
 * Base contract for every GDP element: name, device info, page and group placement, cloning, an
 * editor component, an icon base, and a byte encoding that takes a zeroValue flag for both its
 * length and its bytes.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;

import javax.swing.JComponent;


public interface GDPElement
{
    /**
     * Implementers may drop the checked exception, as GDPAbstractElement's override does.
     */
    public GDPElement createClone() throws CloneNotSupportedException;
    public JComponent getDefaultComponent(GDPDataEditor gdpControlSurface);
    
    public String getName();
    public void setName(String name);
    
    public boolean isSimpleField();
    public GDPDeviceInfo getDeviceInfo();
    
    public String getIconBase();
    public void setGDPDeviceInfo(GDPDeviceInfo info);
    
    public String getPage();
    public void setPage(String page);

    public String getGroup();
    
    public void setGroup(String group);
    
    public int getGDPItemBytes(byte[] buf, int pos, boolean zeroValue);
    
    
    public int getGDPItemBytesLength(boolean zeroValue);
}
