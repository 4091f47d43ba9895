/*
 * Bundles device, app and location details for one tracking report and serializes them two ways:
 * getParams builds a string map, and toJson builds a JSONObject with the same keys. Most values
 * are prefixed with an empty string, so null fields appear as the text "null". Both forms add
 * extra only when extraData is non-empty. toString prints the JSON form, or an empty string when
 * building it failed.
 */
package com.pelrivo.mobile.android.dal;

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
	public String deviceIp;
	public String deviceMac;
	public String deviceTimezone;
	public String device;
	public String model;
	public String system;
	public String version;
	public String appBundle;
	public String appVersion;
	public ReportType reportType;
	public String extraData;

	// Type of report we're submitting
	public enum ReportType {
		START(0),
		END(1),
		PING(2),
		ADS(3);

		/**
		 * The lowercase name from toString goes into tracking_event, while rawValue holds a
		 * separate number for each type.
		 */
		public final int rawValue;

		private ReportType(final int rawValue) {
			this.rawValue = rawValue;
		}

		@Override
		public String toString() {
			switch (this) {
				// default shares the PING branch, so the switch always returns a value.
				default:
				case PING:
					return "ping";
				case START:
					return "start";
				case END:
					return "end";
				case ADS:
					return "ads";
			}
		}
	}

	public Report(final String apbSerial, final String apbIp, final int apbChannel, final String lat,
				  final String lng, final String uuid, final String ip, final String mac,
				  final String timezone, final String device, final String model,
				  final String system, final String version, final String bundle, final String appVersion,
				  final ReportType type)
	{
		this.apbSerial = apbSerial;
		this.apbIp = apbIp;
		this.apbChannel = apbChannel;
		this.lat = lat;
		this.lng = lng;
		this.uuid = uuid;
		this.deviceIp = ip;
		this.deviceMac = mac;
		this.deviceTimezone = timezone;
		this.device = device;
		this.model = model;
		this.system = system;
		this.version = version;
		this.appBundle = bundle;
		this.appVersion = appVersion;
		this.reportType = type;
	}

	public Map<String, String> getParams() {
		final Map<String, String> params = new HashMap<String, String>();

		// apbIp is sent under the key ip, and apbChannel is sent as its decimal text, so 4 gives
		// "4".
		params.put("ip", "" + apbIp);
		params.put("channel", "" + apbChannel);
		params.put("lat", "" + lat);
		params.put("lng", "" + lng);
		params.put("uuid", "" + uuid);
		params.put("device", "" + device);
		params.put("model", "" + model);
		params.put("system", "" + system);
		params.put("version", "" + version);
		params.put("app_bundle", "" + appBundle);
		params.put("app_version", "" + appVersion);
		// reportType must be set before either serializer runs, since its toString is called
		// directly.
		params.put("tracking_event", "" + reportType.toString());

		// Device info
		params.put("device_ip", "" + deviceIp);
		params.put("device_mac", "" + deviceMac);
		params.put("device_tz", "" + deviceTimezone);
		if (null != extraData && !extraData.isEmpty()) {
			params.put("extra", "" + extraData);

		}

		return params;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();

		try {
			json.put("ip", "" + apbIp);
			json.put("channel", "" + apbChannel);
			json.put("lat", "" + lat);
			json.put("lng", "" + lng);
			json.put("uuid", "" + uuid);
			json.put("device", "" + device);
			json.put("model", "" + model);
			json.put("system", "" + system);
			json.put("version", "" + version);
			json.put("app_bundle", "" + appBundle);
			json.put("app_version", "" + appVersion);
			// Unlike the other values here, tracking_event and extra are put without the
			// empty-string prefix; both are non-null at this point.
			json.put("tracking_event", reportType.toString());

			// Device info
			json.put("device_ip", "" + deviceIp);
			json.put("device_mac", "" + deviceMac);
			json.put("device_tz", "" + deviceTimezone);
			if (null != extraData && !extraData.isEmpty()) {
				json.put("extra", extraData);
			}
		} catch (final JSONException e) {
			// On failure this returns null instead of a partial object, and toString then maps
			// that to "".
			json = null;
		}

		return json;
	}

	@Override
	public String toString() {
		final JSONObject json = toJson();
		String str = (null != json ? json.toString() : null);

		return (null == str ? "" : str);
	}
}
