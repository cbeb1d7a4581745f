package com.pridevio;

/**
 * One row of the leagues table.
 */
public class League {
    private String id;
    private String name;

    public String getId() { return id; }
}
