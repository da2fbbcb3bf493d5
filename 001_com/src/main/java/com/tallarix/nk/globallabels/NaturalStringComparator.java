package com.tallarix.nk.globallabels;

import java.util.Comparator;

/**
 * Compares strings the way people sort labels: runs of digits by their
 * numeric value ("In 2" before "In 10"), other characters ignoring case.
 * Strings equal that way are ordered by plain comparison, so only equal
 * strings compare as 0.
 */
public class NaturalStringComparator implements Comparator<String> {

	/** The shared instance (the comparator holds no state) */
	public static final Comparator<String> DEFAULT = new NaturalStringComparator();

	public int compare(String s1, String s2) {
		int i1 = 0, i2 = 0;
		int n1 = s1.length(), n2 = s2.length();
		while (i1 < n1 && i2 < n2) {
			char c1 = s1.charAt(i1);
			char c2 = s2.charAt(i2);
			if (Character.isDigit(c1) && Character.isDigit(c2)) {
				int end1 = digitRunEnd(s1, i1);
				int end2 = digitRunEnd(s2, i2);
				// compare the runs by value: skip leading zeros, then the longer run is larger
				int start1 = skipZeros(s1, i1, end1);
				int start2 = skipZeros(s2, i2, end2);
				int len1 = end1 - start1, len2 = end2 - start2;
				if (len1 != len2)
					return len1 < len2 ? -1 : 1;
				for (int k = 0; k < len1; k++) {
					char d1 = s1.charAt(start1 + k), d2 = s2.charAt(start2 + k);
					if (d1 != d2)
						return d1 < d2 ? -1 : 1;
				}
				i1 = end1;
				i2 = end2;
			} else {
				if (c1 != c2) {
					int diff = Character.compare(Character.toLowerCase(Character.toUpperCase(c1)), Character.toLowerCase(Character.toUpperCase(c2)));
					if (diff != 0)
						return diff;
				}
				i1++;
				i2++;
			}
		}
		if (i1 < n1 || i2 < n2)
			return i1 < n1 ? 1 : -1;
		return s1.compareTo(s2);
	}

	private static int digitRunEnd(String s, int start) {
		int i = start;
		while (i < s.length() && Character.isDigit(s.charAt(i)))
			i++;
		return i;
	}

	private static int skipZeros(String s, int start, int end) {
		int i = start;
		while (i < end - 1 && s.charAt(i) == '0')
			i++;
		return i;
	}
}
