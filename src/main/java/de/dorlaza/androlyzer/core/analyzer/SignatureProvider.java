/*
 * Loads malware signature definitions from a bundled JSON resource, fans class and member strings
 * out to each definition, and reports which ones match. A caller resets it, feeds strings through
 * consumeClass and consumeMethod, and then reads getFoundSignatures; the state in between lives in
 * each Signature. Each call to createInstance or resetWith builds a new provider and stores it in
 * the static instance field, replacing the previous one. Stream and I/O failures are logged rather
 * than thrown, while malformed JSON is rethrown unchecked.
 */
package de.dorlaza.androlyzer.core.analyzer;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides methods to verify dex files against predefined malware signatures.
 * 
 */
public class SignatureProvider {

    private static final Logger LOGGER = Logger.getLogger(SignatureProvider.class);
    private static final String SIGNATURE_FILE = "/de/dorlaza/androlyzer/signatures.json";
    private static final String JSON_KEY_SIGNATURES = "signatures";
    private static SignatureProvider instance = null;

    /**
     * Starts empty and is replaced wholesale by parseSignatures, so it stays empty if loading
     * fails before parsing.
     */
    private List<Signature> signatures = new ArrayList<Signature>();

    public static SignatureProvider createInstance() {
        // If the resource is missing, the stream is null. That surfaces as the
        // NullPointerException caught below, and the signature list stays empty.
        return resetWith(SignatureProvider.class.getResourceAsStream(SIGNATURE_FILE));
    }

    /**
     * Package-private entry point that builds a provider from any stream, for example an in-memory
     * JSON document.
     */
    static SignatureProvider resetWith(InputStream signatureInput) {
        instance = new SignatureProvider(signatureInput);
        return instance;
    }

    private SignatureProvider(InputStream signatureInput) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(signatureInput, "UTF-8"));

            String line;
            StringBuilder builder = new StringBuilder();
            // readLine strips line terminators, so the lines are joined with no separator before
            // parsing.
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }

            JSONObject signatureJson = new JSONObject(builder.toString());
            this.parseSignatures(signatureJson);

        } catch (NullPointerException e) {
            LOGGER.error("Parsing signatures.json failed: " + e.getMessage(), e);
        } catch (FileNotFoundException e) {
            LOGGER.error("signatures.json file not found: " + e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            LOGGER.error("InputStreamReader got an unsupported encoding type: " + e.getMessage(), e);
        } catch (IOException e) {
            LOGGER.error("signatures.json file not found: " + e.getMessage(), e);
        } catch (JSONException e) {
            // Malformed JSON propagates unchecked out of the constructor, so createInstance throws
            // instead of returning a provider.
            throw sneakyThrow(e);
        } finally {
            // The caller's stream is closed in every outcome; the reader wrapping it is not closed
            // separately.
            if (signatureInput != null) {
                try {
                    signatureInput.close();
                } catch (IOException e) {
                    LOGGER.error("Closing signatures.json failed: " + e.getMessage(), e);
                }
            }
        }
    }

    public void reset() {
        // Delegates to every definition; with nothing parsed this is a no-op.
        for(Signature signature : this.signatures) {
            signature.reset();
        }
    }

    private void parseSignatures(JSONObject signatureJson) {
        try {
            this.signatures = new ArrayList<Signature>();

            // A document without a signatures key yields an empty list, and so no matches.
            if (signatureJson.has(JSON_KEY_SIGNATURES)) {
                JSONArray signaturesArray = signatureJson.getJSONArray(JSON_KEY_SIGNATURES);
                for (int i = 0; i < signaturesArray.length(); i++) {
                    // Each element must be a JSON object; any other value fails the cast with a
                    // ClassCastException, which no catch here handles.
                    JSONObject signatureObject = (JSONObject) signaturesArray.get(i);
                    this.signatures.add(new Signature(signatureObject));
                }

                LOGGER.debug(this.signatures.size() + " signature definitions were parsed.");
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public void consumeMethod(String method) {
        // Every definition sees every string, so cost grows with definitions times strings fed.
        for (Signature signature : this.signatures) {
            signature.consumeMethod(method);
        }
    }

    public void consumeClass(String clazz) {
        for (Signature signature : this.signatures) {
            signature.consumeClass(clazz);
        }
    }

    /**
     * Calls evaluate on every definition and collects the names of those returning true, in file
     * order; the list is empty when nothing was parsed.
     */
    public List<String> getFoundSignatures() {
        List<String> found = new ArrayList<String>();
        for (Signature signature : this.signatures) {
            if (signature.evaluate()) {
                found.add(signature.getName());
            }
        }
        return found;
    }

    /**
     * Rethrows the given throwable unchanged without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, letting JSONException pass without
        // a throws clause.
        throw (T) thrown;
    }
}
