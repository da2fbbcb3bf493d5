package com.tallarix.phoenix.gdpdatasupport.send;

import com.tallarix.phoenix.gdpdatasupport.GDPPageData;

public class SelectedPage {

	private GDPPageData sourceData;
	private int pageNum;
	private String pageName;
	private int numBytes;

	public SelectedPage(int pageNum, GDPPageData pageData, String pageName) {
		this.sourceData = pageData;
		this.pageNum = pageNum;
		this.pageName = pageName;
		this.numBytes = pageData.getConfigByteArray().length;
	}

	/**
	 * @return the sourceData
	 */
	public GDPPageData getSourceData() {
		return sourceData;
	}

	/**
	 * @param pageData the sourceData to set
	 */
	public void setPageData(GDPPageData pageData) {
		this.sourceData = pageData;
	}

	/**
	 * @return the pageNum
	 */
	public int getPageNum() {
		return pageNum;
	}

	/**
	 * @param pageNum the pageNum to set
	 */
	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	/**
	 * @return the pageName
	 */
	public String getPageName() {
		return pageName;
	}

	/**
	 * @param pageName the pageName to set
	 */
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}

	/**
	 * @return the numBytes
	 */
	public int getNumBytes() {
		return numBytes;
	}

	/**
	 * @param numBytes the numBytes to set
	 */
	public void setNumBytes(int numBytes) {
		this.numBytes = numBytes;
	}

}
