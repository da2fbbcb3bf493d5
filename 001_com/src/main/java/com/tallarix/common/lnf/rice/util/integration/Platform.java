package com.tallarix.common.lnf.rice.util.integration;

/**
 * Facts about the platform DashBoard runs on, for code that must behave
 * differently on some of them.
 */
public class Platform {

	private Platform() {
	}

	/**
	 * @return true when running on Mac OS X
	 */
	public static boolean isOSX() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/**
	 * @return true when the Java runtime is version 7 or newer (versions read
	 *         as "1.7" up to Java 8, then "9", "17", ...)
	 */
	public static boolean isJava7OrHigher() {
		String version = System.getProperty("java.specification.version", "0");
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		try {
			return Integer.parseInt(version.split("\\.")[0]) >= 7;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
