/*
 * Gson model of one channel row. The @SerializedName fields map snake_case JSON columns such as
 * logo_url, drm_key and department_id onto camelCase fields. The remaining fields take their JSON
 * keys from their own names, for example quality, cookie and referer.
 */
package com.pridevio;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the channels table.
 */
public class Channel {
    private String id;
    private String name;
    @SerializedName("logo_url")
    private String logoUrl;
    @SerializedName("primary_url")
    private String primaryUrl;
    @SerializedName("backup_url")
    private String backupUrl;
    private String quality;
    @SerializedName("user_agent")
    private String userAgent;
    @SerializedName("drm_key")
    private String drmKey;
    private String cookie;
    private String referer;
    private String origin;
    @SerializedName("department_id")
    private String departmentId;
    @SerializedName("department_name")
    private String departmentName;

    public String getId() { return id; }
    public String getName() { return name; }
    public String getLogoUrl() { return logoUrl; }
    /**
     * This is the only setter, so the logo URL is the one field a caller can replace through the
     * public API after Gson has filled the object.
     */
    public void setLogoUrl(String logoUrl) { this.logoUrl = logoUrl; }
    public String getPrimaryUrl() { return primaryUrl; }
    public String getBackupUrl() { return backupUrl; }
    public String getQuality() { return quality; }
    public String getUserAgent() { return userAgent; }
    public String getDrmKey() { return drmKey; }
    public String getCookie() { return cookie; }
    public String getReferer() { return referer; }
    public String getOrigin() { return origin; }
    public String getDepartmentId() { return departmentId; }
    public String getDepartmentName() { return departmentName; }
}
