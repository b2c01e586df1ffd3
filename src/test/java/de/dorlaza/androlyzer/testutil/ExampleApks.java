package de.dorlaza.androlyzer.testutil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Three small apps to install and scan: Notes does nothing risky, Weather sends the last known location to the
 * network, Flashlight sends the IMEI by SMS to a fixed number (a known-malware signature).
 */
public final class ExampleApks {
	private ExampleApks() {
	}

	private static final String ACTIVITY = ".class public L%1$s/Main;\n.super Landroid/app/Activity;\n"
			+ ".method public constructor <init>()V\n.registers 1\ninvoke-direct {p0}, Landroid/app/Activity;-><init>()V\nreturn-void\n.end method\n"
			+ ".method protected onCreate(Landroid/os/Bundle;)V\n.registers 8\n"
			+ "invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V\n%2$s\nreturn-void\n.end method\n";

	/** @return the folder holding notes.apk, weather.apk and flashlight.apk */
	public static File make(File dir) throws IOException, InterruptedException {
		apk(dir, "com.example.notes", "Notes", "", "const-string v0, \"Notes\"\n"
				+ "invoke-virtual {p0, v0}, Lcom/example/notes/Main;->setTitle(Ljava/lang/CharSequence;)V");
		apk(dir, "com.example.weather", "Weather", "ACCESS_FINE_LOCATION INTERNET", "const-string v0, \"location\"\n"
				+ "invoke-virtual {p0, v0}, Lcom/example/weather/Main;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;\n"
				+ "move-result-object v0\ncheck-cast v0, Landroid/location/LocationManager;\nconst-string v1, \"gps\"\n"
				+ "invoke-virtual {v0, v1}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;\n"
				+ "move-result-object v0\ninvoke-static {v0}, Ljava/lang/String;->valueOf(Ljava/lang/Object;)Ljava/lang/String;\n"
				+ "move-result-object v0\nnew-instance v1, Ljava/net/URL;\ninvoke-direct {v1, v0}, Ljava/net/URL;-><init>(Ljava/lang/String;)V");
		apk(dir, "com.example.flashlight", "Flashlight", "READ_PHONE_STATE SEND_SMS", "const-string v0, \"phone\"\n"
				+ "invoke-virtual {p0, v0}, Lcom/example/flashlight/Main;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;\n"
				+ "move-result-object v0\ncheck-cast v0, Landroid/telephony/TelephonyManager;\n"
				+ "invoke-virtual {v0}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;\nmove-result-object v3\n"
				+ "invoke-static {}, Landroid/telephony/SmsManager;->getDefault()Landroid/telephony/SmsManager;\nmove-result-object v0\n"
				+ "const-string v1, \"+4915112345678\"\nconst/4 v2, 0x0\nconst/4 v4, 0x0\nconst/4 v5, 0x0\n"
				+ "invoke-virtual/range {v0 .. v5}, Landroid/telephony/SmsManager;->sendTextMessage(Ljava/lang/String;Ljava/lang/String;"
				+ "Ljava/lang/String;Landroid/app/PendingIntent;Landroid/app/PendingIntent;)V");
		return dir;
	}

	/** An APK with a binary manifest (compiled by aapt) declaring the activity Main, and its dex. */
	public static File apk(File dir, String pkg, String label, String permissions, String onCreate)
			throws IOException, InterruptedException {
		File work = Files.createTempDirectory(dir.toPath(), "apk").toFile();
		StringBuilder manifest = new StringBuilder("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
				+ pkg + "\" android:versionCode=\"1\" android:versionName=\"1.0\">\n<uses-sdk android:minSdkVersion=\"16\" android:targetSdkVersion=\"24\"/>\n");
		for (String p : permissions.split(" "))
			if (!p.isEmpty())
				manifest.append("<uses-permission android:name=\"android.permission.").append(p).append("\"/>\n");
		manifest.append("<application android:label=\"").append(label).append("\"><activity android:name=\".Main\">")
				.append("<intent-filter><action android:name=\"android.intent.action.MAIN\"/>")
				.append("<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity></application></manifest>");
		Files.write(new File(work, "AndroidManifest.xml").toPath(), manifest.toString().getBytes("UTF-8"));
		Files.write(new File(work, "classes.dex").toPath(), Smali.dex(String.format(ACTIVITY, pkg.replace('.', '/'), onCreate)));
		File apk = new File(dir, pkg.substring(pkg.lastIndexOf('.') + 1) + ".apk");
		run(work, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getAbsolutePath());
		run(work, "aapt", "add", apk.getAbsolutePath(), "classes.dex");
		return apk;
	}

	private static void run(File dir, String... cmd) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), "UTF-8");
		if (p.waitFor() != 0)
			throw new IOException(String.join(" ", cmd) + ": " + out);
	}
}
