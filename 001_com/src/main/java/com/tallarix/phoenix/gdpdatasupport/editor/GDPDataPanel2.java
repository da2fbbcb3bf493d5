/*
 * Lays out an editor form for one device page. createPanel walks the page's groups and their
 * elements and drops those filtered by the ignore and whitelist lists. For each remaining element
 * it takes a registered custom editor, falling back to the element's default component, and places
 * header, name-label and editor rows on a two-column GridBagLayout. That form is centered between
 * stretching filler panels inside a scroll pane. Callers register custom editors, ignored names
 * and groups, and whitelisted groups before the panel is built; the lists exist once the
 * constructor returns.
 */
package com.tallarix.phoenix.gdpdatasupport.editor;

import com.tallarix.common.lnf.UIUtils;
import com.tallarix.nk.model.INKDevice;
import com.tallarix.phoenix.gdpdatasupport.GDPGroup;
import com.tallarix.phoenix.gdpdatasupport.GDPPageData;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSeparatorUI;

public class GDPDataPanel2 extends AbstractGDPDataPanel {

	private static final long serialVersionUID = -5351604708634071740L;

	private GDPGroup[] groups;
	private JScrollPane scrollPane;
	private ArrayList<String> ignoreElements;
	private ArrayList<Integer> ignoreGroups;
	private ArrayList<Integer> whiteListGroups;
	private ArrayList<CustomElementEditor> customElementEditors;

	/**
	 * Returns the same component for every element it is asked about.
	 */
	protected class DefaultElementEditorComponent implements ICustomElementEditorComponent {
		public JComponent	comp;
		
		public DefaultElementEditorComponent(JComponent comp) {
			this.comp	=	comp;
		}
		
		@Override
		public JComponent getCustomEditor(GDPElement el) {
			return comp;
		}
		
	}
	
	protected interface ICustomElementEditorComponent {
		/**
		 * Return the custom editor. This will be called in the AWT thread<br>
		 * @param e the element to edit
		 * @return the editor component
		 */
		public JComponent getCustomEditor(GDPElement e);
	}
	
	/**
	 * matchAllGroups stays true until setGroupEnum is called, so an entry without a group matches
	 * its element name in any group.
	 */
	private class CustomElementEditor {
		private ICustomElementEditorComponent customEditor;
		private String elementName;
		private boolean showName;
		private int groupEnum;
		private boolean matchAllGroups = true;
		public boolean isMatchAllGroups(){
			return matchAllGroups;
		}
		/**
		 * @return the groupEnum
		 */
		public int getGroupEnum() {
			return groupEnum;
		}
		/**
		 * @param groupEnum the groupEnum to set
		 */
		public void setGroupEnum(int groupEnum) {
			this.groupEnum = groupEnum;
			matchAllGroups = false;
		}
		/**
		 * @param elem the element to edit
		 * @return the editor component
		 */
		public JComponent getCustomEditor(GDPElement elem) {
			return customEditor.getCustomEditor(elem);
		}
		/**
		 * @param customEditor the customEditor to set
		 */
		public void setCustomEditor(ICustomElementEditorComponent customEditor) {
			this.customEditor = customEditor;
		}
		/**
		 * @return the elementName
		 */
		public String getElementName() {
			return elementName;
		}
		/**
		 * @param elementName the elementName to set
		 */
		public void setElementName(String elementName) {
			this.elementName = elementName;
		}
		/**
		 * @return the showName
		 */
		public boolean isShowName() {
			return showName;
		}
		/**
		 * @param showName the showName to set
		 */
		public void setShowName(boolean showName) {
			this.showName = showName;
		}
	}
	
	/**
	 * Group-specific variant: the editor is used only for elements of the group with this enum.
	 */
	public void addCustomElementEditor(JComponent customEditor, int groupEnum, String elementName,
			boolean showName) {
		CustomElementEditor element = new CustomElementEditor();
		element.setCustomEditor(new DefaultElementEditorComponent(customEditor));
		element.setElementName(elementName);
		element.setShowName(showName);
		element.setGroupEnum(groupEnum);
		customElementEditors.add(element);
	}

	/**
	 * Applies to every element with this name, whatever its group.
	 */
	public void addCustomElementEditor(JComponent customEditor, String elementName,
			boolean showName) {
		CustomElementEditor element = new CustomElementEditor();
		element.setCustomEditor(new DefaultElementEditorComponent(customEditor));
		element.setElementName(elementName);
		element.setShowName(showName);
		customElementEditors.add(element);
	}
	
	protected void addCustomElementEditor(ICustomElementEditorComponent customEditor,
			String elementName, boolean showName) {
		CustomElementEditor element = new CustomElementEditor();
		element.setCustomEditor(customEditor);
		element.setElementName(elementName);
		element.setShowName(showName);
		customElementEditors.add(element);
	}

