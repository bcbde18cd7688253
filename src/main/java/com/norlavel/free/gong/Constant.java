/*
 * Holds fixed app settings: the genre and settings-JSON server locations, the download folder
 * name, whether a custom folder is used, and an analytics key.
 */
package com.norlavel.free.gong;

public class Constant {
    public static final Boolean CUSTOM_DOWNLOAD_FOLDER = false;
    public static final String SERVER_GENRE = "http://203.0.113.10/com.norlavel.free.gong/genres";
    public static final String SERVER_JSON = "http://203.0.113.10/com.norlavel.free.gong/settings.json";

    public static final String DOWNLOAD_FOLDER = "Download";
    public static final String FLURRYID = "YOUR_FLURRY_API_KEY";
}
