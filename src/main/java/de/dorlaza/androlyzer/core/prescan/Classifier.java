package de.dorlaza.androlyzer.core.prescan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Set;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classifier is used to apply a weka generated rule which is stored in a JSON encoded file.
 */
public class Classifier {

	private static final String RULE_FILE = "/de/dorlaza/androlyzer/jrip.model";
	private static final Logger LOGGER = Logger.getLogger(Classifier.class);

	private static Classifier instance = null;

	private JSONArray model;

	@SneakyThrows
	private Classifier() {

		// read the model definition
		InputStream ruleInputStream = Classifier.class.getResourceAsStream(RULE_FILE);
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(ruleInputStream, "UTF-8"));

			StringBuilder sb = new StringBuilder();
			String line;
			// Lines are joined without separators, so a JSON token split across lines would be
			// merged.
			while ((line = br.readLine()) != null)
				sb.append(line);
			
			this.model = new JSONArray(sb.toString());

		} catch (UnsupportedEncodingException e) {
			LOGGER.error("Decoding error: " + e.getMessage(), e);
		} catch (IOException e) {
			LOGGER.error("Input error: " + e.getMessage(), e);
		} finally {
			if (ruleInputStream != null) {
				try {
					ruleInputStream.close();
				} catch (IOException e) {
					LOGGER.error("Input error: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Getter for the Singleton instance.
	 * 
	 * @return the shared instance
	 */
	public static Classifier getInstance() {
		// The model is read once, on first use, and shared afterwards.
		if (instance == null) {
			instance = new Classifier();
		}

		return instance;
	}

	/**
	 * Applies the rule list; the first matching rule decides.
	 * 
	 * @param apiClasses
	 * @param apiMembers
	 * @param features
	 * @param permissions
	 * 
	 * @return true or false
	 */
	@SneakyThrows
	public boolean apply(Set<String> apiClasses, Set<String> apiMembers, Set<String> features,
			Set<String> permissions) {
		// Order matters: the first rule whose condition holds decides. A rule without a condition
		// is the default and ends evaluation. If no rule matches and none is a default, this
		// throws.
		for (int i = 0; i < this.model.length(); i++) {
			JSONObject o = this.model.getJSONObject(i);
			JSONObject cond = o.optJSONObject("condition");
			// The effect is read before the condition is tested, so a rule lacking it fails even
			// when it would not match.
			boolean effect = o.getBoolean("effect");

			if (cond == null) {
				// default rule
				LOGGER.debug("Using default rule for pre scan: " + effect);
				return effect;
			} else {
				if (applyCondition(apiClasses, apiMembers, features, permissions, cond)) {
					LOGGER.debug("Pre scan rule in effect:" + o.toString(2));
					return effect;
				}
			}
		}

		throw new IllegalStateException("No default rule has been applied");
	}

	private boolean applyCondition(Set<String> apiClasses, Set<String> apiMembers,
			Set<String> features, Set<String> permissions, JSONObject condition) {
		boolean rcls = applyCategory(condition.optJSONObject("api_classes"), apiClasses);
		// Categories are combined with AND and short-circuit, so later categories are skipped once
		// one fails.
		boolean rmem = rcls && applyCategory(condition.optJSONObject("api_methods"), apiMembers);
		boolean rfea = rmem && applyCategory(condition.optJSONObject("features"), features);
		return rfea && applyCategory(condition.optJSONObject("permissions"), permissions);
	}

	@SneakyThrows
	private boolean applyCategory(JSONObject category, Set<String> target) {
		// An empty category object is also satisfied, since it has no keys to check.
		if (category == null) {
			// optJSONObject returned null which means that the set was not part of the rule
			return true;
		} else {
			@SuppressWarnings("unchecked")
			Iterator<String> keys = category.keys();

			while (keys.hasNext()) {
				String key = keys.next();
				// Each key requires presence (true) or absence (false) in the set. For example,
				// {"X": false} holds only when X is absent.
				boolean value = category.getBoolean(key);
				boolean vValue = target.contains(key);

				if (vValue != value) {
					return false;
				}
			}

			return true;
		}
	}
}
