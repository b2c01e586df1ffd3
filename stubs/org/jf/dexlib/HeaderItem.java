// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: the dex magic.
package org.jf.dexlib;

public class HeaderItem {
	/**
	 * Only the version-independent part "dex\n", so that callers comparing a file's first bytes with it
	 * accept dex 035 to 039 alike (a full "dex\n035\0" would count 0 classes in any modern dex file).
	 */
	public static final byte[] MAGIC = { 'd', 'e', 'x', '\n' };
}
