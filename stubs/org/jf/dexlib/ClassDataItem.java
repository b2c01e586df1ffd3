// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: the fields and methods of a class, as arrays.
package org.jf.dexlib;

import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedField;
import org.jf.dexlib2.dexbacked.DexBackedMethod;
import org.jf.dexlib2.iface.MethodImplementation;

public class ClassDataItem {
	private final EncodedField[] staticFields;
	private final EncodedField[] instanceFields;
	private final EncodedMethod[] directMethods;
	private final EncodedMethod[] virtualMethods;

	ClassDataItem(DexBackedClassDef c) {
		staticFields = fields(c.getStaticFields());
		instanceFields = fields(c.getInstanceFields());
		directMethods = methods(c.getDirectMethods());
		virtualMethods = methods(c.getVirtualMethods());
	}

	private static EncodedField[] fields(Iterable<? extends DexBackedField> fields) {
		List<EncodedField> list = new ArrayList<EncodedField>();
		for (DexBackedField f : fields) {
			list.add(new EncodedField(f));
		}
		return list.toArray(new EncodedField[list.size()]);
	}

	private static EncodedMethod[] methods(Iterable<? extends DexBackedMethod> methods) {
		List<EncodedMethod> list = new ArrayList<EncodedMethod>();
		for (DexBackedMethod m : methods) {
			list.add(new EncodedMethod(m));
		}
		return list.toArray(new EncodedMethod[list.size()]);
	}

	boolean isEmpty() {
		return staticFields.length + instanceFields.length + directMethods.length + virtualMethods.length == 0;
	}

	public EncodedField[] getStaticFields() {
		return staticFields;
	}

	public EncodedField[] getInstanceFields() {
		return instanceFields;
	}

	public EncodedMethod[] getDirectMethods() {
		return directMethods;
	}

	public EncodedMethod[] getVirtualMethods() {
		return virtualMethods;
	}

	/**
	 * Holds only the field reference; the dexlib 1.x EncodedField also has an accessFlags field,
	 * which this stub lacks.
	 */
	public static class EncodedField {
		public final FieldIdItem field;

		EncodedField(DexBackedField f) {
			field = new FieldIdItem(f);
		}
	}

	public static class EncodedMethod {
		public final MethodIdItem method;
		public final int accessFlags;
		/** null for abstract and native methods */
		public final CodeItem codeItem;

		EncodedMethod(DexBackedMethod m) {
			method = new MethodIdItem(m);
			accessFlags = m.getAccessFlags();
			MethodImplementation impl = m.getImplementation();
			codeItem = impl == null ? null : new CodeItem(impl);
		}
	}
}
