package com.tallarix.nk.vcp.options;

import com.tallarix.nk.globallabels.GlobalLabelsProvider;
import com.tallarix.tbusprotocols.DebugLog;

import java.util.Objects;

/**
 * Stores the labels & values for a device's input, output, or level labels.
 * An array of values that a command might use (eg. a index that is not an int 0-71),
 * and another array for the corresponding labels.
 * Values must always be increasing from 0 to the size of the device.
 * So we subclass NKVCPLabelSettings to define input, output, and level subclasses
 * that will be created with the correct default values and labels.
 *
 */
public abstract class NKVCPLabelSettings {
	
	/**
	 * Keeps the passed array itself as labels and numbers the values 0..n-1.
	 */
	public NKVCPLabelSettings(String[] defaultValues) {
		labels = defaultValues;
		values = new int[defaultValues.length];
		for (int i = 0; i < defaultValues.length; i++) {
			values[i] = i;
		}
	}
	
	public abstract NKVCPLabelSettings createClone();
	
	/**
	 * Returns null for any index outside the labels array.
	 */
	public String getLabelForIndex (int index) {
		if (index < 0) {
			return null;
		} else if (index >= labels.length) {
			return null;
		}
		else {
			return labels[index];
		}
	}
	
	/**
	 * Returns null when no entry holds the value.
	 */
	public String getLabelForValue (int value) {
		
		int pos = getIndexForValue(value);
		if (pos != -1) {
			return labels[pos];
		} else {
			return null;
		}
	}
	
	public int getValueForIndex(int index) {
		if (index < 0) {
			return -1;
		} else if (index >= values.length) {
			return -1;
		} else {
			return values[index];
		}
	}
	
	/**
	 * Fast path for the identity layout where values[i] == i, as the constructors build it.
	 * Otherwise the first matching index wins, so duplicate values resolve to the lowest position.
	 */
	public int getIndexForValue(int value) {
		//usually should be able to get value without searching
		if (value >=0 && value < values.length) {
			if (values[value] == value) {
				return value;
			}
		}
		//otherwise search the values array for the value
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		//if we don't find it this way, return -1.
		return -1;
	}
	//	The labels and values are created via subclasses, but will be 
	//  basically equal to NKVCPLabelSettings.Inputs, NKVCPLabelSettings.Outputs, and NKVCPLabelSettings.Levels after object creation.
	
	private int[] values; //The arrays of values that will be used to identify the item.
	private String[] labels; //The arrays of labels (strings) corresponding to each value.
	
	public NKVCPLabelSettings() {
		//Labels and values are set up by the subclasses
	};
	
	public int[] getValues() {
		return values;
	}
	public void setValues(int[] values) {
		this.values = values;
	}
	public String[] getLabels() {
		return labels;
	}
	public void setLabels(String[] labels) {
		this.labels = labels;
	}
	
	//Utility Methods
	
	public int getSize() {
		if (labels.length == values.length) {
			return labels.length;
		}
		else {
			DebugLog.addMessage("ERROR == NKVCP LABEL SETTINGS DIFFERENT LENGTHS");
			return labels.length; //something is wrong here, but return the number of labels.
		}
	}
	
	/**
	 * Change the size of the array used to store labels and values.
	 * The array values must always go up: e.g. [0,1,2,3]
	 * which would be different than arbitrary values [1,5,9,45]
	 * such as an input might have.
	 * @param newSize The new size of the array of labels and values.
	 */
	public void updateSize(int newSize){
		int oldSize = getSize();
		//if the array is to be larger
		if (newSize > oldSize) {
			String[] newLabels = new String[newSize];
			int[] newValues = new int[newSize];
			System.arraycopy(getLabels(), 0, newLabels, 0, getLabels().length);
			System.arraycopy(getValues(), 0, newValues, 0, getValues().length);
			setLabels(newLabels);
			setValues(newValues);
			padEmptyValues(oldSize, newSize);
		//if the array is to be smaller - just cut off extra values
		} else if (newSize < oldSize) {
			String[] newLabels = new String[newSize];
			int[] newValues = new int[newSize];
			System.arraycopy(getLabels(), 0, newLabels, 0, newSize);
			System.arraycopy(getValues(), 0, newValues, 0, newSize);
			setLabels(newLabels);
			setValues(newValues);
		} 
	}
	
	/**
	 * index must be within 0..size-1. Later entries shift down one place. For example, removing 2
	 * from 5 entries keeps 0-1 and moves 3-4 to positions 2-3.
	 */
	public void remove(int index) {
		String [] newLabels = new String[getSize()-1];
		int [] newValues = new int[getSize()-1];

		System.arraycopy(values, 0, newValues, 0, index);
		System.arraycopy(values, index+1,newValues, index, getSize() - (index+1));

		System.arraycopy(labels, 0, newLabels, 0, index);
		System.arraycopy(labels, index+1,newLabels, index, getSize() - (index+1));

		setLabels(newLabels);
		setValues(newValues);
	}
	
	/**
	 * Each subclass has a different way of setting up the pattern when creating empty
	 * extra values. For example, NKVCPLabelSettings.Inputs will give extra values 
	 * names in the pattern "In X" where X is the number (In 3, In 4, In 5, ...).
	 * Furthermore, subclasses must take into account the last expected value - in Levels, the values
	 * must always go[0,1,2,3,4] however in the other subclasses the values might be arbitrary.
	 * Pads the labels and values in the range from oldLength to newLength.
	 */
	protected abstract void padEmptyValues(int oldLength, int newLength);
	
