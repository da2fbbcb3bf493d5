/*
 * Builds one page of GDP configuration from a byte stream and can turn it back into bytes.
 * parseByteArray walks the bytes, asks GDPDecoder to decode each element, and passes every element
 * to addElement. addElement files the element under the group opened by the latest start-group
 * marker, or under the built-in "No Group" bucket, and also keeps a flat list of elements that are
 * outside the alarm and status groups. finalizeAddedElements must run after the last addElement so
 * that ungrouped elements become reachable through the group list. Each added data element is
 * observed, so any value change marks the page modified and is passed on to this page's own
 * observers.
 */
package com.tallarix.phoenix.gdpdatasupport;

import com.melnenix.modules.tbusprotocols.GDPDeviceInfo;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPAbstractDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPDataElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPElement;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPMarkup;
import com.tallarix.phoenix.gdpdatasupport.gdpdataelements.GDPTable;
import com.tallarix.tbusprotocols.DebugLog;
import com.tallarix.tbusprotocols.gdp.GDPProtocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

public class GDPPageData extends Observable {


    /**
     * Flat list in add order that leaves out elements whose group is the alarms or status group;
     * this list is what the byte-array methods encode and what setElementDeviceInfo updates.
     */
    private ArrayList<GDPElement> dataElements = new ArrayList<GDPElement>();
    private int pageNum;
    private String pageName;
    private ArrayList<GDPGroup> gdpGroups = new ArrayList<GDPGroup>();
    /**
     * Appended to gdpGroups only by finalizeAddedElements, and only when it holds elements.
     */
    private GDPGroup noGroup; // By default, all items added here until a new group is started.
    /**
     * Group that receives non-markup elements: it starts as noGroup, is replaced on each
     * StartGroup and falls back to noGroup on EndGroup, so groups never nest.
     */
    private GDPGroup currentGroup;
    private boolean modified = false; // flag indicating if the page has been modified since loading
    
    /**
     * Each named source group is matched by name against every group on this page and pasted in
     * with GDPGroup.pasteFrom, except the device-details group; null groups, unnamed source groups
     * and groups with no match are skipped, and a null source does nothing.
     */
    public void pasteFrom(GDPPageData source) {
    	if (source==null) return;
    	for (int i=0;i<source.getGdpGroups().length;i++) {
    		GDPGroup sourceGroup = source.getGdpGroups()[i];
    		if (sourceGroup == null) {
    			continue;
    		}
    		for (int j=0;j<getGdpGroups().length;j++) {
    			GDPGroup destGroup = getGdpGroups()[j];
    			if (destGroup == null) {
    				continue;
    			}
    			if (sourceGroup.getGroupName()==null) {
    				continue;
    			}
    			if (sourceGroup.getGroupName().equals(destGroup.getGroupName())==true) {
    				if (destGroup.getGroupEnum() == GDPProtocol.GDP_GROUP_DEVICE_DETAILS) {
    					continue; // Do not clone display group. - causes too many complications.
    				}
    				destGroup.pasteFrom(sourceGroup);
    			}
    		}
    	}
    }

