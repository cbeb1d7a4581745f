package com.pridevio;

/**
 * One row of the news table.
 */
public class News {
    private String id;
    private String title;

    public String getId() { return id; }
}
