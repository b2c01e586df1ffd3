// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a field reference.
package org.jf.dexlib;

import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.util.ReferenceUtil;

public class FieldIdItem extends Item<FieldIdItem> {
	private final FieldReference field;
	private String fieldString;

	FieldIdItem(FieldReference field) {
		this.field = field;
	}

	/** @return e.g. "Lcom/a/B;->count:I" */
	public String getFieldString() {
		if (fieldString == null) {
			fieldString = ReferenceUtil.getFieldDescriptor(field);
		}
		return fieldString;
	}

	/**
	 * These getters make new items per call; dexlib 1.x returns the file's shared ones.
	 */
	public StringIdItem getFieldName() {
		return new StringIdItem(field.getName());
	}

	public TypeIdItem getFieldType() {
		return new TypeIdItem(field.getType());
	}

	public TypeIdItem getContainingClass() {
		return new TypeIdItem(field.getDefiningClass());
	}

	@Override
	public ItemType getItemType() {
		return ItemType.TYPE_FIELD_ID_ITEM;
	}
}
