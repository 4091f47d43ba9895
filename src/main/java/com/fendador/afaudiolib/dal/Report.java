/*
 * Holds one tracking event about a device and its channel and turns it into request data:
 * getParams gives a string map and toJson a JSON object with the same keys, while toString prints
 * that JSON. The constructor fills every field except extraData, which callers set directly and
 * which is only sent when non-empty. reportType supplies the lowercase "tracking_event" value.
 */
package com.fendador.afaudiolib.dal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Report {
    public String apbSerial;
    public String apbIp;
    public int apbChannel;
    public String lat;
    public String lng;
    public String uuid;
    public String device;
    public String model;
    public String system;
    public String version;
    public String appBundle;
    public String appVersion;
    public String deviceIp;
    public String deviceMac;
    public String deviceTimezone;
    public ReportType reportType;
    public String extraData;

    /**
     * Its toString gives the lowercase event name sent as "tracking_event", for example PING gives
     * "ping".
     */
    public enum ReportType {
        START(0),
        END(1),
        PING(2),
        ADS(3);

        public final int rawValue;

        @Override
        public String toString() {
            switch (this) {
                case START:
                    return "start";
                case END:
                    return "end";
                case PING:
                    return "ping";
                case ADS:
                    return "ads";
                default:
                    return "ping";
            }
        }

        ReportType(int rawValue) {
            this.rawValue = rawValue;
        }
    }

    /**
     * The argument order differs from the field order: deviceIp, deviceMac and deviceTimezone come
     * before device, so same-typed String arguments are easy to swap.
     */
    public Report(String apbSerial, String apbIp, int apbChannel, String lat, String lng, String uuid, String deviceIp, String deviceMac, String deviceTimezone, String device, String model, String system, String version, String appBundle, String appVersion, ReportType reportType) {
        this.apbSerial = apbSerial;
        this.apbIp = apbIp;
        this.apbChannel = apbChannel;
        this.lat = lat;
        this.lng = lng;
        this.uuid = uuid;
        this.deviceIp = deviceIp;
        this.deviceMac = deviceMac;
        this.deviceTimezone = deviceTimezone;
        this.device = device;
        this.model = model;
        this.system = system;
        this.version = version;
        this.appBundle = appBundle;
        this.appVersion = appVersion;
        this.reportType = reportType;
    }

    /**
     * Every value goes through string concatenation, so a null field is sent as the text "null"
     * rather than left out; apbSerial is not among the keys.
     */
    public Map<String,String> getParams() {
        Map<String,String>  params = new HashMap<>();

        params.put("ip", ""+ apbIp);
        params.put("channel", ""+ apbChannel);
        params.put("lat", ""+ lat);
        params.put("lng", ""+ lng);
        params.put("uuid", ""+ uuid);
        params.put("device", ""+device);
        params.put("model", ""+model);
        params.put("system", ""+system);
        params.put("version", ""+version);
        params.put("app_bundle", ""+appBundle);
        params.put("app_version", ""+appVersion);
        // reportType must be non-null here, since toString is called on it directly.
        params.put("tracking_event", reportType.toString());
        params.put("device_ip", ""+deviceIp);
        params.put("device_mac", ""+deviceMac);
        params.put("device_tz", ""+deviceTimezone);

        // Null or empty extraData adds no "extra" key.
        if (extraData != null && !extraData.isEmpty()) {
            params.put("extra", extraData);
        }

        return params;
    }

    /**
     * Mirrors getParams key for key; any JSONException makes the whole result null instead of a
     * partial object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("ip", ""+ apbIp);
            json.put("channel", ""+ apbChannel);
            json.put("lat", ""+ lat);
            json.put("lng", ""+ lng);
            json.put("uuid", ""+ uuid);
            json.put("device", ""+device);
            json.put("model", ""+model);
            json.put("system", ""+system);
            json.put("version", ""+version);
            json.put("app_bundle", ""+appBundle);
            json.put("app_version", ""+appVersion);
            json.put("tracking_event", reportType.toString());
            json.put("device_ip", ""+deviceIp);
            json.put("device_mac", ""+deviceMac);
            json.put("device_tz", ""+deviceTimezone);

            if (extraData != null && !extraData.isEmpty()) {
                json.put("extra", extraData);
            }

        } catch (JSONException e) {
            json = null;
        }
        return json;
    }

    @Override
    public String toString() {
        // A null result from toJson becomes an empty string, so this returns "" rather than null.
        JSONObject reportJSON = this.toJson();
        String jsonString = (reportJSON != null) ? reportJSON.toString(): null;
        return (jsonString == null) ? "" : jsonString;
    }
}
