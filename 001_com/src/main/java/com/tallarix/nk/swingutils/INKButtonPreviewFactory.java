package com.tallarix.nk.swingutils;

public interface INKButtonPreviewFactory {

	/**
	 * Returns the family name
	 * @return family name
	 */
	public String getFamilyName();
	
	/**
	 * Returns button preview
	 * @return
	 */
	public INKButtonPreview getButtonPreview();
}
