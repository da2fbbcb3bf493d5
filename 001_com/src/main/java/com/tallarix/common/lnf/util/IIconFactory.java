package com.tallarix.common.lnf.util;

import java.io.InputStream;
import java.net.URL;

import javax.swing.Icon;

/**
 * Creates icons from image files of one or more formats, named by their file extension.
 */
public interface IIconFactory {

	/**
	 * Creates an icon from the image at the given URL.
	 * 
	 * @param ext the file extension of the image, e.g. "svg"
	 * @param url the location of the image
	 * @return the icon
	 * @throws IconCreationException if the image cannot be read as an icon
	 */
	Icon createIcon(String ext, URL url) throws IconCreationException;

	/**
	 * Creates an icon from the image read from the given stream.
	 * 
	 * @param ext the file extension of the image, e.g. "svg"
	 * @param is the image data
	 * @return the icon
	 * @throws IconCreationException if the image cannot be read as an icon
	 */
	Icon createIcon(String ext, InputStream is) throws IconCreationException;
}
