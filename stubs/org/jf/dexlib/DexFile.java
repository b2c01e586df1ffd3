// Stand-in for the dexlib 1.x API (org.jf.dexlib) over dexlib2: a dex file read by dexlib2, with the sections the
// callers list.
package org.jf.dexlib;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jf.dexlib.util.ExceptionWithContext;
import org.jf.dexlib2.DexFileFactory;
import org.jf.dexlib2.dexbacked.DexBackedClassDef;
import org.jf.dexlib2.dexbacked.DexBackedDexFile;
import org.jf.dexlib2.dexbacked.reference.DexBackedFieldReference;
import org.jf.dexlib2.dexbacked.reference.DexBackedMethodReference;

public class DexFile {
	private final DexBackedDexFile dex;

	public final Section<ClassDefItem> ClassDefsSection = new Section<ClassDefItem>() {
		@Override
		List<ClassDefItem> read() {
			List<ClassDefItem> list = new ArrayList<ClassDefItem>();
			for (DexBackedClassDef c : dex.getClassSection()) {
				list.add(new ClassDefItem(c));
			}
			return list;
		}
	};

	public final Section<MethodIdItem> MethodIdsSection = new Section<MethodIdItem>() {
		@Override
		List<MethodIdItem> read() {
			List<MethodIdItem> list = new ArrayList<MethodIdItem>();
			for (DexBackedMethodReference m : dex.getMethodSection()) {
				list.add(new MethodIdItem(m));
			}
			return list;
		}
	};

	public final Section<FieldIdItem> FieldIdsSection = new Section<FieldIdItem>() {
		@Override
		List<FieldIdItem> read() {
			List<FieldIdItem> list = new ArrayList<FieldIdItem>();
			for (DexBackedFieldReference f : dex.getFieldSection()) {
				list.add(new FieldIdItem(f));
			}
			return list;
		}
	};

	/**
	 * Reads a dex or odex file, or the classes.dex of a zip (apk, jar).
	 * The flags of dexlib 1.x (preserve signed registers, skip instructions) have no effect: dexlib2 reads lazily.
	 */
	public DexFile(String path, boolean preserveSignedRegisters, boolean skipInstructions) throws IOException {
		try {
			dex = DexFileFactory.loadDexFile(path, null);
		} catch (DexFileFactory.DexFileNotFoundException e) {
			throw new NoClassesDexException(e.getMessage());
		}
	}

	/** Reads the dex entry of the given name, such as "classes2.dex", from a zip (apk, jar). */
	public DexFile(File zip, boolean preserveSignedRegisters, boolean skipInstructions, String entryName)
			throws IOException {
		try {
			dex = DexFileFactory.loadDexEntry(zip, entryName, true, null).getDexFile();
		} catch (DexFileFactory.DexFileNotFoundException e) {
			throw new NoClassesDexException(e.getMessage());
		}
	}

	/** Reads a dex file from its bytes. */
	public DexFile(byte[] bytes, boolean preserveSignedRegisters, boolean skipInstructions) {
		dex = new DexBackedDexFile(null, bytes);
	}

	/** @return the file size given in the header */
	public long getFileSize() {
		return dex.getBuffer().readSmallUint(org.jf.dexlib2.dexbacked.raw.HeaderItem.FILE_SIZE_OFFSET);
	}

	/** @return the data section size given in the header */
	public int getDataSize() {
		return dex.getBuffer().readSmallUint(org.jf.dexlib2.dexbacked.raw.HeaderItem.DATA_SIZE_OFFSET);
	}

	/** The items of one section, in file order, read once. */
	public abstract static class Section<T> {
		private List<T> items;

		abstract List<T> read();

		public List<T> getItems() {
			if (items == null) {
				items = read();
			}
			return items;
		}
	}

	/** Thrown when a zip holds no dex entry of the wanted name. */
	public static class NoClassesDexException extends ExceptionWithContext {
		public NoClassesDexException(String message) {
			super(message);
		}
	}
}
