/*
 * Walks a JSONObject along a slash-separated key path and returns the nested object at the end.
 * For example, "a/b" yields obj.a.b.
 */
package de.dorlaza.androlyzer.core.util;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    public static JSONObject getObjectByPath(JSONObject obj, String path) {

        String[] p = path.split("/");

        return getObjectByPath(obj, p);
    }

    /**
     * The result is returned as null when any step is missing or is not an object, because
     * getJSONObject throws JSONException. An empty path also returns null, since the result is set
     * only at the last step.
     */
    public static JSONObject getObjectByPath(JSONObject obj, String[] path) {

        JSONObject result = null;
        JSONObject cursor = obj;

        try {
            for (int i = 0; i < path.length; i++) {

                cursor = cursor.getJSONObject(path[i]);

                if (i == path.length - 1) {

                    result = cursor;
                }
            }

        } catch (JSONException e) {

            result = null;
        }

        return result;
    }
}
