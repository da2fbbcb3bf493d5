/*
 * Home panel, always page 0, which after the base init calls asyncAddData to fill itself.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;

public class GDPHomePage extends GDPDataPanel2
{
	public GDPHomePage(INKDevice dev, GDPDataEditor topComp)
	{
		super(dev, 0, topComp);	
	}
	
	@Override
	public void init()
	{
		super.init();
		asyncAddData(); 
    }
}