	static GDPPageData parseByteArray(byte[] data)
    {
    	
    	int nameLength;
        int pos = 0;
        GDPPageData pageData = new GDPPageData();
        int dataLength = data.length; 
        
        while (pos < dataLength)
        {
        	
            // Each element is a one-byte name length (0..255 after masking to unsigned), the name
            // bytes, a one-byte type code, then a type-specific payload whose size the decoder
            // reports.
            nameLength = (data[pos++] & 0xff);
            // Using >= keeps at least one byte for the type code: with 10 bytes and pos at 1, a
            // name length of 9 is rejected because the name would end exactly at the array end.
            if (nameLength >= dataLength - pos) {
            	throw new IllegalArgumentException("GDP element name exceeds page data length");
            }
           	// Decoded with the platform default charset.
           	String elementName = new String(data, pos, nameLength);
            pos += nameLength;
            
            final int gdpTypeEnum = (data[pos++] & 0xff);
            GDPDecoder.Decoder decoder = GDPDecoder.findDecoder(gdpTypeEnum);
            if(decoder==null){DebugLog.addMessage("Decoder == null : " + gdpTypeEnum);
            	throw new IllegalArgumentException("No GDP decoder for type: " + gdpTypeEnum);
            }
            // The decoder gets the whole array and starts at pos, so the bounds check below is
            // what keeps a bad reported length from moving pos past the end.
            GDPDecoder.GDPDecodeResult result = decoder.decodeBytes(gdpTypeEnum, elementName, data, pos);
            if(result == null){DebugLog.addMessage("GDPDecoder returned null. Type note handled yet: " + gdpTypeEnum);
            	throw new IllegalArgumentException("GDP type not handled: " + gdpTypeEnum);
            }
            else{
            	int numBytes = result.getNumBytes();
            	// Rejects negative counts and any count that would move pos past the end; zero is
            	// accepted, and the loop still advances because the name-length and type bytes
            	// were already consumed.
            	if (numBytes < 0 || numBytes > dataLength - pos) {
            		throw new IllegalArgumentException("GDP element length exceeds page data length");
            	}
            	GDPElement element = result.getDataElement();
            	DebugLog.addMessage("Data Element Name:" + elementName + ", element type:" + element.getClass());
	            // The name from the stream is set after decoding, whatever the decoder did with
	            // it.
	            element.setName(elementName);
	            pos += numBytes;
	            //adds element to group list
	            pageData.addElement(element);
            }
            
        }
       
        // Without this, elements outside any group would sit in dataElements but in no group, so
        // getByName and getGDPGroup would not find them.
        pageData.finalizeAddedElements();
        
        return pageData;
    }
    
	//will add new group if group element, otherwise will add data  element to last group
    void addElement(GDPElement element) {   
    	// groupEnum decides flat-list membership below: it is the marker's own enum for group
    	// markers, otherwise the current group's enum.
    	int groupEnum = 0;
        // Group markers only open or close a group and are never stored in a group's element list;
        // a second StartGroup without an EndGroup simply starts the next group.
        if (element instanceof GDPMarkup.Group) {
            if (element instanceof GDPMarkup.StartGroup) {
                GDPMarkup.StartGroup startGroup = (GDPMarkup.StartGroup) element;
                currentGroup = new GDPGroup(startGroup.getName(), startGroup.getGroupEnum());
                gdpGroups.add(currentGroup);
            } else if (element instanceof GDPMarkup.EndGroup) {
            	currentGroup = noGroup; // all items now added to this group - i.e. excluded from their groups
            }
            groupEnum = ((GDPMarkup.Group) element).getGroupEnum(); // only compare grouped items
        } else {
        	// Every cell of a table is given its table, row and column before the table is added;
        	// only the table itself goes into the group and the flat list.
        	if (element instanceof GDPTable) {
        		GDPTable table = (GDPTable)element;
        		for (int row =0;row<table.getNumRows();row++){
        			for (int col =0;col<table.getNumColumns();col++){
        				//call to GDPDataElement method to set the containing table, row and column
        				GDPDataElement tableEl = table.getElement(row, col);
        				tableEl.setContainingTable(table, row, col);
        			}
        		}
				
        	}
        	// Page markers stay out of group element lists, but they still reach the flat list
        	// below unless the current group is alarms or status.
        	if ((element instanceof GDPMarkup.Page)==false) {
                if (currentGroup != null)
					currentGroup.addElement(element);
			}
           	groupEnum = currentGroup.getGroupEnum(); // only compare grouped items
        }
        // Every element, markers included, records the name of the group that is current after the
        // step above; an EndGroup therefore records "No Group".
        element.setGroup(currentGroup.getGroupName());
        // Example: while an alarms group is open, its data elements go into that group but not
        // into dataElements, so they are never encoded and never receive device info.
        if (groupEnum != GDPProtocol.GDP_GROUP_ALARMS) {
        	if (groupEnum != GDPProtocol.GDP_GROUP_STATUS) {
        		dataElements.add(element);
        	}
        }
        // Only GDPAbstractDataElement instances report changes; destroy removes these observers
        // again.
        if (element instanceof GDPAbstractDataElement){
        	((GDPAbstractDataElement)(element)).addObserver(dataChangedObserver);
        }
    }
    
    
    
