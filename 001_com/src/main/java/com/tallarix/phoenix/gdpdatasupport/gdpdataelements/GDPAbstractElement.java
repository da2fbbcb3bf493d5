/*
 * Default GDPElement that stores name, display name, description, help ID, device info, page and
 * group. Cloning, the editor component, the icon base and the simple-field query get null or fixed
 * answers that subclasses override. createFullName joins the device info and placement fields into
 * one dotted, upper-case key.
 */
package com.tallarix.phoenix.gdpdatasupport.gdpdataelements;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.editor.GDPDataEditor;

import javax.swing.JComponent;

public abstract class GDPAbstractElement implements GDPElement
{
    private String displayName, description, helpCtxID;
    private GDPDeviceInfo info;
    private String name;
    private String page, group;

    @Override
    public GDPElement createClone()
    {
        // Returns no clone and throws nothing by default; element types that support copying
        // override this.
        return null;
    }

    @Override
    public JComponent getDefaultComponent(GDPDataEditor topComp)
    {
        return null;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean isSimpleField()
    {
        // Every element counts as a simple field unless a subclass says otherwise.
        return true;
    }
    
    @Override
    public String getIconBase()
    {
        return null;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getDescription()
    {
        return description;
    }

    public void setHelpCtxID(String helpCtxID)
    {
        this.helpCtxID = helpCtxID;
    }

    public String getHelpCtxID()
    {
        return helpCtxID;
    }

    public GDPDeviceInfo getDeviceInfo()
    {
        return info;
    }
    
    public void setGDPDeviceInfo(GDPDeviceInfo info)
    {
        this.info = info;
    }
    
    @Override
    public String getPage()
    {
        return page;
    }
    
    @Override
    public void setPage(String page)
    {
        this.page = page;
    }
    
    @Override
    public String getGroup()
    {
        return group;
    }
    
    @Override
    public void setGroup(String group)
    {
        this.group = group;
    }
    
    /**
     * A null page falls back to HOME and a null group to NO_GROUP, but device info, its family and
     * type names, and the element name must all be non-null. Each part is upper-cased in the
     * default locale and every single space becomes an underscore. For example, family "Power
     * Supply", type "PS 100", a null page, group "Main Out" and name "volt level" give
     * POWER_SUPPLY.PS_100.HOME.MAIN_OUT.VOLT_LEVEL.
     */
    public String createFullName()
    {
        String page = getPage();
        if (page == null)
        {
            page = "HOME";
        }

        String group = getGroup();
        if (group == null)
        {
            group = "NO_GROUP";
        }
        
        return getDeviceInfo().getFamilyName().toUpperCase().replaceAll(" ", "_") + "." +
            getDeviceInfo().getDeviceTypeName().toUpperCase().replaceAll(" ", "_") + "." +
            page.toUpperCase().replaceAll(" ", "_") + "." +
            group.toUpperCase().replaceAll(" ", "_") + "." +
            getName().toUpperCase().replaceAll(" ", "_");
    }
}
