/*
 * Builds the header shown above a device's data editor. On the left is a large title with the
 * device family name and device type, with a serial and version line under it. On the right is a
 * titled "Device Details" grid that pairs each element name with its editor component. The
 * constructor stores the page data, the device info and the editor, then calls init once to build
 * everything. If the page data is null, the panel shows only an error label and logs the case. The
 * family name comes from a non-empty "FamilyName" string in the hidden group if there is one,
 * otherwise from the device info.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPString;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.ResizableGridLayout;
import com.tallarix.phoenix.gdpdatasupport.gdpdefaultcomponents.VerticalLayout;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

public class GDPHeaderPanel extends JPanel
{
	/**
	 * Source of the device-details and hidden groups; when null, init takes the error path and
	 * nothing else is built.
	 */
	private GDPPageData data;
	/**
	 * Passed to each element's getDefaultComponent, so every editor component created here is
	 * bound to this editor.
	 */
	protected GDPDataEditor topComp;
	/**
	 * Read for the serial number, the version and the fallback family and device type names, only
	 * on the non-null data path.
	 */
	protected GDPDeviceInfo info;
	
	private JPanel innerPanel;
	private JScrollPane scrollPane;
	private JPanel detailsPanel;
	
	// GUI
	private JLabel jLabelTitle;
	protected JPanel jPanelTitle;
	
	private Color headingTextColour = Color.WHITE;
	
	/**
	 * All three fields are assigned before init runs because init reads each of them.
	 */
	public GDPHeaderPanel(GDPPageData data, GDPDeviceInfo info, GDPDataEditor topComp)
	{
		this.data = data;
		this.topComp = topComp;
		this.info = info;
		init();
	}
	
	/**
	 * Gives the named element's editor component, or null when the page data has no element with
	 * that name.
	 */
	private JComponent getComp(GDPPageData data, String name)
	{
		GDPElement el = data.getByName(name);
		if(el != null)
		{
			return el.getDefaultComponent(topComp);
		}
		return null;
	}
	
	public void init()
	{
		this.setLayout(new BorderLayout());
		
		innerPanel = new JPanel();
		innerPanel.setOpaque(false);
		innerPanel.setLayout(new BorderLayout(0,0)); // No gaps in inner panel
		
		detailsPanel = new JPanel();
		if(data != null)
		{
			// Get the device details group
			GDPElement[] elements = data.getGDPGroup(GDPProtocol.GDP_GROUP_DEVICE_DETAILS);
			int numElements = elements.length;
			
			// even numbering
			if(numElements % 2 != 0)
				numElements++;
	
			// Four columns hold two label/component pairs per row, so the element count is rounded
			// up to even and halved. For example, 5 elements become 6, which gives 3 rows of 4
			// cells: 10 cells are filled and the two blank labels below fill the last two.
			detailsPanel.setLayout(new ResizableGridLayout(numElements/2,4,8,8));
			
			for(int i = 0; i < elements.length; i++)
			{
				JLabel label = new JLabel();
				// An element with an empty name still gets a blank label, which keeps each
				// component beside its own label in the grid.
				if(!elements[i].getName().isEmpty())
					label.setText(elements[i].getName() + ":");
				detailsPanel.add(label);
				JComponent comp = elements[i].getDefaultComponent(topComp);
				// Made transparent so the panel background shows through the editor components.
				comp.setOpaque(false);
				detailsPanel.add(comp);
			}
	
			// True only when the count was odd and was rounded up above.
			if(numElements != elements.length)
			{
				detailsPanel.add(new JLabel(""));
				detailsPanel.add(new JLabel(""));
			}
			
			// Put the whole thing in a border
			TitledBorder titleBorder = BorderFactory.createTitledBorder("Device Details");
			// Bolds the look-and-feel title font; the null check skips this when no title font is
			// supplied.
			if(titleBorder.getTitleFont() != null) titleBorder.setTitleFont(titleBorder.getTitleFont().deriveFont(Font.BOLD));
			
			detailsPanel.setBorder(titleBorder);
	
			// Create the JLabel displaying the device details, using the family name from the
			// page data if available, and otherwise whatever info arrives from the device
			jLabelTitle = new SmoothLabel();
			jPanelTitle = new JPanel();
			jPanelTitle.setLayout(new VerticalLayout(0));
			
			// Family name in 30pt bold italic, with the device type centred on a second line in
			// 16pt bold.
			jLabelTitle.setText("<html> <span style=\"font-size:30pt; font-style:italic;  font-weight:bold\">" + getFamilyName() + "</span>"
					+ "<br> \n<center><span style=\"font-weight:bold; font-size:16pt;\">" + getDeviceTypeName() + "</span>");
			jPanelTitle.add(jLabelTitle);
		
			// Add a little width to the label to stop it cutting off
			int w = jLabelTitle.getPreferredSize().width+10;
			int h = jLabelTitle.getPreferredSize().height;
			jLabelTitle.setPreferredSize(new Dimension(w, h));
			
			// Add serial number and version info
			new DecimalFormat("##.00");
			// The minor version is padded to two digits: major 2 with minor 5 gives "2.05", and
			// minor 12 gives "2.12".
			String verString = info.getMajorVersion() + ".";
			if(info.getMinorVersion() < 10) verString += "0";
			verString += info.getMinorVersion();
			
			String serVer = "Serial Num: " + info.getSerialNum() + "    " + "Version: " + verString; 
					
			JLabel serVerLabel = new JLabel(serVer);
			jPanelTitle.add(serVerLabel);
			jPanelTitle.setOpaque(false);
			
			// Both labels take the look-and-feel Panel.foreground colour so they match the theme.
			serVerLabel.setForeground(UIManager.getDefaults().getColor("Panel.foreground"));
			jLabelTitle.setForeground(UIManager.getDefaults().getColor("Panel.foreground"));
			
			innerPanel.add(jPanelTitle, BorderLayout.CENTER);
			
			// An empty device-details group leaves numElements at 0, so no empty bordered box is
			// added.
			if(numElements > 0)
				innerPanel.add(detailsPanel, BorderLayout.EAST);
			
			add(innerPanel, BorderLayout.CENTER);
		}
		else
		{
			add(new JLabel("Unable to fetch device data"));
			DebugLog.addMessage("GDPHeaderPanel.init() - data is null");
		}
	}
	
	///////////// HEADER //////////////////////////////////////////////////////////////////////
	private class SmoothLabel extends JLabel
	{
	    public SmoothLabel()
	    {
	        super();
	    }
	    public SmoothLabel(String text)
	    {
	        super(text);
	    }
	    /**
	     * Antialiasing is turned on before the JLabel paints, so the large title text is drawn
	     * smoothly.
	     */
	    @Override
	    public void paintComponent(Graphics g)
	    {
	        Graphics2D g2 = (Graphics2D)g;
	        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);    
	        super.paintComponent(g);
	    }
	}
	
	// Looks for a non-empty "FamilyName" string element in the hidden group,
	// falling back to the family name reported by the device
	protected String getFamilyName()
	{
		GDPElement[] hiddenGroup = data.getGDPGroup(GDPProtocol.GDP_GROUP_HIDDEN);
		
		// Search for the element!
		if(hiddenGroup.length != 0)
		{
			for(GDPElement el : hiddenGroup)
			{
				// An element must be non-null, named "FamilyName" and a GDPString; the first one
				// that also has a non-empty String value wins.
				if(el != null && el.getName().equals("FamilyName") && el instanceof GDPString)
				{
					GDPString strel = (GDPString) el;
					Object val = strel.getValue();
					if(val != null && val instanceof String && !((String) val).isEmpty())
					{
						return (String) val;
					}
				}
			}
		}
		
		// If element is not found, then return the original GDP device family name
		return info.getFamilyName();
	}
	
	/**
	 * Always taken from the device info; no page-data override is checked.
	 */
	protected String getDeviceTypeName()
	{
		return info.getDeviceTypeName();
	}
	
	// Logs when the panel is finalized
	@Override
	protected void finalize() throws Throwable 
	{
		super.finalize();
		// Logs the collected instance's hash in hex, which can be matched against other log lines
		// for the same panel.
		DebugLog.addMessage("GDPHeaderPanel.finalize() "+Integer.toHexString(this.hashCode()));
	}
	
}
