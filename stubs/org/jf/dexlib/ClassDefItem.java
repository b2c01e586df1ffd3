// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a class definition.
package org.jf.dexlib;

import org.jf.dexlib2.dexbacked.DexBackedClassDef;

public class ClassDefItem {
	private final DexBackedClassDef classDef;
	private ClassDataItem classData;
	private boolean classDataRead;

	ClassDefItem(DexBackedClassDef classDef) {
		this.classDef = classDef;
	}

	public TypeIdItem getClassType() {
		return new TypeIdItem(classDef.getType());
	}

	/** @return the superclass, null only for a class without one (java/lang/Object) */
	public TypeIdItem getSuperclass() {
		String s = classDef.getSuperclass();
		return s == null ? null : new TypeIdItem(s);
	}

	/** @return the interfaces, or null when there are none */
	public TypeListItem getInterfaces() {
		return TypeListItem.of(classDef.getInterfaces());
	}

	/** @return the fields and methods, or null when the class has none; read once */
	public ClassDataItem getClassData() {
		if (!classDataRead) {
			ClassDataItem data = new ClassDataItem(classDef);
			classData = data.isEmpty() ? null : data;
			classDataRead = true;
		}
		return classData;
	}
}