	public void removeCustomElementEditors(){
		customElementEditors.clear();
	}
	
	public GDPDataPanel2(INKDevice device, int pageNum, GDPDataEditor topComp) {
		super(device, pageNum, topComp);
	}

	/**
	 * Runs from the superclass constructor. Device-details and hidden groups start out ignored,
	 * but ignoreGroups is only consulted while the whitelist is empty.
	 */
	public void init() {
		ignoreElements = new ArrayList<String>();
		ignoreGroups = new ArrayList<Integer>();
		whiteListGroups = new ArrayList<Integer>();

		ignoreGroups.add(new Integer(GDPProtocol.GDP_GROUP_DEVICE_DETAILS));
		ignoreGroups.add(new Integer(GDPProtocol.GDP_GROUP_HIDDEN));

		customElementEditors = new ArrayList<CustomElementEditor>();
	}

	/**
	 * Column 0, row 1, weight 1.0 both ways, left-aligned, no fill, with a 5-pixel right inset.
	 * Callers overwrite gridx and gridy for each cell.
	 */
	protected GridBagConstraints getNewGridBagConstraints() {
		return new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
				GridBagConstraints.LINE_START, GridBagConstraints.NONE,
				new Insets(1, 0, 1, 5), 0, 0);
	}

	@Override
	protected JComponent createPanel() {
		DebugLog.addMessage("GDPDataPanel2.createPanel() called");
		GDPPageData data = getData();
		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());
		int gridX = 0;
		int gridY = 0;
		
		// A page without groups yields an empty form, still wrapped in the scroll pane.
		if(data.hasGroups()){
			groups=data.getGdpGroups();
			boolean firstGroup = true;
			for (int num = 0; num < groups.length; num++) {
				GDPGroup currentGroup = groups[num];
				
				if(!ignoreGroup(currentGroup)){
					GDPElement[] elements = currentGroup.getElements();
					if (elements != null) {
						
						GridBagConstraints gbc = getNewGridBagConstraints();
						gbc.gridx = gridX;
						gbc.gridy = gridY;
						// Group headers span both the label column and the editor column.
						gbc.gridwidth=2;
						gridY++;
						
						gbc.fill=GridBagConstraints.HORIZONTAL;
						gbc.weightx=1;
						
						// Only the first shown group can get a separator: it is used when the name
						// is empty or the enum is 0xffff. Every later group gets a label with a
						// 10-pixel top gap, even when its name is empty.
						if(firstGroup){ 
							firstGroup=false;
							if (currentGroup.getGroupName().length() > 0
									&& currentGroup.getGroupEnum() != 0xffff
									) { // No group
								
								JLabel label = new JLabel(currentGroup.getGroupName()); 
								
								UIUtils.formatHeader(label);
								
								panel.add(label,gbc);
							}
							else{
								
								JSeparator sep = new JSeparator();
								sep.setUI(new BasicSeparatorUI());
								
								
								panel.add(sep,gbc);
							}
						}
						else{
							gbc.insets= new Insets(10, 0, 1, 5);
							JLabel label = new JLabel(currentGroup.getGroupName()); 
							
							UIUtils.formatHeader(label);
							panel.add(label,gbc);
						}
						
						for (int i = 0; i < elements.length; i++) {
							GDPElement element = elements[i];

							if (!ignoreThisElement(element)) {

								// Use the custom editor
								JComponent component	=	getCustomElementEditor(
										currentGroup,
										element);
								
								// If no custom editor, just use the default
								if(component==null){
									component	=	element
											.getDefaultComponent(getTopComp());
								}
								
								if (component != null) {
									// Defaults to true unless a custom-editor entry with this name
									// says otherwise.
									if (isShowName(element)) {
										
										// Non-simple fields anchor their label NORTHEAST so it
										// aligns with the top of a tall editor. They advance gridY
										// here and again below, so starting at row 3 the next
										// element lands on row 5.
										if(!element.isSimpleField()){
											gbc = getNewGridBagConstraints();
											gbc.gridx = 0;
											gbc.gridy = gridY;
											
											JLabel label = new JLabel();
											label.setHorizontalAlignment(SwingConstants.RIGHT);
											label.setText(element.getName());
									
											gbc.anchor = GridBagConstraints.NORTHEAST;

											panel.add(label, gbc);

											gbc = getNewGridBagConstraints();
											gbc.gridx = 1;
											gbc.gridy = gridY;
											gridY++;
											panel.add(component, gbc);
										}
										else{
											
											// Simple fields keep their label LINE_END, vertically
											// centered beside the editor on the same row.
											gbc = getNewGridBagConstraints();
											gbc.gridx = 0;
											gbc.gridy = gridY;
											
											JLabel label = new JLabel();
											label.setHorizontalAlignment(SwingConstants.RIGHT);
											label.setText(element.getName());
									
											gbc.anchor = GridBagConstraints.LINE_END;

											panel.add(label, gbc);

											gbc = getNewGridBagConstraints();
											gbc.gridx = 1;
											gbc.gridy = gridY;
											panel.add(component, gbc);
										}
									} else {
										// Without a name the editor still goes in column 1,
										// leaving column 0 empty on that row.
										gbc = getNewGridBagConstraints();
										gbc.gridx = 1;
										gbc.gridy = gridY;

										panel.add(component, gbc);
									}
									if (!component.isOpaque()) {
										DebugLog.addMessage("TRANSLUCENT COMPONENT: "
												+ component.getClass());
									}
									
									gridY ++;
								}
							}
						}
					}
				}
			}
		}
		
		for (int i = 0; i < panel.getComponentCount(); i++) {
		}
		
		// The fillers in columns 0 and 2 share the horizontal slack equally, keeping the form
		// centered. The row-2 filler takes all vertical slack, so the form sits at the top.
		ScrollableJPanel	sPanel	=	new ScrollableJPanel();
		sPanel.setLayout(new GridBagLayout());

		sPanel.add(new JPanel(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
		sPanel.add(panel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
		sPanel.add(new JPanel(), new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );
	
		sPanel.add(new JPanel(), new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0) );

		
		scrollPane =new JScrollPane();
		scrollPane.setViewportView(sPanel);
		scrollPane.setBorder(null);
		
		return scrollPane;
	}

	/**
	 * Device details are rejected before any list is checked, even if whitelisted. With a
	 * non-empty whitelist only listed groups pass: whitelist {5} shows group 5 and hides group 7
	 * whether or not 7 is ignored. A NullPointerException caught here makes the group shown.
	 */
	protected boolean ignoreGroup(GDPGroup group) {
		if (group.getGroupEnum() == GDPProtocol.GDP_GROUP_DEVICE_DETAILS)
			return true;

		try {
			if (!whiteListGroups.isEmpty()) {
				// Unboxing a null entry throws the NullPointerException caught below.
				for (int groupEnum : whiteListGroups) {
					if (groupEnum == group.getGroupEnum())
						return false;
				}
				return true;
				// Cannot have BOTH whitelisted and ignored
			} else {
				for (Integer elem : ignoreGroups) {
					if (elem.intValue() == group.getGroupEnum())
						return true;
				}
				return false;
			}
		}catch (NullPointerException e){
			DebugLog.addMessage("ignoreGroups npe: " + Integer.toHexString(this.hashCode()));
		}
		return false;
	}
	
	public void addIgnoreElement(String name) {
		ignoreElements.add(name);
	}
	
	public void addIgnoreGroup(Integer groupEnum) {
		ignoreGroups.add(groupEnum);
	}

	public void addWhiteListGroup(Integer groupEnum) {
		whiteListGroups.add(groupEnum);
	}

	/**
	 * Hides elements whose name is null, empty, or equal to an ignored name.
	 */
	private boolean ignoreThisElement(GDPElement element) {
		for (String elem : ignoreElements) {
			if (element.getName() != null && element.getName().equals(elem))
				return true;
		}
		
		// Elements without a name are not shown
		if(element.getName()==null){
			return true;
		}
		
		if(element.getName().length()==0){
			return true;
		}
		return false;
	}

	/**
	 * Entries are tried in registration order and the first name match wins. Entries tied to
	 * another group are skipped. Element names reaching here are non-null because
	 * ignoreThisElement already rejected null names.
	 */
	private JComponent getCustomElementEditor(GDPGroup group,
			GDPElement element) {
		for(CustomElementEditor e : customElementEditors){
			 if((!e.isMatchAllGroups() && e.getGroupEnum()!=group.getGroupEnum()))
				 continue;
			 
			 if(element.getName().equals(e.getElementName())){
				 return e.getCustomEditor(element);
			 }
		}
		return null;
	}
	
	/**
	 * Matches by name only, ignoring groups, so the first entry with that name decides even when
	 * it is tied to a different group.
	 */
	private boolean isShowName(GDPElement element) {
		try{
			for (Iterator<CustomElementEditor> iterator = customElementEditors.iterator(); iterator
					.hasNext();) {
				CustomElementEditor e = iterator.next();
				if (element.getName().equals(e.getElementName())) {
					return e.isShowName();
				}
			}
		}catch (NullPointerException e){
			DebugLog.addMessage("isShowName npe " + Integer.toHexString(this.hashCode()));
		}
		return true;
	}

	/**
	 * Only logs when the collector finalizes the panel.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		DebugLog.addMessage("-------------- GDPDataPanel2.finalize() called -------------");
	}


}
