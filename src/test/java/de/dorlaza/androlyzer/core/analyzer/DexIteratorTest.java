/*
 * Checks that DexIterator reads each dex file of a multidex APK: two dex files built from smali
 * are packed into one APK, and the test verifies the class and dex counts, the classes per dex in
 * order, and the size recorded for the second dex.
 */
package de.dorlaza.androlyzer.core.analyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.dorlaza.androlyzer.testutil.Smali;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DexIteratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A minimal class with Object as superclass.
	 */
	private static String cls(String name) {
		return ".class public " + name + "\n.super Ljava/lang/Object;\n";
	}

	@Test
	public void iteratesAndCountsEveryDexOfAMultidexApk() throws Exception {
		// Two classes in the first dex and one in the second, three in all.
		byte[] first = Smali.dex(cls("Lp/A;"), cls("Lp/B;"));
		byte[] second = Smali.dex(cls("Lp/C;"));
		second[6] = '8'; // "dex\n038\0": a dex of Android 8
		File apk = Smali.apk(tmp.getRoot(), "app.apk", first, second);

		DexIterator dexes = new DexIterator(apk.getPath());
		assertEquals(3, dexes.getNumberOfClasses());
		assertEquals(2, dexes.getNumberOfDexFiles());
		assertEquals(2, dexes.next().ClassDefsSection.getItems().size());
		assertEquals(1, dexes.next().ClassDefsSection.getItems().size());
		assertFalse(dexes.hasNext());
		// The second dex is read back as classes2.dex; its recorded size equals the changed byte
		// array's length.
		assertEquals(Long.valueOf(second.length), dexes.getMeta().get("classes2.dex").get("dexfile_size"));
	}
}
