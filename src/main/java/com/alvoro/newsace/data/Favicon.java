/*
 * Pairs a favicon's remote URL with its local file path, both fixed at construction.
 */
package com.alvoro.newsace.data;

/**
 * Description: favicon data
 */

public class Favicon {


    private String mUrl;

    private String mLocalPath;

    public Favicon(String url, String path)
    {
        mUrl = url;
        mLocalPath = path;
    }

    public String getUrl() { return mUrl; }
    public String getLocalPath() { return mLocalPath; }
}
