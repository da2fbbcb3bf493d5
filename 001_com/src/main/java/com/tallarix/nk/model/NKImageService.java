/*
 * Maps family and device numbers to image URLs, with fallbacks.
 */
package com.tallarix.nk.model;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NKImageService
{
	private Map<Long, URL> imageMap = new ConcurrentHashMap<Long, URL>();
	private URL defaultImageURL;
	
	public void registerDefaultImage(URL imageURL)
	{
		defaultImageURL = imageURL;
	}
	
	public void registerImageForType(int familyNum, int deviceNum, URL imageURL)
	{
		// The key puts the family number above the low 16 bits and the device number in them:
		// family 2, device 5 gives 131077, and pairs stay distinct only while deviceNum is 0 to
		// 65535.
		if(imageURL != null) imageMap.put((long)(familyNum << 16 | deviceNum), imageURL);
	}

	public URL getImageFor(int familyNum, int deviceNum)
	{
		URL imgURL = imageMap.get((long)(familyNum << 16 | deviceNum));
		if(imgURL != null) return imgURL;
		if(defaultImageURL != null) return defaultImageURL;
		return NKImageService.class.getResource("/com/tallarix/nk/NKIcon.png");
	}
}
