package de.dorlaza.androlyzer.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Test input: small apps as APKs, code assembled from smali, the binary AndroidManifest.xml made
 * by Debian's aapt (installed by .ci/run).
 */
public final class SampleApks {
	private SampleApks() {
	}

	private static final String FRAMEWORK_RES = "/usr/share/android-framework-res/framework-res.apk";

	/**
	 * com.example.leak (SEND_SMS, READ_PHONE_STATE): its activity's onCreate reads the IMEI and
	 * sends it by SMS to 5554, and holds the URIs "http://example.com/report" and
	 * "http://10.0.0.2:8080/c" as string constants.
	 */
	public static File leaky(File dir) throws IOException {
		return apk(dir, "leaky.apk", manifest("com.example.leak", "SEND_SMS", "READ_PHONE_STATE"),
				Smali.dex(activity("com/example/leak",
						"const-string v0, \"phone\"",
						"invoke-virtual {p0, v0}, Landroid/app/Activity;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;",
						"move-result-object v0",
						"check-cast v0, Landroid/telephony/TelephonyManager;",
						"invoke-virtual {v0}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;",
						"move-result-object v3",
						"invoke-static {}, Landroid/telephony/SmsManager;->getDefault()Landroid/telephony/SmsManager;",
						"move-result-object v0",
						"const-string v1, \"5554\"",
						"const/4 v2, 0x0",
						"const/4 v4, 0x0",
						"const/4 v5, 0x0",
						"invoke-virtual/range {v0 .. v5}, Landroid/telephony/SmsManager;->sendTextMessage(Ljava/lang/String;"
								+ "Ljava/lang/String;Ljava/lang/String;Landroid/app/PendingIntent;Landroid/app/PendingIntent;)V",
						"const-string v0, \"http://example.com/report\"",
						"const-string v1, \"http://10.0.0.2:8080/c\"",
						"return-void")));
	}

	/** com.example.clean, no permission: its activity's onCreate only calls the super method. */
	public static File clean(File dir) throws IOException {
		return apk(dir, "clean.apk", manifest("com.example.clean"), Smali.dex(activity("com/example/clean", "return-void")));
	}

	/**
	 * @return smali of pkg/MainActivity, whose onCreate calls the super method, then runs the given
	 *         lines (v0-v7 free, p0 = this)
	 */
	public static String activity(String pkg, String... onCreate) {
		StringBuilder sb = new StringBuilder(".class public L" + pkg + "/MainActivity;\n.super Landroid/app/Activity;\n"
				+ ".method public constructor <init>()V\n.registers 1\n"
				+ "invoke-direct {p0}, Landroid/app/Activity;-><init>()V\nreturn-void\n.end method\n"
				+ ".method protected onCreate(Landroid/os/Bundle;)V\n.registers 10\n"
				+ "invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V\n");
		for (String line : onCreate) {
			sb.append(line).append('\n');
		}
		return sb.append(".end method\n").toString();
	}

	/** @return manifest XML of a package with a launcher-less MainActivity and the given permissions */
	public static String manifest(String pkg, String... permissions) {
		StringBuilder sb = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
				+ " package=\"" + pkg + "\" android:versionCode=\"1\" android:versionName=\"1.0\">\n"
				+ "<uses-sdk android:minSdkVersion=\"8\" android:targetSdkVersion=\"19\"/>\n");
		for (String p : permissions) {
			sb.append("<uses-permission android:name=\"android.permission.").append(p).append("\"/>\n");
		}
		return sb.append("<application android:label=\"").append(pkg)
				.append("\"><activity android:name=\".MainActivity\"/></application>\n</manifest>\n").toString();
	}

	/**
	 * @return dir/name, an APK holding the manifest (compiled by aapt), a resource table and the dex
	 *         as classes.dex
	 */
	public static File apk(File dir, String name, String manifestXml, byte[] dex) throws IOException {
		File work = Files.createTempDirectory(dir.toPath(), "apk").toFile();
		File raw = new File(work, "raw");
		raw.mkdir();
		Files.write(new File(raw, "classes.dex").toPath(), dex);
		// a resource table, as every real app has one
		File values = new File(work, "res/values");
		values.mkdirs();
		Files.write(new File(values, "strings.xml").toPath(),
				"<resources><string name=\"app_name\">app</string></resources>".getBytes("UTF-8"));
		File manifest = new File(work, "AndroidManifest.xml");
		Files.write(manifest.toPath(), manifestXml.getBytes("UTF-8"));
		File apk = new File(dir, name);
		File log = new File(work, "aapt.log");
		Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S",
				new File(work, "res").getPath(), "-I", FRAMEWORK_RES, "-F", apk.getPath(), raw.getPath())
				.redirectErrorStream(true).redirectOutput(log).start();
		try {
			if (p.waitFor() != 0) {
				throw new IOException("aapt failed: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return apk;
	}
}
