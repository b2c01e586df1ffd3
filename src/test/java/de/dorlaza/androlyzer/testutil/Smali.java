package de.dorlaza.androlyzer.testutil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jf.smali.SmaliOptions;

/**
 * Test input: assembles smali sources into dex bytes and packs dex files into an APK (zip).
 */
public final class Smali {
	private Smali() {
	}

	/** @return a dex file holding the given classes, one smali source each */
	public static byte[] dex(String... smaliClasses) throws IOException {
		File dir = Files.createTempDirectory("smali").toFile();
		try {
			List<String> inputs = new ArrayList<String>();
			for (int i = 0; i < smaliClasses.length; i++) {
				File f = new File(dir, i + ".smali");
				Files.write(f.toPath(), smaliClasses[i].getBytes("UTF-8"));
				inputs.add(f.getPath());
			}
			SmaliOptions options = new SmaliOptions();
			options.outputDexFile = new File(dir, "out.dex").getPath();
			if (!org.jf.smali.Smali.assemble(options, inputs)) {
				throw new IOException("smali failed");
			}
			return Files.readAllBytes(new File(options.outputDexFile).toPath());
		} finally {
			for (File f : dir.listFiles()) {
				f.delete();
			}
			dir.delete();
		}
	}

	/** @return an APK (zip) in dir holding the dex files as classes.dex, classes2.dex, ... */
	public static File apk(File dir, String name, byte[]... dexes) throws IOException {
		File apk = new File(dir, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (int i = 0; i < dexes.length; i++) {
				zip.putNextEntry(new ZipEntry(i == 0 ? "classes.dex" : "classes" + (i + 1) + ".dex"));
				zip.write(dexes[i]);
			}
		}
		return apk;
	}
}
