// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a type descriptor such as "Lcom/a/B;", "[I" or "J".
package org.jf.dexlib;

public class TypeIdItem extends Item<TypeIdItem> {
	private final String descriptor;

	TypeIdItem(String descriptor) {
		this.descriptor = descriptor;
	}

	public String getTypeDescriptor() {
		return descriptor;
	}

	/** @return 2 for long and double, which take a register pair, else 1 */
	public int getRegisterCount() {
		return descriptor.equals("J") || descriptor.equals("D") ? 2 : 1;
	}

	@Override
	public ItemType getItemType() {
		return ItemType.TYPE_TYPE_ID_ITEM;
	}
}