    /**
     * Shared by all observed elements: it sets modified and forwards the element's argument to
     * this page's observers, so a listener on the page hears of every element change.
     */
    private Observer dataChangedObserver = new Observer() {
		@Override
		public void update(Observable o, Object arg) {
			// any changes to the data must be registered, and observers notified
			modified = true;
			setChanged();
			notifyObservers(arg);			
		}};
   
    public boolean isModified() {
    	return modified;
    }
    
    // set by the user when they modfy the content
    public void setModified(boolean modified) {
    	this.modified = modified;
        setChanged();
		notifyObservers(this);
    	
    }
    
    /**
     * Must run once after the last addElement; an empty noGroup is left out, so a page made only
     * of groups gets no extra bucket.
     */
    public void finalizeAddedElements() {
    	if (noGroup.getElements().length != 0) {
    		gdpGroups.add(noGroup); // add if any elements - if just groups, ignore
    	}
    }
    
    /**
     * Destroys each group, strips observers from the flat-list elements and from the page, then
     * nulls the lists; afterwards only hasGroups handles the nulled group list.
     */
    public void destroy()
    {
    	DebugLog.addMessage("GDPPageData.destroy() called");
        Iterator it = gdpGroups.iterator();
        while(it.hasNext())
        {
        	GDPGroup group = (GDPGroup) it.next();
        	group.destroy();
        }
        // Only flat-list elements lose their observers here.
        GDPElement[] els =  dataElements.toArray(new GDPElement[0]);
        
        for (int j = 0; j < els.length; j++) {
			if (els[j] instanceof GDPAbstractDataElement){
				GDPAbstractDataElement dataEl = (GDPAbstractDataElement)els[j];
				dataEl.deleteObservers();
			}
			
		}
        
    	gdpGroups.clear();
    	gdpGroups = null;
    	
    	dataElements.clear();
    	dataElements = null;
    	
    	noGroup = null;
    	deleteObservers();
    }
    
    
    /**
     * Private, so within the shown code pages are created only by parseByteArray.
     */
    private GDPPageData()
    {
    	noGroup = new GDPGroup("No Group",0xFFFF);
    	currentGroup = noGroup;
    }



	/**
	 * Returns a fresh array, so changes to it do not touch the list.
	 */
	public GDPElement[] getDataElements() {
		return dataElements.toArray(new GDPElement[0]);
	}



	/**
	 * Reaches only flat-list elements, so alarm and status elements never get the device info.
	 */
	public void setElementDeviceInfo(GDPDeviceInfo info) {
		GDPElement[] elements = dataElements.toArray(new GDPElement[0]);
		for (int i=0;i<elements.length;i++) {
			elements[i].setGDPDeviceInfo(info);
		}
	}
	
	/**
	 * Sends the elements through the same path as parsing and then finalizes, so the array must
	 * hold its group markers in stream order.
	 */
	public void setDataElements(GDPElement[] elements) {
		for (int i=0;i<(elements.length);i++) {
			addElement(elements[i]);
		}
		finalizeAddedElements();
	}