	/**
	 * Gives the clone its own arrays, replacing whatever its constructor built, so edits to one
	 * never touch the other.
	 */
	protected void createArrayCopies(NKVCPLabelSettings clone) {
		String[] labels = new String[getSize()];
		int[] values = new int[getSize()];
		System.arraycopy(this.getValues(), 0, values, 0, getSize());
		System.arraycopy(this.getLabels(), 0, labels, 0, getSize());
		clone.setLabels(labels);
		clone.setValues(values);
	}
	
	/**
	 * Any two subclasses compare equal when their labels match (nulls allowed) and their values
	 * match position by position.
	 */
	public boolean equals(Object obj) {
		DebugLog.addMessage("TESTING VCP SETTINGS EQUALS");
		if (obj instanceof NKVCPLabelSettings) {
			NKVCPLabelSettings other = (NKVCPLabelSettings)obj;
			if (this.getSize() != other.getSize()) {
				return false;
			}
			
			for (int i = 0; i < this.getSize(); i++) {
				if(!Objects.equals(this.labels[i], other.getLabels()[i])) {
					return false;
				}
				if(this.values[i] != other.getValues()[i]) {
					return false;
				}
			}
			DebugLog.addMessage("LABEL SETTINGS ARE EQUAL");
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * A class defininf labels and values for the inputs. Note the name "Inputs" for this class
	 * does not conform to Java naming convetions but make life easier.
	 *
	 */
	public static class Inputs extends NKVCPLabelSettings {
		
		public Inputs() {
			super();
			String [] labels = new String[72];
			int [] values = new int[72];
			
			for (int i = 0; i < 72; i++) {
				// A non-blank global source label wins. Otherwise the label is 1-based, for
				// example "In 1".
				String lbl = GlobalLabelsProvider.instance().getGlobalLabelsData().getSrcLabel(i);
				if (lbl != null && lbl.trim().length() > 0) {
					labels[i] = lbl;
				} else {
					labels[i] = "In " + (i+1);
				}
				values[i] = i;
			}
			setLabels(labels);
			setValues(values);
		}
		
		protected void padEmptyValues(int oldLength, int newLength) {
			// New values continue from the last stored value plus 1, not from the index, and
			// labels are numbered by value. For example, if 72 entries end at value 79 and grow to
			// 74, the new values are 80 and 81, labelled "In 81" and "In 82". Empty arrays start
			// at 0.
			int startingValue = oldLength;
			if (oldLength > 0) {
				startingValue = this.getValues()[startingValue-1] + 1;
			}
				for (int i = oldLength; i < newLength; i++) {
					String lbl = GlobalLabelsProvider.instance().getGlobalLabelsData().getSrcLabel(startingValue);
					if (lbl != null && lbl.trim().length() > 0) {
						this.getLabels()[i] = lbl;
					} else {
						this.getLabels()[i] = "In " + (startingValue+1);
					}
					this.getValues()[i] = startingValue;
					startingValue++;
				}
		}

		public NKVCPLabelSettings createClone() {
			// The new instance first builds defaults, including global label lookups, before
			// createArrayCopies overwrites them.
			NKVCPLabelSettings retVal = new NKVCPLabelSettings.Inputs();
			createArrayCopies(retVal);
			return retVal;
		}
	}
	
	/**
	 * A class defininf labels and values for the outputs. Note the name "Outputs" for this class
	 * does not conform to Java naming convetions but make life easier.
	 *
	 */
	public static class Outputs extends NKVCPLabelSettings {
		
		public Outputs() {
			super();
			String [] labels = new String[72];
			int [] values = new int[72];
			
			for (int i = 0; i < 72; i++) {
				String lbl = GlobalLabelsProvider.instance().getGlobalLabelsData().getDestLabel(i);
				if (lbl != null && lbl.trim().length() > 0) {
					labels[i] = lbl;
				} else {
					labels[i] = "Out " + (i+1);
				}
				values[i] = i;
			}
			setLabels(labels);
			setValues(values);
		}
		
		protected void padEmptyValues(int oldLength, int newLength) {
			int startingValue = oldLength;
			if (oldLength > 0) {
				startingValue = this.getValues()[startingValue-1] + 1;
			}
				for (int i = oldLength; i < newLength; i++) {
					String lbl = GlobalLabelsProvider.instance().getGlobalLabelsData().getDestLabel(startingValue);
					if (lbl != null && lbl.trim().length() > 0) {
						this.getLabels()[i] = lbl;
					} else {
						this.getLabels()[i] = "Out " + (startingValue+1);
					}
					this.getValues()[i] = startingValue;
					startingValue++;
				}
		}

		public NKVCPLabelSettings createClone() {
			NKVCPLabelSettings retVal = new NKVCPLabelSettings.Outputs();
			createArrayCopies(retVal);
			return retVal;
		}
	}
	
	/**
	 * A class defininf labels and values for the levels. Note the name "Levels" for this class
	 * does not conform to Java naming convetions but make life easier.
	 *
	 */
	public static class Levels extends NKVCPLabelSettings {
		
		public Levels() {
			super();
			String [] labels = {"MD Vid", "SDI Vid", "AES Aud 1", "AES Aud 2", "An Vid", "An Aud 1", "An Aud 2", "Mach Ctrl"};
			int [] values = {0, 1, 2, 3, 4, 5, 6, 7};
			
			setLabels(labels);		
			setValues(values);
		}
		
		protected void padEmptyValues(int oldLength, int newLength) {
			// Levels use the position as the value, so values stay 0,1,2,... and labels read "Lev
			// n" 1-based.
			for (int i = oldLength; i < newLength; i++) {
				this.getLabels()[i] = "Lev " + (i+1);
				this.getValues()[i] = i;
			}
		}

		public NKVCPLabelSettings createClone() {
			NKVCPLabelSettings retVal = new NKVCPLabelSettings.Levels();
			createArrayCopies(retVal);
			return retVal;
		}
	}

}
