// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a method reference.
package org.jf.dexlib;

import org.jf.dexlib2.iface.reference.MethodReference;
import org.jf.dexlib2.util.ReferenceUtil;

public class MethodIdItem extends Item<MethodIdItem> {
	private final MethodReference method;
	private String methodString;
	private ProtoIdItem prototype;

	MethodIdItem(MethodReference method) {
		this.method = method;
	}

	/** @return e.g. "Lcom/a/B;->run(IJ)V" */
	public String getMethodString() {
		if (methodString == null) {
			methodString = ReferenceUtil.getMethodDescriptor(method);
		}
		return methodString;
	}

	/** @return e.g. "run(IJ)V" */
	public String getVirtualMethodString() {
		return getMethodString().substring(method.getDefiningClass().length() + 2);
	}

	/**
	 * New items per call, except the cached prototype; dexlib 1.x returns the file's shared items.
	 */
	public StringIdItem getMethodName() {
		return new StringIdItem(method.getName());
	}

	public ProtoIdItem getPrototype() {
		if (prototype == null) {
			prototype = new ProtoIdItem(method.getParameterTypes(), method.getReturnType());
		}
		return prototype;
	}

	public TypeIdItem getContainingClass() {
		return new TypeIdItem(method.getDefiningClass());
	}

	@Override
	public ItemType getItemType() {
		return ItemType.TYPE_METHOD_ID_ITEM;
	}
}