	/**
	 * Return a single byte array holding the values of all non-constant data elements.
	 */
	public byte[] getConfigByteArray() {
	    // Two passes over the flat list: the first adds up getBytesLength of non-constant data
	    // elements to size the array, and the second has each of them write itself at pos. Both
	    // passes must skip the same elements, and getBytes must return the count that
	    // getBytesLength reported, or the offsets drift. Markup and other non-data elements add
	    // nothing.
	    int length = 0;
	    //  Determine number of required elements in byte array.
	    Iterator<GDPElement> it = dataElements.iterator();
	    while (it.hasNext())
	    {
	    	GDPElement el = it.next();
	    	if (el instanceof GDPDataElement){
	    		GDPDataElement dataEl = (GDPDataElement)el;
	    		if (dataEl.isConstant()) {
	    			continue; // skip these elements when saving. Not required.
	    		}
	    		length+=((GDPDataElement) el).getBytesLength();
	    	}
	    	// Ignore non data elements
	    }
	    
	    byte[] retVal = new byte[length];
	    // Now encode data into single array.
	    int pos = 0;
	    it = dataElements.iterator();
	    while (it.hasNext())
	    {
	    	GDPElement el = it.next();
	    	if (el instanceof GDPDataElement){
	    		GDPDataElement dataEl = (GDPDataElement)el;
	    		if (dataEl.isConstant()) {
	    			continue; // skip these elements when saving. Not required.
	    		}
	    		pos+=dataEl.getBytes(retVal, pos);
	    	}
	    	// Ignore non data elements
            
	    }
	    
	    return retVal;
	}

	
	//to be used when writing out page data.
	public byte[] getGDPBytes(){
		// Same two-pass sizing and filling as getConfigByteArray, but over every flat-list
		// element, constants and markers included, with false passed to both the length call and
		// the write call.
		int length = 0;
	    int elementLength = 0;
	    //  Determine number of required elements in byte array.
	    DebugLog.addMessage("****START ELEMENT LENGTH COUNT*****");
	    for(GDPElement el: dataElements){    	
	        elementLength  = el.getGDPItemBytesLength(false);
	        DebugLog.addMessage(Integer.toString(elementLength));
	        length += elementLength;
	    }
	    DebugLog.addMessage("****END ELEMENT LENGTH COUNT*****");
	    
	    elementLength = 0;
	    
	    byte[] retVal = new byte[length];
	    // Now encode data into single array.
	    int pos = 0;
	    for(GDPElement el: dataElements){
	        elementLength = el.getGDPItemBytes(retVal, pos, false);
	        DebugLog.addMessage(Integer.toString(elementLength));
	        pos += elementLength;
	        
	    }
	    DebugLog.addMessage("****END ELEMENT LENGTH COUNT*****");
	    
	    return retVal;
	}
	
	

	/**
	 * Searches groups in list order and returns the first match, or null; ungrouped elements are
	 * found only after finalizeAddedElements has added noGroup.
	 */
	public GDPElement getByName(String name) {
		Iterator<GDPGroup> it = gdpGroups.iterator();
        while(it.hasNext())
        {
        	GDPGroup group = it.next();
        	GDPElement el = group.findElement(name);
        	if (el != null){
        		return el;
        	}
        }
		return null;
	}

	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public String getPageName() {
		return pageName;
	}

	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	/**
	 * Also works after destroy, when gdpGroups is null.
	 */
	public boolean hasGroups(){
		if (gdpGroups == null){
			return false;
		}
		else if (gdpGroups.size() >0){
			return true;
		}
		else{
			return false;
		}
	}

	public GDPGroup[] getGdpGroups() {
		return gdpGroups.toArray(new GDPGroup[0]);
	}

	/**
	 * Replaces only the group list; dataElements and currentGroup stay as they were.
	 */
	public void setGdpGroups(GDPGroup[] groups) {
		gdpGroups = new ArrayList<GDPGroup>(Arrays.asList(groups));
	}
	
	//gets all elements for a selected group enum
	public GDPElement[] getGDPGroup(int groupEnum){
		// The first group with this enum wins, and 0xFFFF matches the ungrouped bucket once it has
		// been added; when nothing matches, the result is an empty array, never null.
		for(int i=0; i<gdpGroups.size(); i++){
			GDPGroup group = gdpGroups.get(i);
			if(group.getGroupEnum() == groupEnum){
				return group.getElements();
			}
		}
		return new GDPElement[0];
	}
 	
	//gets all elements for a selected group name
	public GDPElement[] getGDPGroup(String groupName){
		// The first group with an equal name wins, and "No Group" finds the ungrouped bucket once
		// it has been added.
		for(int i=0; i<gdpGroups.size(); i++){
			GDPGroup group = gdpGroups.get(i);
			if(group.getGroupName().equals(groupName)){
				return group.getElements();
			}
		}
		return new GDPElement[0];
	}


/**
 * Only logs when the garbage collector finalizes the page.
 */
@Override
protected void finalize() throws Throwable {
	  super.finalize();
	  DebugLog.addMessage("-------------- GDPPageData.finalize() called -------------");
	  
	}  





}
