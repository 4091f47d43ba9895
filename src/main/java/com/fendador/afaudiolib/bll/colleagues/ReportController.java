/*
 * Builds and posts metrics reports (start, end, ping, ads) about the current access point and
 * device through one shared instance, with its connection details and session state held in static
 * fields. Callers first record the access point serial and addresses, through the setters,
 * updateReportController or sendStartReport. Every report is then built by getReport from those
 * values plus device, package, timezone and last-known location data, and sendReport sends it as
 * an asynchronous POST. A session id from the server's reply is attached to later non-start
 * reports. sendStartReport starts a one-minute ping chain on the handler, sendEndReport stops it,
 * and flags keep start and end reports from repeating until the other has been sent.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;
import com.fendador.afaudiolib.bll.helpers.REST;
import com.fendador.afaudiolib.dal.Ad;
import com.fendador.afaudiolib.dal.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportController extends ControllerBase {

	public static final String TAG = "ReportController";
	public static final boolean REPORTING_ENABLED = true;
	protected static ReportController mInstance;
	/**
	 * Created with the constructing thread's looper, so queued ping runs execute on that thread.
	 */
	protected Handler mHandler = new Handler();
	protected static boolean mHasStarted;

	protected static String mSessionId;
	protected static String mCurrentApbSerial;
	protected static String mCurrentApbIpAddr;
	/**
	 * -1 means no channel; sendReport turns any negative channel into -1.
	 */
	protected static int mCurrentChannel=-1;
	protected static String mDeviceIpAddr;
	protected static String mDeviceMacAddr;

	protected static boolean mPingTimerStarted;
	protected static boolean mStartReportSent;
	protected static boolean mEndReportSent;
	protected static boolean mAdReportSent;

	/**
	 * Built lazily, and synchronized so concurrent first calls share one instance; most state is
	 * static, so it is shared regardless.
	 */
	public static synchronized ReportController get(){
		if(mInstance==null)
			mInstance = new ReportController();

		return mInstance;
	}

	private ReportController(){}

	public AfApi afApi(){
		return AFAudioService.api();
	}

	public static void setSerial(String serial){
		ReportController.mCurrentApbSerial = serial;
	}

	public static String getSerial(){
		return mCurrentApbSerial;
	}

	public static void setApbIp(String ip){
		ReportController.mCurrentApbIpAddr = ip;
	}

	public static String getApbIp(){
		return mCurrentApbIpAddr;
	}

	public static void setChannel(int channel){
		ReportController.mCurrentChannel = channel;
	}

	public static int getChannel(){
		return ReportController.mCurrentChannel;
	}

	public static String getDeviceIp(){
		return mDeviceIpAddr;
	}

	public static void setDeviceIp(String deviceIp){
		ReportController.mDeviceIpAddr = deviceIp;
	}

	public static String getDeviceMac(){
		return mDeviceMacAddr;
	}

	public static void setDeviceMac(String deviceMac){
		ReportController.mDeviceMacAddr = deviceMac;
	}

	/**
	 * Sets all five connection fields at once, including the channel, which sendStartReport leaves
	 * untouched.
	 */
	public static void updateReportController(String serial, String ip, int channel, String deviceIp, String deviceMac){
		ReportController.mCurrentApbSerial		= serial;
		ReportController.mCurrentApbIpAddr		= ip;
		ReportController.mCurrentChannel	= channel;
		ReportController.mDeviceIpAddr		= deviceIp;
		ReportController.mDeviceMacAddr		= deviceMac;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		ReportController.mSessionId = sessionId;
	}

	public void sendReport(String apbSerial, String apbIpAddr, String deviceIp, String deviceMac, Report.ReportType reportType, OnReportCompletedListener listener){
		// Passes channel -1, meaning no channel.
		sendReport(apbSerial, apbIpAddr, -1, deviceIp, deviceMac, reportType, listener);
	}

	public void sendReport(String apbSerial, String apbIpAddr, int apbChannel, String deviceIp, String deviceMac, Report.ReportType reportType, OnReportCompletedListener listener) {
		sendReport(getReport(apbSerial, apbIpAddr, apbChannel, deviceIp, deviceMac, reportType), listener);
	}
	
	/**
	 * Early exits (null report or serial, null params, internet marked down) leave success false,
	 * so the finally block reports false to the listener. Once the POST is handed to
	 * REST.postAsync, success stays true and only its callbacks report.
	 */
	public void sendReport(Report report, OnReportCompletedListener listener){
		boolean success = true;
		boolean isStartReport = false;
		String apiEndpoint;
		Map<String, String> reportData;

		try{
			if(report == null || report.apbSerial == null){
				success = false;
				return;
			}

			if(Report.ReportType.START == report.reportType)
				isStartReport = true;

			// Any negative channel, e.g. -5, is stored as -1 before the params are built.
			report.apbChannel = report.apbChannel < 0 ? -1 : report.apbChannel;

			reportData = report.getParams();
			if(reportData == null){
				success = false;
				return;
			}

			// Start reports go without a session id, so the reply can open a new session; other
			// reports carry the stored id when one exists.
			if(!isStartReport && mSessionId != null)
				reportData.put(METRICS_API_SESSION_ID, mSessionId);

			// The serial fills the metrics URI pattern, so each access point posts to its own
			// endpoint.
			apiEndpoint = String.format(REST_METRICS_URI, report.apbSerial);

			LG.Info(TAG, "SENDING AF REPORT: %s -> %s", report.reportType.toString(), apiEndpoint);
			LG.Debug(TAG, "SESSION: %s - REPORT DATA: %s", (mSessionId == null ? "new" : mSessionId), report.getParams());

			// While the internet is marked down, for example after the failure callback below,
			// reports stop here and the listener gets false.
			if(isInternetDown()){
				success = false;
				return;
			}

			// Copied into a final local so the callback can read it.
			final boolean isStart = isStartReport;
			REST.postAsync(apiEndpoint, reportData, new REST.OnHttpPostTaskCompleted() {
				@Override
				public void onHttpPostTaskCompleted(JSONObject response) {
					boolean success = false;

					// Success needs the status value to match ignoring case; a null response, a
					// missing status or a JSON error gives false.
					if(response != null && response.has(STATUS_KEY)){
						try {
							success = response.getString(STATUS_KEY).equalsIgnoreCase(STATUS_VALUE);
							// A start reply always sets the stored id, and any other reply
							// replaces it when it differs, so the id from the latest reply is
							// kept.
							if(response.has(METRICS_API_SESSION_ID)){
								String sessionId = response.getString(METRICS_API_SESSION_ID);
								if(isStart)
									mSessionId = sessionId;
								else if(!sessionId.equalsIgnoreCase(mSessionId))
									mSessionId = sessionId;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if(listener!=null)
						listener.onReportCompleted(success);
				}

				@Override
				public void onHttpPostTaskFailed(@NonNull AfApi.NoInternetDetectedMsg msg) {
					LG.Error(TAG, "INTERNET DISCONNECTED ROUTER - REPORTS WILL NO LONGER ATTEMPT TO POST: ", msg);
					setIsInternetDown(true);
					if(listener!=null)
						listener.onReportCompleted(false);

					afApi().outMsgs().send(new AfApi.NoInternetDetectedMsg(apiEndpoint));
				}
			});
		}finally{

			if(!success && listener!=null)
				listener.onReportCompleted(false);
		}
	}




	/*****************************************************************************************
	 * REPORTING CONVENIENCE METHODS
	 *****************************************************************************************/
	Runnable mPingRunnable = new Runnable() {
		@Override
		public void run() {

			// With no access point known yet, the chain waits for the next period.
			if(mCurrentApbIpAddr == null || mCurrentApbSerial == null){
				mHandler.postDelayed(mPingRunnable, 60000);
				return;
			}

			sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.PING, new OnReportCompletedListener() {
				@Override
				public void onReportCompleted(boolean success) {
					LG.Debug(TAG, String.format("Sent ping report: %s", success));
					// The next ping is queued only after this one completes, early failures
					// included, so at most one ping is in flight; none once the timer stopped.
					if(mPingTimerStarted)
						mHandler.postDelayed(mPingRunnable, 60000);
				}
			});
		}
	};

	/**
	 * The guard keeps a single chain, and removeCallbacks drops any queued run before the first
	 * ping is queued 60000 ms out.
	 */
	public void startPingTimer(){
		if(mPingTimerStarted)return;

		mHandler.removeCallbacks(mPingRunnable);
		mHandler.postDelayed(mPingRunnable, 60000);
		mPingTimerStarted = true;
	}

	/**
	 * A ping already in flight finds the flag false when it completes and does not queue another.
	 */
	public void stopPingTimer(){
		mHandler.removeCallbacks(mPingRunnable);
		mPingTimerStarted = false;
	}

	/**
	 * Records the connection details before delegating; the channel is left as it was.
	 */
	public void sendStartReport(String apbSerial, String apbIp, String deviceIp, String deviceMac) {
		mCurrentApbSerial = apbSerial;
		mCurrentApbIpAddr = apbIp;
		mDeviceIpAddr = deviceIp;
		mDeviceMacAddr = deviceMac;
		sendStartReport();
	}

	public void sendStartReport(){
		if(mStartReportSent)
			return;

		// The flag is set before sending, so a failed start report is not retried. An end report
		// clears it, so the next session starts with a report of its own.
		mStartReportSent = true;
		mEndReportSent = false;

		sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.START, new OnReportCompletedListener() {
			@Override
			public void onReportCompleted(boolean success) {
				LG.Debug(TAG, String.format("Sent start report: %s", success));
				// Set whatever the outcome, which allows sendPingReport to send.
				mHasStarted = true;
			}
		});
		// The ping chain starts even if the start report fails.
		startPingTimer();
	}

	/**
	 * Sent at most once until the next start report; the ping timer is stopped on every call.
	 * mHasStarted is cleared when the report completes, early failures included.
	 */
	public void sendEndReport(){
		if(!mEndReportSent){
			mEndReportSent = true;
			mStartReportSent = false;
			sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.END, new OnReportCompletedListener() {
				@Override
				public void onReportCompleted(boolean success) {
					LG.Debug(TAG, String.format("Sent end report: %s", success));
					mHasStarted = false;
				}
			});
		}

		stopPingTimer();
	}

	/**
	 * Sent only while mAdReportSent is false. The ad ids go into extraData as a JSON array, and
	 * completion sets mHasStarted whatever the result.
	 */
	public void sendAdsReport(List<Ad> ads){

		if(!mAdReportSent){
			mAdReportSent = true;
			Report r = getReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.ADS);
			r.extraData = Ad.idsToJsonArray(ads);
			sendReport(r, new OnReportCompletedListener() {
				@Override
				public void onReportCompleted(boolean success) {
					mHasStarted = true;
				}
			});
		}
	}

	/**
	 * Time in ms of the last accepted click; it starts at 0, so the first click always passes.
	 */
	protected static AtomicLong mLastClickSent = new AtomicLong();
	public void sendAdClickedReport(final int adId){


		Report r;
		int throttleSeconds = 4;
		long currTime = System.currentTimeMillis();
		long lastClick = mLastClickSent.get();
		// Integer division means 5 full seconds must pass: 4999 ms gives 4 and is dropped, 5000 ms
		// gives 5 and is sent.
		boolean throttleOk = (currTime - lastClick) / 1000 > throttleSeconds;

		//prevent SPAM!
		if(!throttleOk)return;

		// Recorded before sending, so clicks inside the window are dropped even if this send
		// fails.
		mLastClickSent.set(currTime);
		r = getReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.ADS);
		// A click is an ADS report whose extra data is the single id as plain text, not a JSON
		// array.
		r.extraData = String.valueOf(adId);

		sendReport(r, new OnReportCompletedListener() {
			@Override
			public void onReportCompleted(boolean success) {
				LG.Debug(TAG, String.format("Sent ad clicked report: %s", r));
				mHasStarted = true;
			}
		});
	}

	/**
	 * Copies the array into a list; a null array throws here.
	 */
	public void sendAdsReport(Ad[] ads) {
		List<Ad> adList = new ArrayList<>();
		for (Ad eachAd: ads) {
			adList.add(eachAd);
		}
		sendAdsReport(adList);
	}

	public void sendPingReport(int channel){
		mCurrentChannel = channel;
		sendPingReport();
	}

	/**
	 * A channel change is sent as a ping carrying the new channel. The channel is stored even when
	 * no ping goes out.
	 */
	public void sendChannelReport(int channel){
		sendPingReport(channel);
	}

	/**
	 * Manual pings are sent only after a start, ads or click report has completed.
	 */
	public void sendPingReport(){
		if(!mHasStarted)return;
		sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.PING, new OnReportCompletedListener() {
			@Override
			public void onReportCompleted(boolean success) {
				LG.Debug(TAG, String.format("Sent ping report: %s", success));
			}
		});
	}

	interface OnReportCompletedListener{
		void onReportCompleted(boolean success);
	}

	/**
	 * Returns {lat, lon}, latitude first. Both are 0 when no permission is granted, no fix is
	 * known or any exception occurs. Below API 23 the permission check is skipped and the lookup
	 * is tried.
	 */
	public static double[] getUsersLocation() {
		double lon = 0, lat = 0;

		try{
			Context context = AFAudioService.api().getAppContext();
			LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			Criteria crit = new Criteria();
			crit.setAccuracy(Criteria.ACCURACY_COARSE);
			boolean hasLocation = true;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				hasLocation = ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

			if(hasLocation) {
				// With enabledOnly true this can return null; getLastKnownLocation then throws,
				// and the catch below leaves zeros.
				String best_provider = lm.getBestProvider(crit, true);

				Location loc = lm.getLastKnownLocation(best_provider);
				if (loc != null) {
					lon = loc.getLongitude();
					lat = loc.getLatitude();
				}
			}
		} catch(SecurityException se) {
			se.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return new double[]{lat, lon};
	}

	/*******************************************************
	 * HELPER METHODS
	 *******************************************************/
	public Report getReport(String apbSerial, String apbIp, int apbChannel, String deviceIp, String deviceMac, Report.ReportType reportType) {
		Context ctx = AFAudioService.api().getAppContext();
		double[] location = getUsersLocation();
		String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String dev = android.os.Build.DEVICE;
		String manufModel = String.format("%s - %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
		String brand = android.os.Build.BRAND;
		String sdkver = String.valueOf(Build.VERSION.SDK_INT);
		String pkg = ctx.getPackageName();
		String version = "";
		String lat = String.valueOf(location[0]);
		String lon = String.valueOf(location[1]);
		String tz = TimeZone.getDefault().getID();

		try {
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(pkg, 0);
			version = pInfo.versionName;
		}catch (PackageManager.NameNotFoundException  e) {
			e.printStackTrace();
		}

		return new Report(apbSerial, apbIp, apbChannel, lat, lon, androidId, deviceIp, deviceMac, tz, dev, manufModel, brand, sdkver, pkg, version, reportType);
	}

}
