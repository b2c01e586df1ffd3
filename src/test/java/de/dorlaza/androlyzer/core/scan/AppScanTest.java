package de.dorlaza.androlyzer.core.scan;

import static org.junit.Assert.assertEquals;

import de.dorlaza.androlyzer.core.analyzer.AbstractAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.Analyzer;
import de.dorlaza.androlyzer.core.analyzer.SignatureAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.ThreatAnalyzer;
import de.dorlaza.androlyzer.core.analyzer.UriAnalyzer;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.graphdb.JreGraphDBFactory;
import de.dorlaza.androlyzer.testutil.SampleApks;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A full scan with the default analyzers on the plain JVM. */
public class AppScanTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static AppReport scan(File apk) throws Exception {
        return new AppScanBuilder()
                .setDataFlowParserBuilder(new DataFlowParserBuilder().setGraphDBFactory(new JreGraphDBFactory()))
                .setApkPath(apk.getPath()).setUpDefaultAnalyzers().build().scan();
    }

    private static JSONObject report(AppReport r, Class<? extends Analyzer> analyzer) throws Exception {
        return r.getPayload().getJSONObject("analyzers").getJSONObject(AbstractAnalyzer.getLegacyName(analyzer))
                .getJSONObject("report");
    }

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
        AppReport r = scan(SampleApks.leaky(tmp.getRoot()));

        assertEquals(20, r.getPayload().getInt("engine_version"));
        assertEquals(Arrays.asList("IMEI__TO_SMS"), strings(report(r, ThreatAnalyzer.class), "privacy_leaks"));
        // IMEI (2) to SMS (3) rounds up to 3: red
        assertEquals(ThreatAnalyzer.ALARM_CODE_RED, r.getAlarmCode());
        JSONObject uris = report(r, UriAnalyzer.class);
        assertEquals(Arrays.asList("http://example.com/report"), strings(uris, "uris_used_in_application"));
        // a bare IP address as host makes a URI suspicious
        assertEquals(Arrays.asList("http://10.0.0.2:8080/c"), strings(uris, "suspicious_uris_used_in_application"));
        assertEquals(Arrays.asList("Generic.SmsSpy"), strings(report(r, SignatureAnalyzer.class), "name"));
    }

    @Test
    public void cleanAppReportsNothing() throws Exception {
        AppReport r = scan(SampleApks.clean(tmp.getRoot()));

        assertEquals(20, r.getPayload().getInt("engine_version"));
        assertEquals(0, r.getLeakCount());
        assertEquals(ThreatAnalyzer.ALARM_CODE_GREEN, r.getAlarmCode());
        JSONObject uris = report(r, UriAnalyzer.class);
        assertEquals(0, strings(uris, "uris_used_in_application").size()
                + strings(uris, "suspicious_uris_used_in_application").size());
        assertEquals(0, strings(report(r, SignatureAnalyzer.class), "name").size());
    }
}
