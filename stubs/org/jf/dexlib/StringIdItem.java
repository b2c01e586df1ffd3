// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a string constant.
package org.jf.dexlib;

public class StringIdItem extends Item<StringIdItem> {
	private final String value;

	StringIdItem(String value) {
		this.value = value;
	}

	public String getStringValue() {
		return value;
	}

	@Override
	public ItemType getItemType() {
		return ItemType.TYPE_STRING_ID_ITEM;
	}
}
