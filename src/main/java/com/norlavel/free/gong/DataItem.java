package com.norlavel.free.gong;

/**
 * One track row: its title, its image URL and the URL of the file that plays.
 */
public class DataItem {

    private String title;
    private String imageUrl;
    private String htmlfile;

    public DataItem(String title, String imageUrl, String htmlfile) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.htmlfile = htmlfile;
    }

    public String getTitle() {
        return title;
    }

    public String getimageUrl() {
        return imageUrl;
    }

    public String getHtmlfile() {
        return htmlfile;
    }
}
