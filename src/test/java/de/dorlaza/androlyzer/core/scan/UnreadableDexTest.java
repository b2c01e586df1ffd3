package de.dorlaza.androlyzer.core.scan;

import static org.junit.Assert.assertEquals;

import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.graphdb.JreGraphDBFactory;
import de.dorlaza.androlyzer.testutil.SampleApks;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.jf.dexlib.DexFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UnreadableDexTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A dex the engine can't read (here: garbage as classes2.dex) is skipped; the scan goes on with the others. */
	@Test(timeout = 60_000)
	public void anUnreadableDexIsSkipped() throws Exception {
		File leaky = SampleApks.leaky(tmp.getRoot()), apk = tmp.newFile("multidex.apk");
		try (ZipFile in = new ZipFile(leaky); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				out.putNextEntry(new ZipEntry(entry.getName()));
				out.write(in.getInputStream(entry).readAllBytes());
			}
			out.putNextEntry(new ZipEntry("classes2.dex"));
			out.write("dex\n035\0 not a dex".getBytes("ISO-8859-1"));
		}
		assertEquals(1, scan(apk).getLeakCount());
	}

	/** When no dex of the APK can be read, the scan fails instead of reporting an app whose code it never saw. */
	@Test(timeout = 60_000, expected = DexFile.NoClassesDexException.class)
	public void anApkWithoutReadableDexHasNoReport() throws Exception {
		scan(SampleApks.apk(tmp.getRoot(), "nodex.apk", SampleApks.manifest("com.example.nodex"), "not a dex file".getBytes("ISO-8859-1")));
	}

	private static AppReport scan(File apk) throws Exception {
		return new AppScanBuilder()
				.setDataFlowParserBuilder(new DataFlowParserBuilder().setGraphDBFactory(new JreGraphDBFactory()))
				.setApkPath(apk.getPath()).setUpDefaultAnalyzers().build().scan();
	}
}
