/*
 * Plain public fields describing the device, network, app and SDK versions. UniBaseUtil.setOnStart
 * fills an instance, and UniBaseUtilTest checks every field.
 */
package com.dev.downloader.model;

public class ReportInfo {
    public String os_name;
    public String mobile_type;
    public String mobile_brand;
    public String mobile_manufacturer;
    public String os_ver;
    public String transid;
    public String udid;
    public String network_isp;
    public String network;
    public String timezone;
    public String areazone;
    public String udt_ver;
    public String unisdk_ver;
    public String app_channel;
    public String bundleid;
    public String appExtPath;
    public boolean is_mumu;
}
