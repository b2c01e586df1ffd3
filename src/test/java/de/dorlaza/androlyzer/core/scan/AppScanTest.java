/*
 * Runs a full scan on the plain JVM: scan() builds an AppScanBuilder with a data-flow parser
 * backed by JreGraphDBFactory, the APK path and the default analyzers, and report() reads one
 * analyzer's report out of the JSON payload by its legacy name. The tests scan the leaky and clean
 * sample APKs and two APKs assembled from smali. They check the engine version, size, hash, alarm
 * code, URIs, signature names, and the privacy leaks the data flow finds through arrays, casts,
 * exception handlers and static fields.
 */
package de.dorlaza.androlyzer.core.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UriAnalyzer;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.graphdb.JreGraphDBFactory;
import de.dorlaza.androlyzer.testutil.SampleApks;
import de.dorlaza.androlyzer.testutil.Smali;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A full scan with the default analyzers on the plain JVM. */
public class AppScanTest {

    /**
     * One folder shared by every test in the class, deleted after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds a new scanner for each call, so no state carries from one scan to the next.
     */
    private static AppReport scan(File apk) throws Exception {
        return new AppScanBuilder()
                .setDataFlowParserBuilder(new DataFlowParserBuilder().setGraphDBFactory(new JreGraphDBFactory()))
                .setApkPath(apk.getPath()).setUpDefaultAnalyzers().build().scan();
    }

    /**
     * The report sits at analyzers, then the analyzer's legacy name, then report; a missing key
     * throws JSONException.
     */
    private static JSONObject report(AppReport r, Class<? extends Analyzer> analyzer) throws Exception {
        return r.getPayload().getJSONObject("analyzers").getJSONObject(AbstractAnalyzer.getLegacyName(analyzer))
                .getJSONObject("report");
    }

