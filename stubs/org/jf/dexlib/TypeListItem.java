// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a non-empty list of types.
package org.jf.dexlib;

import java.util.ArrayList;
import java.util.List;

public class TypeListItem {
	private final List<TypeIdItem> types = new ArrayList<TypeIdItem>();

	/** @return the list, or null when there are no types (as in a dex file, which stores no empty list) */
	static TypeListItem of(List<? extends CharSequence> descriptors) {
		if (descriptors.isEmpty()) {
			return null;
		}
		TypeListItem list = new TypeListItem();
		for (CharSequence d : descriptors) {
			list.types.add(new TypeIdItem(d.toString()));
		}
		return list;
	}

	public List<TypeIdItem> getTypes() {
		return types;
	}

	public int getTypeCount() {
		return types.size();
	}

	public TypeIdItem getTypeIdItem(int index) {
		return types.get(index);
	}
}
