/*
 * Stand-in for the product's backend server: the HTTP API that ServerBinding, CaptchaManager,
 * ApkUploadService, UploadDialog and ActivityBugReport talk to, written from the client's calls.
 * It listens on 127.0.0.1 only and keeps its state in memory: devices with their profiles and
 * proof-of-work challenges, reports by package/version code/hash, icons from uploaded APKs,
 * captchas, browser sync sessions, APK uploads (scanned with the project's own engine), bug
 * reports with screenshots and error reports.
 *
 * Start (after the build has compiled):
 *   mvn -B -q -o compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
 *   java -cp target/classes:$(cat target/cp.txt) server.BackendServer 8080 [app.apk ...]
 * and set the app's preference server_url to http://127.0.0.1:8080/ . APKs named after the port
 * are scanned at start. A browser session for the QR link is opened at http://127.0.0.1:8080/sync/new .
 *
 * In-process (tests): new BackendServer(0).start(), getUrl(), lastCaptchaSolution(),
 * openSyncSession(), bugReports(), stop().
 */
package server;

import de.dorlaza.androlyzer.core.scan.AppReport;
import de.dorlaza.androlyzer.core.scan.AppScanBuilder;
import de.dorlaza.androlyzer.dfg.DataFlowParserBuilder;
import de.dorlaza.androlyzer.graphdb.JreGraphDBFactory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import net.dongliu.apk.parser.ApkParser;
import net.dongliu.apk.parser.bean.Icon;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
    private static final Logger LOGGER = Logger.getLogger(BackendServer.class);

    private static final int ENGINE_VERSION = 20;
    /** '0' digits the client must find in hex(SHA-1(challenge + response)). */
    private static final int POW_ZEROES = 6;
    private static final long MAX_APK_SIZE = 100L * 1024 * 1024;
    private static final long CAPTCHA_LIFETIME_MS = 15 * 60 * 1000L;
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String ANALYZER = "de.dorlaza.androlyzer.client.analyzer.";
    private static final String RESPONSE_KEY = "androlyzer:api_response";
    private static final String[] THREAT_LISTS = {"malicious_activities", "privacy_leaks",
            "confidential_sources", "suspicious_functions"};
    private static final String ALPHANUMERIC =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** 5x7 digits for the captcha, one base-32 character (5 bits, left pixel first) per row. */
    private static final String[] DIGITS = {"ehjlphe", "4c4444e", "eh1248v", "v2421he", "26aiv22",
            "vgu11he", "68guhhe", "v124888", "ehhehhe", "ehhf12c"};

    private final SecureRandom random = new SecureRandom();
    private final int requestedPort;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private ExecutorService scanner;
    private File workDir;

    // state, guarded by this
    private final Map<String, JSONObject> devices = new HashMap<>();
    /** device id -> {current challenge, previous challenge} */
    private final Map<String, String[]> challenges = new HashMap<>();
    /** "pkg/versioncode/hash" -> report as AppReport.getPayload writes it */
    private final Map<String, JSONObject> reports = new LinkedHashMap<>();
    private final Map<String, byte[]> icons = new HashMap<>();
    private final Map<String, Captcha> captchas = new HashMap<>();
    private String lastCaptchaId;
    /** browser session token -> linked device id, "" while open */
    private final Map<String, String> syncSessions = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, BugReport> bugReports = new HashMap<>();
    private final List<JSONObject> errorReports = new ArrayList<>();

    private static final class Captcha {
        final String solution;
        final long expires;

        Captcha(String solution, long expires) {
            this.solution = solution;
            this.expires = expires;
        }
    }

    private static final class Upload {
        final JSONObject apkInfo;
        String status = "waiting_for_upload";

        Upload(JSONObject apkInfo) {
            this.apkInfo = apkInfo;
        }
    }

    private static final class BugReport {
        final JSONObject report;
        final Map<String, byte[]> screenshots = new HashMap<>();

        BugReport(JSONObject report) {
            this.report = report;
        }
    }

    private static final class Reply {
        final int code;
        final String reason;
        final String type;
        final byte[] body;
        String disposition;

        Reply(int code, String reason, String type, byte[] body) {
            this.code = code;
            this.reason = reason;
            this.type = type;
            this.body = body;
        }
    }

    /** @param port port on 127.0.0.1, 0 for any free one */
    public BackendServer(int port) {
        this.requestedPort = port;
    }

    public BackendServer start() throws IOException {
        System.setProperty("java.awt.headless", "true");
        workDir = Files.createTempDirectory("backend").toFile();
        ThreadFactory daemons = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        };
        workers = Executors.newCachedThreadPool(daemons);
        scanner = Executors.newSingleThreadExecutor(daemons);
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getLoopbackAddress());
        daemons.newThread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        workers.execute(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        });
                    } catch (IOException e) {
                        LOGGER.debug("Stopped accepting: " + e.getMessage());
                    }
                }
            }
        }).start();
        LOGGER.info("Backend stand-in listening on " + getUrl());
        return this;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            LOGGER.warn(e.getMessage(), e);
        }
        workers.shutdownNow();
        scanner.shutdownNow();
        File[] files = workDir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        workDir.delete();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Base URL for the app's server_url setting, ending in "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** Solution of the captcha handed out last. */
    public synchronized String lastCaptchaSolution() {
        Captcha c = captchas.get(lastCaptchaId);
        return c == null ? null : c.solution;
    }

    /** Opens a browser session (as GET sync/new does) and returns its token for the QR link. */
    public synchronized String openSyncSession() {
        String token = token(20);
        syncSessions.put(token, "");
        return token;
    }

    /** Device linked to a browser session, "" while none is, null for an unknown token. */
    public synchronized String linkedDevice(String secToken) {
        return syncSessions.get(secToken);
    }

    public synchronized List<JSONObject> errorReports() {
        return new ArrayList<>(errorReports);
    }

    /**
     * Stores a report, keeping the one with the higher engine_version for the same
     * package/version code/hash.
     * @throws JSONException when the report lacks what the client reads from it
     */
    public synchronized void storeReport(JSONObject report) throws JSONException {
        summary(report);
        String key = key(report.getString("packagename"), report.getString("versioncode"),
                report.getString("hash"));
        JSONObject old = reports.get(key);
        if (old == null || old.optInt("engine_version") <= report.optInt("engine_version")) {
            reports.put(key, report);
        }
    }

    /**
     * Scans an APK with the project's own engine and stores the report and the APK's icon.
     * @param hash the APK's checksum as the client computes it, or null to let the engine do so
     * @return the stored report, or null when the scan failed
     */
    public JSONObject scan(File apk, String hash) {
        try {
            AppReport report = new AppScanBuilder()
                    .setDataFlowParserBuilder(new DataFlowParserBuilder()
                            .setGraphDBFactory(new JreGraphDBFactory()))
                    .setApkHash(hash)
                    .setApkPath(apk.getPath())
                    .setUpDefaultAnalyzers()
                    .build()
                    .scan();
            if (report == null) {
                return null;
            }
            JSONObject json = report.getPayload();
            byte[] icon = icon(apk);
            synchronized (this) {
                storeReport(json);
                if (icon != null) {
                    icons.put(json.getString("packagename"), icon);
                }
            }
            return json;
        } catch (Exception e) {
            LOGGER.error("Scan of " + apk + " failed", e);
            return null;
        }
    }

    // ---- HTTP ----

    private void serve(Socket socket) {
        try (Socket s = socket;
             InputStream in = new BufferedInputStream(s.getInputStream());
             OutputStream out = new BufferedOutputStream(s.getOutputStream())) {
            s.setSoTimeout(60000);
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String h = readLine(in); !h.isEmpty(); h = readLine(in)) {
                int colon = h.indexOf(':');
                if (colon > 0) {
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                            h.substring(colon + 1).trim());
                }
            }
            String lengthHeader = headers.get("content-length");
            long length = lengthHeader == null ? 0 : Long.parseLong(lengthHeader);
            Reply reply;
            if (requestLine.length < 2) {
                reply = json(400, "Bad Request", obj("reason", "bad_input"));
            } else if (length > MAX_APK_SIZE) {
                reply = json(413, "Payload Too Large", obj("reason", "too_large"));
            } else {
                if (length > 0 && "100-continue".equalsIgnoreCase(headers.get("expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
                    out.flush();
                }
                byte[] body = new byte[(int) length];
                for (int n = 0; n < body.length; ) {
                    int r = in.read(body, n, body.length - n);
                    if (r < 0) {
                        throw new EOFException("Request body ended early");
                    }
                    n += r;
                }
                reply = handle(requestLine[0], requestLine[1], body);
            }
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(reply.code).append(' ')
                    .append(reply.reason).append("\r\nContent-Type: ").append(reply.type)
                    .append("\r\nContent-Length: ").append(reply.body.length)
                    .append("\r\nCache-Control: no-store\r\nConnection: close\r\n");
            if (reply.disposition != null) {
                head.append("Content-Disposition: ").append(reply.disposition).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            LOGGER.warn("Request failed: " + e, e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                if (line.length() == 0) {
                    return "";
                }
                break;
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private synchronized Reply handle(String method, String target, byte[] body) {
        LOGGER.debug(method + " " + target);
        int q = target.indexOf('?');
        String query = q < 0 ? "" : target.substring(q + 1);
        List<String> p = new ArrayList<>();
        try {
            for (String segment : (q < 0 ? target : target.substring(0, q)).split("/")) {
                if (!segment.isEmpty()) {
                    p.add(URLDecoder.decode(segment.replace("+", "%2B"), "UTF-8"));
                }
            }
            String first = p.isEmpty() ? "" : p.get(0);
            String second = p.size() > 1 ? p.get(1) : "";
            String call = method + " " + first + "/" + second + "/" + p.size();
            switch (call) {
                case "PUT api/device/3":
                    return syncDevice(p.get(2), request(body));
                case "PUT api/report/6":
                    return putReport(p.get(2), p.get(3), p.get(4), p.get(5), request(body));
                case "GET api/report/6":
                    return getReport(p.get(2), p.get(3), p.get(4), Integer.parseInt(p.get(5)));
                case "POST api/sync/2":
                    return linkSession(request(body));
                case "POST api/error/2":
                    return errorReport(request(body));
                case "GET api/search/2":
                    return search(query.startsWith("q=") ? URLDecoder.decode(query.substring(2), "UTF-8") : "");
                case "GET api/icon/3":
                    byte[] icon = icons.get(p.get(2));
                    return icon == null ? notFound() : new Reply(200, "OK", "image/png", icon);
                case "GET api/captcha/2":
                    return captcha();
                case "POST api/scan/2":
                    return scanRequest(request(body));
                case "PUT api/scan/4":
                    return p.get(2).equals("apk") ? uploadApk(p.get(3), body) : notFound();
                case "GET api/scan/4":
                    return p.get(2).equals("apk") ? scanStatus(p.get(3)) : notFound();
                case "POST api/bugreport/2":
                    return bugReport(request(body));
                case "PUT api/bugreport/5":
                    return p.get(2).equals("screenshot") ? screenshot(p.get(3), p.get(4), body) : notFound();
                default:
                    break;
            }
            if (method.equals("GET") && first.equals("report") && p.size() == 4) {
                JSONObject report = reports.get(key(p.get(1), p.get(2), p.get(3)));
                return report == null ? notFound() : reportPage(report);
            }
            if (method.equals("GET") && first.equals("sync") && p.size() == 2) {
                return second.equals("new") ? sessionPage(openSyncSession()) : showSession(second);
            }
            return notFound();
        } catch (JSONException | NumberFormatException e) {
            LOGGER.warn("Bad request " + method + " " + target + ": " + e.getMessage());
            return json(400, "Bad Request", obj("reason", "bad_input"));
        } catch (Exception e) {
            LOGGER.error("Failed on " + method + " " + target, e);
            return json(500, "Internal Server Error", obj("reason", "server_error"));
        }
    }

    /** The Apache client sends ISO-8859-1, Ion UTF-8: UTF-8 when it decodes, else Latin-1. */
    private static JSONObject request(byte[] body) throws JSONException {
        String text;
        try {
            text = UTF_8.newDecoder().decode(ByteBuffer.wrap(body)).toString();
        } catch (CharacterCodingException e) {
            text = new String(body, ISO_8859_1);
        }
        return new JSONObject(text);
    }

    private static Reply json(int code, String reason, Object body) {
        return new Reply(code, reason, JSON_TYPE, body.toString().getBytes(UTF_8));
    }

    private static Reply ok(Object body) {
        return json(200, "OK", body);
    }

    private static Reply notFound() {
        return json(404, "Not Found", obj("reason", "not_found"));
    }

    private static JSONObject obj(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---- device sync, reports, proof of work ----

    private Reply syncDevice(String id, JSONObject profile) throws JSONException {
        if (!id.equals(profile.optString("device_id"))) {
            return json(400, "Bad Request", obj("reason", "bad_device_id"));
        }
        devices.put(id, profile);
        JSONObject answer = new JSONObject();
        JSONArray apps = profile.optJSONArray("app_list");
        for (int i = 0; apps != null && i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            answer.put(app.getString("packagename"), action(app));
        }
        String[] old = challenges.get(id);
        String challenge = token(16);
        challenges.put(id, new String[] {challenge, old == null ? null : old[0]});
        answer.put("androlyzer:api_challenge", challenge);
        answer.put("androlyzer:api_pow_zeroes", POW_ZEROES);
        return ok(answer);
    }

    /** fetch: the server has a current report the client lacks; scan: it has none. */
    private JSONObject action(JSONObject app) throws JSONException {
        String pkg = app.getString("packagename");
        String versionCode = app.getString("versioncode");
        String hash = app.optString("hash", null);
        JSONObject report = null;
        if (hash != null) {
            report = current(key(pkg, versionCode, hash));
        } else {
            String prefix = key(pkg, versionCode, "");
            int found = 0;
            for (Map.Entry<String, JSONObject> e : reports.entrySet()) {
                if (e.getKey().startsWith(prefix) && current(e.getKey()) != null) {
                    report = e.getValue();
                    found++;
                }
            }
            if (found > 1) {
                return obj("action", "none");
            }
        }
        if (report == null) {
            return obj("action", "scan");
        }
        if (app.optBoolean("has_report")) {
            return obj("action", "none");
        }
        return obj("action", "fetch").put("hash", report.getString("hash"));
    }

    private Reply putReport(String pkg, String versionCode, String hash, String device,
                            JSONObject report) throws JSONException {
        if (!proofOfWork(device, report)) {
            return json(403, "proof-of-work invalid", obj("reason", "proof_of_work"));
        }
        if (!pkg.equals(report.optString("packagename"))
                || !versionCode.equals(report.optString("versioncode"))
                || !hash.equals(report.optString("hash"))) {
            return json(400, "Bad Request", obj("reason", "bad_input"));
        }
        report.remove(RESPONSE_KEY);
        report.remove("androlyzer:api_response_overhead_ms");
        storeReport(report);
        return ok(obj("status", "ok"));
    }

    private Reply getReport(String pkg, String versionCode, String hash, int engine) throws JSONException {
        JSONObject report = reports.get(key(pkg, versionCode, hash));
        if (report == null || report.optInt("engine_version") < engine) {
            return notFound();
        }
        return ok(report.getJSONObject("analyzers"));
    }

    /**
     * Accepts an answer to the device's current or previous challenge, checked as the client
     * computes it: at least POW_ZEROES '0' digits anywhere in hex(SHA-1(challenge + response)).
     */
    private boolean proofOfWork(String device, JSONObject body) {
        String[] issued = challenges.get(device);
        if (issued == null) {
            return true; // no challenge was ever issued to this device
        }
        String response = body.optString(RESPONSE_KEY, null);
        for (int i = 0; response != null && i < issued.length; i++) {
            if (issued[i] != null && zeroes(sha1((issued[i] + response).getBytes(UTF_8))) >= POW_ZEROES) {
                return true;
            }
        }
        return false;
    }

    private static int zeroes(String hex) {
        int n = 0;
        for (int i = 0; i < hex.length(); i++) {
            if (hex.charAt(i) == '0') {
                n++;
            }
        }
        return n;
    }

    private Reply errorReport(JSONObject error) {
        if (!proofOfWork(error.optString("device_profile"), error)) {
            return json(403, "proof-of-work invalid", obj("reason", "proof_of_work"));
        }
        errorReports.add(error);
        LOGGER.info("Error report from " + error.optString("app_package_name") + ": "
                + error.optString("exception"));
        return ok(obj("status", "ok"));
    }

    private JSONObject current(String key) {
        JSONObject report = reports.get(key);
        return report != null && report.optInt("engine_version") >= ENGINE_VERSION ? report : null;
    }

    private static String key(String pkg, String versionCode, String hash) {
        return pkg + "/" + versionCode + "/" + hash;
    }

    /** {alarm code, malicious, leaks, confidential, suspicious}, read as the client reads a report. */
    private static int[] summary(JSONObject report) throws JSONException {
        JSONObject analyzers = report.getJSONObject("analyzers");
        JSONObject threat = analyzers.getJSONObject(ANALYZER + "ThreatAnalyzer").getJSONObject("report");
        int signatures = analyzers.getJSONObject(ANALYZER + "SignatureAnalyzer")
                .getJSONObject("report").getJSONArray("name").length();
        int[] result = new int[1 + THREAT_LISTS.length];
        result[0] = signatures > 0 ? 4 : threat.getInt("alarm_code");
        for (int i = 0; i < THREAT_LISTS.length; i++) {
            result[i + 1] = threat.getJSONArray(THREAT_LISTS[i]).length();
        }
        return result;
    }

    private static String title(JSONObject report) {
        JSONObject manifest = report.optJSONObject("analyzers").optJSONObject(ANALYZER + "ManifestAnalyzer");
        JSONObject payload = manifest == null ? null : manifest.optJSONObject("report");
        String title = payload == null ? "" : payload.optString("title");
        return title.isEmpty() ? report.optString("packagename") : title;
    }

    // ---- browser sessions ----

    private Reply linkSession(JSONObject request) {
        String token = request.optString("sec_token");
        String device = request.optString("device_id");
        String linked = syncSessions.get(token);
        if (linked == null || !(linked.isEmpty() || linked.equals(device))) {
            return json(404, "Not Found", obj("status", "unknown_token"));
        }
        if (!devices.containsKey(device)) {
            return json(403, "Forbidden", obj("status", "unknown_device"));
        }
        syncSessions.put(token, device);
        return ok(obj("status", "ok"));
    }

    private static Reply sessionPage(String token) {
        String link = "androlyzer://sync?sr=" + token;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Link a device</title>"
                + "</head><body><p>Scan this link with the app's QR sync:</p><p><a href=\"" + link + "\">"
                + link + "</a></p><p><a href=\"" + token + "\">Linked device</a></p></body></html>";
        return new Reply(200, "OK", "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private Reply showSession(String token) throws JSONException {
        String device = syncSessions.get(token);
        if (device == null) {
            return json(404, "Not Found", obj("status", "unknown_token"));
        }
        JSONObject profile = devices.get(device);
        return ok(new JSONObject().put("device_id", device)
                .put("app_list", profile == null ? new JSONArray() : profile.optJSONArray("app_list")));
    }

    // ---- search, icons, report page ----

    private Reply search(String query) throws JSONException {
        String q = query.toLowerCase(Locale.ROOT);
        JSONArray hits = new JSONArray();
        for (Map.Entry<String, JSONObject> e : reports.entrySet()) {
            JSONObject report = e.getValue();
            String pkg = report.getString("packagename");
            String title = title(report);
            if (!title.toLowerCase(Locale.ROOT).contains(q) && !pkg.toLowerCase(Locale.ROOT).contains(q)) {
                continue;
            }
            int[] s = summary(report);
            hits.put(new JSONObject().put("title", title).put("reporturl", "report/" + e.getKey())
                    .put("imgurl", "api/icon/" + pkg).put("alarm_code", s[0])
                    .put("malicious_activities", s[1]).put("privacy_leaks", s[2])
                    .put("confidential_sources", s[3]).put("suspicious", s[4]));
        }
        return ok(hits);
    }

    private static Reply reportPage(JSONObject report) throws JSONException {
        int[] s = summary(report);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title(report))).append("</title></head><body><h1>")
                .append(escape(title(report))).append("</h1><p>").append(escape(report.getString("packagename")))
                .append(", version code ").append(report.get("versioncode")).append("<br>SHA-1 ")
                .append(escape(report.getString("hash"))).append("<br>Alarm code ").append(s[0]).append("</p>");
        JSONObject threat = report.getJSONObject("analyzers").getJSONObject(ANALYZER + "ThreatAnalyzer")
                .getJSONObject("report");
        for (String list : THREAT_LISTS) {
            JSONArray items = threat.getJSONArray(list);
            html.append("<h2>").append(list.replace('_', ' ')).append(" (").append(items.length()).append(")</h2><ul>");
            for (int i = 0; i < items.length(); i++) {
                html.append("<li>").append(escape(String.valueOf(items.get(i)))).append("</li>");
            }
            html.append("</ul>");
        }
        return new Reply(200, "OK", "text/html; charset=utf-8",
                html.append("</body></html>").toString().getBytes(UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The launcher icon apk-parser finds, else the largest ic_launcher/icon PNG under res/. */
    private static byte[] icon(File apk) {
        try (ApkParser parser = new ApkParser(apk)) {
            Icon icon = parser.getApkMeta().getIcon();
            if (icon != null && isPng(icon.getData())) {
                return icon.getData();
            }
        } catch (Exception e) {
            LOGGER.debug("apk-parser found no icon in " + apk + ": " + e.getMessage());
        }
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry best = null;
            for (ZipEntry e : Collections.list(zip.entries())) {
                if (e.getName().matches("res/(mipmap|drawable)[^/]*/(ic_launcher|icon)[^/]*\\.png")
                        && (best == null || e.getSize() > best.getSize())) {
                    best = e;
                }
            }
            if (best != null) {
                try (InputStream in = zip.getInputStream(best)) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    return out.toByteArray();
                }
            }
        } catch (IOException e) {
            LOGGER.warn("No icon from " + apk + ": " + e.getMessage());
        }
        return null;
    }

    private static boolean isPng(byte[] data) {
        return data != null && data.length > 8 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
    }

    // ---- captcha ----

    private Reply captcha() throws IOException {
        StringBuilder solution = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            solution.append((char) ('0' + random.nextInt(10)));
        }
        String id = token(12);
        captchas.put(id, new Captcha(solution.toString(), System.currentTimeMillis() + CAPTCHA_LIFETIME_MS));
        lastCaptchaId = id;
        Reply reply = new Reply(200, "OK", "image/png", render(solution.toString()));
        reply.disposition = "attachment; filename=\"" + id + ".png\"";
        return reply;
    }

    /** Single use: a checked captcha is gone, whether the answer was right or not. */
    private boolean captchaSolved(JSONObject request) {
        Captcha c = captchas.remove(request.optString("captcha_id"));
        return c != null && c.expires > System.currentTimeMillis()
                && c.solution.equals(request.optString("captcha_solution").trim());
    }

    private byte[] render(String digits) throws IOException {
        int scale = 3;
        int width = digits.length() * 7 * scale + 12;
        int height = 7 * scale + 20;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(40, 40, 100));
        for (int d = 0; d < digits.length(); d++) {
            String glyph = DIGITS[digits.charAt(d) - '0'];
            int x = 6 + d * 7 * scale + random.nextInt(scale);
            int y = 4 + random.nextInt(12);
            for (int row = 0; row < 7; row++) {
                int bits = Character.digit(glyph.charAt(row), 32);
                for (int col = 0; col < 5; col++) {
                    if ((bits >> (4 - col) & 1) != 0) {
                        g.fillRect(x + col * scale, y + row * scale, scale, scale);
                    }
                }
            }
        }
        g.setColor(Color.GRAY);
        for (int i = 0; i < 4; i++) {
            g.drawLine(random.nextInt(width), random.nextInt(height), random.nextInt(width), random.nextInt(height));
        }
        g.dispose();
        for (int i = 0; i < width * height / 15; i++) {
            image.setRGB(random.nextInt(width), random.nextInt(height), 0x808080 + random.nextInt(0x7f7f7f));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- APK upload and server scan ----

    private Reply scanRequest(JSONObject request) throws JSONException {
        if (!devices.containsKey(request.optString("device_id"))) {
            return ok(obj("reason", "bad_device_id"));
        }
        int engine = request.optInt("engine_version", -1);
        if (engine != ENGINE_VERSION) {
            return ok(obj("reason", engine < 0 ? "wrong_engine_version"
                    : engine < ENGINE_VERSION ? "outdated_client_please_update" : "outdated_server_retry_later"));
        }
        if (!captchaSolved(request)) {
            return ok(obj("reason", "bad_captcha"));
        }
        JSONObject apk = request.getJSONObject("apk_info");
        if (current(key(apk.getString("packagename"), apk.getString("versioncode"), apk.getString("checksum"))) != null) {
            return ok(obj("reason", "report_already_exists"));
        }
        if (apk.getLong("size") > MAX_APK_SIZE) {
            return ok(obj("reason", "too_large"));
        }
        String token = token(24);
        uploads.put(token, new Upload(apk));
        return ok(obj("token", token));
    }

    private Reply uploadApk(String token, byte[] body) throws IOException, JSONException {
        final Upload upload = uploads.get(token);
        if (upload == null || !upload.status.equals("waiting_for_upload")) {
            return json(404, "Not Found", obj("status", "unknown"));
        }
        final String checksum = upload.apkInfo.getString("checksum");
        if (!sha1(body).equalsIgnoreCase(checksum)) {
            upload.status = "failed";
            return ok(obj("status", upload.status));
        }
        final File apk = new File(workDir, token + ".apk");
        Files.write(apk.toPath(), body);
        upload.status = "scanning";
        final String key = key(upload.apkInfo.getString("packagename"),
                upload.apkInfo.getString("versioncode"), checksum);
        scanner.execute(new Runnable() {
            @Override
            public void run() {
                scan(apk, checksum);
                apk.delete();
                synchronized (BackendServer.this) {
                    upload.status = current(key) != null ? "done" : "failed";
                }
            }
        });
        return ok(obj("status", upload.status));
    }

    private Reply scanStatus(String token) throws JSONException {
        Upload upload = uploads.get(token);
        if (upload == null) {
            return json(404, "Not Found", obj("status", "unknown"));
        }
        String key = key(upload.apkInfo.getString("packagename"), upload.apkInfo.getString("versioncode"),
                upload.apkInfo.getString("checksum"));
        // another client may have uploaded the report meanwhile
        return ok(obj("status", upload.status.equals("scanning") && current(key) != null ? "done" : upload.status));
    }

    // ---- bug reports ----

    private Reply bugReport(JSONObject report) {
        if (!devices.containsKey(report.optString("device_id"))) {
            return ok(obj("reason", "bad_device_id"));
        }
        if (!captchaSolved(report)) {
            return ok(obj("reason", "bad_captcha"));
        }
        JSONObject screenshots = report.optJSONObject("screenshots");
        boolean valid = screenshots != null && !report.optString("bug_info").trim().isEmpty();
        for (Iterator<String> names = valid ? screenshots.keys() : Collections.<String>emptyIterator(); names.hasNext(); ) {
            JSONObject shot = screenshots.optJSONObject(names.next());
            valid &= shot != null && shot.has("checksum") && shot.has("size");
        }
        if (!valid) {
            return ok(obj("reason", "bad_input"));
        }
        String token = token(24);
        bugReports.put(token, new BugReport(report));
        LOGGER.info("Bug report " + token + ": " + report.optString("bug_info"));
        return ok(obj("token", token));
    }

    /** Accepted bug reports, each with "received_screenshots": the names of the screenshots uploaded for it. */
    public synchronized List<JSONObject> bugReports() throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (BugReport b : bugReports.values()) {
            result.add(new JSONObject(b.report.toString()).put("received_screenshots", new JSONArray(b.screenshots.keySet())));
        }
        return result;
    }

    private Reply screenshot(String token, String name, byte[] jpeg) throws JSONException {
        BugReport report = bugReports.get(token);
        JSONObject declared = report == null ? null : report.report.getJSONObject("screenshots").optJSONObject(name);
        if (declared == null || report.screenshots.containsKey(name) || declared.getLong("size") != jpeg.length
                || !declared.getString("checksum").equalsIgnoreCase(sha1(jpeg))) {
            return ok(obj("reason", "bad_input"));
        }
        report.screenshots.put(name, jpeg);
        return ok(obj("status", "ok"));
    }

    // ---- helpers ----

    private String token(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ALPHANUMERIC.charAt(random.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: port (default 8080), then APKs to scan at start. */
    public static void main(String[] args) throws Exception {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        for (int i = 1; i < args.length; i++) {
            JSONObject report = server.scan(new File(args[i]), null);
            LOGGER.info(args[i] + (report == null ? ": scan failed" : ": report stored for "
                    + report.getString("packagename")));
        }
        Thread.currentThread().join();
    }
}
