package de.dorlaza.androlyzer.client.util;

import de.dorlaza.androlyzer.client.database.AppEntry;

import org.json.JSONObject;

/**
 * specifies the behavior of a ViewGenerator
 */
public interface IReportViewGenerator {
    /**
     * Generates a view and attaches it to a Fragment / Activity
     * @param data, the app entry the report belongs to
     * @param result data dictionary
     */
    public boolean generate(AppEntry data, JSONObject result);

    /**
     * receive data refresh notification
     * @param type, data type
     * @param status, status of the refresh
     */
    public void refresh(String type, int status);
}
