/*
 * Numbered sub-page panel that, after the base init, shows a waiting label at the top.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.nk.model.INKDevice;

import java.awt.BorderLayout;

import javax.swing.JLabel;

public class GDPSubPage extends GDPDataPanel2
{
	private static final long serialVersionUID = 1L;

	public GDPSubPage(INKDevice dev, int pageNum, GDPDataEditor topComp)
	{
		super(dev, pageNum, topComp);	
	}
	
	@Override
	public void init()
	{
		super.init();
		// Unlike the home page, this init starts no data load; it only adds the placeholder label.
		add(new JLabel("Loading device data, please wait..."), BorderLayout.NORTH);
		// Let that display
		this.revalidate();
    }
}