    /**
     * Copies a JSON array of strings into a list, keeping its order.
     */
    private static List<String> strings(JSONObject report, String key) throws Exception {
        JSONArray a = report.getJSONArray(key);
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.getString(i));
        }
        return l;
    }

    @Test
    public void reportsTheImeiSentBySmsItsUrisAndSignature() throws Exception {
        File apk = SampleApks.leaky(tmp.getRoot());
        // Threads alive before the scan; any thread not in this set afterwards came from the scan.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        AppReport r = scan(apk);
        // the scan's worker thread ends with its task
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t)) {
                // Waits up to 10 s for each new thread and fails, naming it, if it is still alive.
                t.join(10000);
                assertFalse(t.getName(), t.isAlive());
            }
        }

        assertEquals(20, r.getPayload().getInt("engine_version"));
        // app_size is the APK's length in bytes.
        assertEquals(apk.length(), r.getPayload().getLong("app_size"));
        // the SHA-1 of the APK, 40 lower-case hex digits with leading zeros
        assertEquals(String.format("%040x", new BigInteger(1,
                MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(apk.toPath())))), r.getApkHash());
        // The only leak is the IMEI sent by SMS.
        assertEquals(Arrays.asList("IMEI__TO_SMS"), strings(report(r, ThreatAnalyzer.class), "privacy_leaks"));
        // IMEI (2) to SMS (3) rounds up to 3: red
        assertEquals(ThreatAnalyzer.ALARM_CODE_RED, r.getAlarmCode());
        JSONObject uris = report(r, UriAnalyzer.class);
        // The plain URL is listed as used.
        assertEquals(Arrays.asList("http://example.com/report"), strings(uris, "uris_used_in_application"));
        // a bare IP address as host makes a URI suspicious
        assertEquals(Arrays.asList("http://10.0.0.2:8080/c"), strings(uris, "suspicious_uris_used_in_application"));
        // The signature analyzer names one match.
        assertEquals(Arrays.asList("Generic.SmsSpy"), strings(report(r, SignatureAnalyzer.class), "name"));
    }

    @Test
    public void cleanAppReportsNothing() throws Exception {
        AppReport r = scan(SampleApks.clean(tmp.getRoot()));

        assertEquals(20, r.getPayload().getInt("engine_version"));
        // No leaks means the green alarm code.
        assertEquals(0, r.getLeakCount());
        assertEquals(ThreatAnalyzer.ALARM_CODE_GREEN, r.getAlarmCode());
        JSONObject uris = report(r, UriAnalyzer.class);
        // The sum is 0 only if both URI lists are empty.
        assertEquals(0, strings(uris, "uris_used_in_application").size()
                + strings(uris, "suspicious_uris_used_in_application").size());
        assertEquals(0, strings(report(r, SignatureAnalyzer.class), "name").size());
    }

    /**
     * Fetches the TelephonyManager through getSystemService("phone") into v7, casting it so calls
     * on v7 resolve; p0 is the activity.
     */
    private static final String TELEPHONY_MANAGER_IN_V7 = "const-string v0, \"phone\"\n"
            + "invoke-virtual {p0, v0}, Landroid/app/Activity;->getSystemService(Ljava/lang/String;)Ljava/lang/Object;\n"
            + "move-result-object v7\ncheck-cast v7, Landroid/telephony/TelephonyManager;";

    /** sends v3 by SMS */
    private static final String SMS_OF_V3 = "invoke-static {}, Landroid/telephony/SmsManager;->getDefault()Landroid/telephony/SmsManager;\n"
            + "move-result-object v0\nconst/4 v1, 0x0\nconst/4 v2, 0x0\nconst/4 v4, 0x0\nconst/4 v5, 0x0\n"
            + "invoke-virtual/range {v0 .. v5}, Landroid/telephony/SmsManager;->sendTextMessage(Ljava/lang/String;"
            + "Ljava/lang/String;Ljava/lang/String;Landroid/app/PendingIntent;Landroid/app/PendingIntent;)V";

    /**
     * SMS_OF_V3 calls sendTextMessage over v0 to v5: v0 is the manager, v1 and v2 are 0 for
     * destination and service centre, v3 is the text and v4, v5 are 0 for the intents, so a flow
     * must leave its value in v3 to reach the SMS.
     */
    @Test
    public void followsDataThroughArgumentsCastsArraysAndHandlers() throws Exception {
        // SampleApks.activity builds an activity in com/example/flows whose method runs these
        // lines in order; each source is fetched again through TELEPHONY_MANAGER_IN_V7.
        String code = SampleApks.activity("com/example/flows",
                // the IMEI, copied into a char array by String.getChars, is sent by SMS
                TELEPHONY_MANAGER_IN_V7,
                "invoke-virtual {v7}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;",
                "move-result-object v1",
                "const/16 v2, 0x10",
                "new-array v3, v2, [C",
                "const/4 v2, 0x0",
                "invoke-virtual {v1, v2, v2, v3, v2}, Ljava/lang/String;->getChars(II[CI)V",
                "invoke-static {v3}, Ljava/lang/String;->valueOf([C)Ljava/lang/String;",
                "move-result-object v3",
                SMS_OF_V3,
                // the subscriber id is logged after a check-cast where two branches meet
                TELEPHONY_MANAGER_IN_V7,
                "invoke-virtual {v7}, Landroid/telephony/TelephonyManager;->getSubscriberId()Ljava/lang/String;",
                "move-result-object v1",
                "if-eqz v1, :merge",
                "const/4 v2, 0x0",
                ":merge",
                "check-cast v1, Ljava/lang/String;",
                "const-string v2, \"tag\"",
                "invoke-static {v2, v1}, Landroid/util/Log;->d(Ljava/lang/String;Ljava/lang/String;)I",
                // and its bytes are written to a URL connection's stream
                "invoke-virtual {v1}, Ljava/lang/String;->getBytes()[B",
                "move-result-object v1",
                "new-instance v2, Ljava/net/URL;",
                "const-string v3, \"http://example.com/u\"",
                "invoke-direct {v2, v3}, Ljava/net/URL;-><init>(Ljava/lang/String;)V",
                "invoke-virtual {v2}, Ljava/net/URL;->openConnection()Ljava/net/URLConnection;",
                "move-result-object v2",
                "invoke-virtual {v2}, Ljava/net/URLConnection;->getOutputStream()Ljava/io/OutputStream;",
                "move-result-object v2",
                "invoke-virtual {v2, v1}, Ljava/io/OutputStream;->write([B)V",
                // the phone number is stored into an array, read back and logged
                TELEPHONY_MANAGER_IN_V7,
                "invoke-virtual {v7}, Landroid/telephony/TelephonyManager;->getLine1Number()Ljava/lang/String;",
                "move-result-object v1",
                "const/4 v2, 0x1",
                "new-array v3, v2, [Ljava/lang/String;",
                "const/4 v2, 0x0",
                "aput-object v1, v3, v2",
                "aget-object v4, v3, v2",
                "const-string v2, \"tag\"",
                "invoke-static {v2, v4}, Landroid/util/Log;->d(Ljava/lang/String;Ljava/lang/String;)I",
                // the contacts URI is logged by the handler of a try that reaches the end of the code
                "sget-object v5, Landroid/provider/ContactsContract$Contacts;->CONTENT_URI:Landroid/net/Uri;",
                "goto :body",
                ":handler",
                "move-exception v0",
                "const-string v2, \"tag\"",
                "invoke-static {v2, v5}, Landroid/util/Log;->d(Ljava/lang/String;Ljava/lang/String;)I",
                "return-void",
                ":body",
                ":try_start",
                "invoke-virtual {p0}, Landroid/app/Activity;->finish()V",
                "return-void",
                ":try_end",
                ".catch Ljava/lang/Exception; {:try_start .. :try_end} :handler");
        // One dex holding the activity, packed with a manifest for com.example.flows.
        AppReport r = scan(SampleApks.apk(tmp.getRoot(), "flows.apk", SampleApks.manifest("com.example.flows"),
                Smali.dex(code)));

        List<String> leaks = strings(report(r, ThreatAnalyzer.class), "privacy_leaks");
        // Sorted, so the check does not depend on the order leaks are reported in.
        Collections.sort(leaks);
        // IMEI through the char array to SMS, subscriber id to Log and to the URL stream, phone
        // number through the array to Log, and the contacts URI in the handler to Log.
        assertEquals(Arrays.asList("Contacts__TO_Log", "IMEI__TO_SMS", "SIM_ID__TO_Log", "SIM_ID__TO_Network",
                "Telephone_number__TO_Log"),
                leaks);
    }

    @Test
    public void followsAStaticFieldReadThroughTheClassThatDeclaresIt() throws Exception {
        // Parent and Sub come after MainActivity in the dex, so the field is resolved only once
        // every class is known.
        String code = SampleApks.activity("com/example/fields",
                TELEPHONY_MANAGER_IN_V7,
                "invoke-virtual {v7}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;",
                "move-result-object v6",
                "sput-object v6, Lcom/example/fields/Sub;->secret:Ljava/lang/String;",
                "sget-object v3, Lcom/example/fields/Parent;->secret:Ljava/lang/String;",
                SMS_OF_V3,
                "return-void");
        // Parent declares the static field and Sub only extends Parent, so the write through Sub
        // and the read through Parent name the same field.
        AppReport r = scan(SampleApks.apk(tmp.getRoot(), "fields.apk", SampleApks.manifest("com.example.fields"),
                Smali.dex(code,
                        ".class public Lcom/example/fields/Parent;\n.super Ljava/lang/Object;\n"
                                + ".field public static secret:Ljava/lang/String;\n",
                        ".class public Lcom/example/fields/Sub;\n.super Lcom/example/fields/Parent;\n")));

        // The IMEI written through Sub is read through Parent and sent by SMS.
        assertEquals(Arrays.asList("IMEI__TO_SMS"), strings(report(r, ThreatAnalyzer.class), "privacy_leaks"));
    }
}
