package com.pridevio;

/**
 * One row of the departments table. The channel count is worked out on screen and never sent.
 */
public class Department {
    private String id;
    private String name;
    private transient int channelCount;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getChannelCount() { return channelCount; }
    public void setChannelCount(int channelCount) { this.channelCount = channelCount; }
}
