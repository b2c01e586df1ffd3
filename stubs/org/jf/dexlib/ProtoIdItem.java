// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a method prototype.
package org.jf.dexlib;

import java.util.List;

public class ProtoIdItem extends Item<ProtoIdItem> {
	private final TypeListItem parameters;
	private final TypeIdItem returnType;

	ProtoIdItem(List<? extends CharSequence> parameterTypes, String returnType) {
		this.parameters = TypeListItem.of(parameterTypes);
		this.returnType = new TypeIdItem(returnType);
	}

	/** @return the parameter types, or null when there are none */
	public TypeListItem getParameters() {
		return parameters;
	}

	public TypeIdItem getReturnType() {
		return returnType;
	}

	/** @return the registers the parameters take, wide ones counting 2, without <code>this</code> */
	public int getParameterRegisterCount() {
		int count = 0;
		if (parameters != null) {
			for (TypeIdItem t : parameters.getTypes()) {
				count += t.getRegisterCount();
			}
		}
		return count;
	}

	@Override
	public ItemType getItemType() {
		return ItemType.TYPE_PROTO_ID_ITEM;
	}
}
