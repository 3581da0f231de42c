/*
 * Wraps a single string value, and the constants OFF and ON supply "off" and "on" for it.
 */
package jp.co.draratro.DigitalPaperAppForMobile.api.model.request;

public class PutSystemConfigWifiAPModeRequest {
    public static final String OFF = "off";
    public static final String ON = "on";
    public String value;
}
