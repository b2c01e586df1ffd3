// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: an item of a dex file, made from a dexlib2 reference.
package org.jf.dexlib;

import org.jf.dexlib2.iface.reference.CallSiteReference;
import org.jf.dexlib2.iface.reference.FieldReference;
import org.jf.dexlib2.iface.reference.MethodProtoReference;
import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.iface.reference.Reference;
import org.jf.dexlib2.iface.reference.StringReference;
import org.jf.dexlib2.iface.reference.TypeReference;

public abstract class Item<T extends Item<T>> {
	public abstract ItemType getItemType();

	/**
	 * @param ref a dexlib2 reference, or null for an odexed index
	 * @return the item for it, never null
	 */
	public static Item<?> forReference(Reference ref) {
		if (ref instanceof StringReference) {
			return new StringIdItem(((StringReference) ref).getString());
		} else if (ref instanceof TypeReference) {
			return new TypeIdItem(((TypeReference) ref).getType());
		} else if (ref instanceof FieldReference) {
			return new FieldIdItem((FieldReference) ref);
		} else if (ref instanceof MethodReference) {
			return new MethodIdItem((MethodReference) ref);
		} else if (ref instanceof MethodProtoReference) {
			MethodProtoReference p = (MethodProtoReference) ref;
			return new ProtoIdItem(p.getParameterTypes(), p.getReturnType());
		}
		return new Other(ref instanceof CallSiteReference ? ItemType.TYPE_CALL_SITE_ID_ITEM
				: ref == null ? ItemType.TYPE_ODEX_INDEX : ItemType.TYPE_METHOD_HANDLE_ITEM);
	}

	private static final class Other extends Item<Other> {
		private final ItemType type;

		Other(ItemType type) {
			this.type = type;
		}

		@Override
		public ItemType getItemType() {
			return type;
		}
	}
}
