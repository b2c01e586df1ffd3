/*
 * Parses a named signature from JSON into compiled class or method patterns and records, per
 * pattern, whether any consumed name has matched it. Callers feed names through consumeClass and
 * consumeMethod, then call evaluate, which assigns each match flag to the variable of the same
 * index in the boolean function. A flag that became true stays true until reset. The evaluation
 * result is cached, and every consume call or reset drops the cache.
 */
package de.dorlaza.androlyzer.core.analyzer;

import de.dorlaza.androlyzer.core.util.SimpleBooleanExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A signature made of class and method patterns, combined by a boolean function.
 */
public class Signature {

    // JSON
    private static final String NAME_KEY = "name";
    private static final String THREAT_LEVEL_KEY = "threat_level";
    private static final String BOOLEAN_FUNC_KEY = "boolean_function";
    private static final String PATTERNS_KEY = "patterns";
    private static final String PATTERN_KEY = "pattern";
    private static final String PATTERN_TYPE_KEY = "type";
    private static final String CLASS_PATTERN = "class_pattern";
    private static final String METHOD_PATTERN = "method_pattern";
    private static final String CLASS_REGEX = "class_regex";
    private static final String METHOD_REGEX = "method_regex";
    // Log
    private static final Logger LOGGER = Logger.getLogger(Signature.class);

    private String name;
    private int threatLevel;
    private String booleanFunction;
    private List<SignaturePattern> matchers;
    /**
     * Sized to the pattern count; matches[i] belongs to the pattern at position i of the JSON
     * patterns array.
     */
    private boolean[] matches;

    /**
     * Cached evaluation result.
     */
    private Boolean evaluationResult = null;

    /**
     * Create a new signature, which parses its configuration from a json object.
     *
     * @param jsonObject The configuration of the signature
     */
    public Signature(JSONObject jsonObject) {
        // Missing or mistyped keys raise JSONException, which is rethrown unchecked, so the
        // constructor declares no throws clause.
        try {
            name = jsonObject.getString(NAME_KEY);
            LOGGER.debug("Parsed signature : " + name);
            threatLevel = jsonObject.getInt(THREAT_LEVEL_KEY);
            booleanFunction = jsonObject.getString(BOOLEAN_FUNC_KEY);
            JSONArray patterns = jsonObject.getJSONArray(PATTERNS_KEY);

            matchers = new ArrayList<SignaturePattern>();
            for (int i = 0; i < patterns.length(); i++) {
                JSONObject patternObj = patterns.getJSONObject(i);
                SignaturePattern sp = new SignaturePattern();
                // The position i is also the variable number this pattern gets in the boolean
                // function.
                sp.index = i;

                String patternType = patternObj.getString(PATTERN_TYPE_KEY);
                String regex = patternObj.getString(PATTERN_KEY);
                int flags = 0;

                if (CLASS_PATTERN.equals(patternType)) {
                    // Literal types are quoted, so metacharacters count as plain text: the pattern
                    // "a.b" matches only "a.b", never "axb".
                    regex = "^" + java.util.regex.Pattern.quote(regex) + "$";
                    sp.isMethodPattern = false;
                } else if (CLASS_REGEX.equals(patternType)) {
                    sp.isMethodPattern = false;
                    // Regex types are compiled as given, with DOTALL so that "." also matches line
                    // terminators.
                    flags |= java.util.regex.Pattern.DOTALL;
                } else if (METHOD_PATTERN.equals(patternType)) {
                    regex = "^" + java.util.regex.Pattern.quote(regex) + "$";
                    sp.isMethodPattern = true;
                } else if (METHOD_REGEX.equals(patternType)) {
                    sp.isMethodPattern = true;
                    flags |= java.util.regex.Pattern.DOTALL;
                } else {
                    // Any other type value aborts construction; this exception is not a
                    // JSONException and passes the catch below unchanged.
                    throw new IllegalArgumentException(
                            "The field \"" + PATTERN_TYPE_KEY + "\" must only take \"" + CLASS_PATTERN + "\" or \""
                                    + METHOD_PATTERN + "\" or \"" + CLASS_REGEX + "\" or \"" + METHOD_REGEX
                                    + "\" as value.");
                }
                // One Matcher per pattern is built on an empty input and then reused through reset
                // on each consumed name.
                sp.matcher = java.util.regex.Pattern.compile(regex, flags).matcher("");
                matchers.add(sp);
            }

            matches = new boolean[matchers.size()];
            // Starts every flag at false, the same state reset produces.
            invalidateVariableAssignments();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public String getName() {
        return name;
    }

    public int getThreatLevel() {
        return threatLevel;
    }

    /**
     * Consume a new class.
     * <p>
     * The class name is matched against the class patterns not matched yet.
     *
     * @param className The name of the class
     */
    public void consumeClass(String className) {
        // A new name may flip a flag, so the cached result is dropped first.
        invalidateResult();
        for (int i = 0; i < matchers.size(); i++) {
            SignaturePattern sp = matchers.get(i);
            // Patterns that already matched are skipped, so their flags stay true; method patterns
            // are left to consumeMethod.
            if (!matches[i] && !sp.isMethodPattern) {
                sp.matcher.reset(className);
                // matches() needs the whole class name to fit the pattern, not just a substring.
                matches[i] = sp.matcher.matches();
            }
        }
    }

    /**
     * Consume a new method.
     *
     * @param methodName The name of the method
     */
    public void consumeMethod(String methodName) {
        invalidateResult();
        for (int i = 0; i < matchers.size(); i++) {
            SignaturePattern sp = matchers.get(i);
            // Mirror of consumeClass: only unmatched method patterns are tested, and a true flag
            // is never set back to false here.
            if (!matches[i] && sp.isMethodPattern) {
                sp.matcher.reset(methodName);
                matches[i] = sp.matcher.matches();
            }
        }
    }

    /**
     * Evaluates the result of this matcher.
     *
     * @return The value of the boolean function for the current matches
     */
    public boolean evaluate() {
        if (evaluationResult == null) {
            // The expression text is parsed again on each uncached evaluation, then the flags are
            // assigned by index.
            SimpleBooleanExpression sbe = new SimpleBooleanExpression(booleanFunction);
            for (int i = 0; i < matches.length; i++) {
                sbe.assign(i, matches[i]);
            }
            evaluationResult = sbe.evaluate();
        }

        return evaluationResult;
    }

    /**
     * Clears all flags and the cache, so the next consume calls start as if no name had been seen.
     */
    public void reset() {
        invalidateVariableAssignments();
        invalidateResult();
    }

    private void invalidateVariableAssignments() {
        Arrays.fill(matches, false);
    }

    private void invalidateResult() {
        evaluationResult = null;
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception propagates
        // unchanged; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(e)".
        throw (T) thrown;
    }

    private static class SignaturePattern {

        /**
         * Index of the pattern in the signature (e.g. for variable assignment).
         */
        int index;
        /**
         * Decides whether consumeClass or consumeMethod tests this pattern.
         */
        boolean isMethodPattern;
        java.util.regex.Matcher matcher;
    }
}
