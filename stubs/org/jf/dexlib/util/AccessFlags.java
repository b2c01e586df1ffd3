// Stand-in for the dexlib 1.x API (org.jf.dexlib.util) over dexlib2: the method flags the callers test,
// with values and validity taken from org.jf.dexlib2.AccessFlags.
package org.jf.dexlib.util;

import java.util.ArrayList;
import java.util.List;

public enum AccessFlags {
	STATIC, ABSTRACT;

	private final org.jf.dexlib2.AccessFlags flag = org.jf.dexlib2.AccessFlags.valueOf(name());

	public int getValue() {
		return flag.getValue();
	}

	public static AccessFlags[] getAccessFlagsForMethod(int accessFlags) {
		List<AccessFlags> set = new ArrayList<AccessFlags>();
		for (org.jf.dexlib2.AccessFlags f : org.jf.dexlib2.AccessFlags.getAccessFlagsForMethod(accessFlags)) {
			if (f == org.jf.dexlib2.AccessFlags.STATIC || f == org.jf.dexlib2.AccessFlags.ABSTRACT) {
				set.add(valueOf(f.name()));
			}
		}
		return set.toArray(new AccessFlags[set.size()]);
	}
}
