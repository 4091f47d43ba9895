package com.pelrivo.mobile.android.bll.colleagues;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.bll.colleagues.base.ControllerBase;
import com.pelrivo.mobile.android.bll.event.EventBus;
import com.pelrivo.mobile.android.bll.event.NoInternetDetectedEvent;
import com.pelrivo.mobile.android.bll.helpers.LG;
import com.pelrivo.mobile.android.bll.helpers.REST;
import com.pelrivo.mobile.android.dal.Ad;
import com.pelrivo.mobile.android.dal.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper for managing API and state information of the APB.
 *
 */
public class ReportController extends ControllerBase {

    public static final boolean REPORTING_ENABLED = true;

    protected static ReportController mInstance;

    protected static String  mCurrentApbSerial = null;

    protected static String  mCurrentApbIpAddr = null;

    protected static int     mCurrentChannel = -1;

    protected static String  mDeviceIpAddr = null;

    protected static String  mDeviceMacAddr = null;

    protected static String  mSessionId = null;

    public static final String TAG = "ReportController";

    /**
     * Return the singleton controller instance
     * @return the singleton instance
     */
    public static synchronized ReportController get() {

        if(mInstance == null) {

            mInstance = new ReportController();

        }

        return mInstance;

    }

    /**
     * Private constructor for enforcing singleton lazy-load.
     */
    private ReportController() { }

    /**
     * Set the current apb's serial
     * @param serial the serial of the connected apb
     */
    public static void setSerial(String serial) {

        mCurrentApbSerial = serial;

    }

    /**
     * Get the current apb's serial
     * @return the serial of the connected apb
     */
    public static String getSerial() {

        return mCurrentApbSerial;

    }

    /**
     * Set the current apb's ip address
     * @param ip the ip of the currently connected apb
     */
    public static void setApbIp(String ip) {

        mCurrentApbIpAddr = ip;

    }

    /**
     * Get the current apb's ip address
     * @return the ip of the connected apb
     */
    public static String getApbIp() {

        return mCurrentApbIpAddr;

    }

    /**
     * Set the current channel
     * @param channel the current channel
     */
    public static void setChannel(int channel) {

        mCurrentChannel = channel;

    }

    /**
     * Get the current channel
     * @return the current channel
     */
    public static int getChannel() {

        return mCurrentChannel;

    }

    public String getSessionId() {

        return mSessionId;

    }

    public void setSessionId(String id) {

        mSessionId = id;

    }

    /**
     * Getthe last device ip address
     * @return the cached last device ip address
     */
    public static String getDeviceIp() {

        return mDeviceIpAddr;

    }

    /**
     * Set the last cached device ip address
     * @param ip the last device IP we found
     */
    public static void setDeviceIp(String ip) {

        mDeviceIpAddr = ip;

    }

    /**
     * Get the last cached device mac address
     * @return the last device MAC we found
     */
    public static String getDeviceMac() {

        return mDeviceMacAddr;

    }

    /**
     * Set the last cached device mac address
     * @param mac the last device mac we found
     */
    public static void setDeviceMac(String mac) {

        mDeviceMacAddr = mac;

    }

    /**
     * Save the currently interesting data about the current new/old APB connection.
     * @param serial the serial of the APB
     * @param ipAddr the ip address of the APB in question
     * @param channel the current channel
     * @param deviceIp the IP address of this android device
     * @param deviceMac the MAC address of this android device
     */
    public static void updateReportController(String serial, String ipAddr, int channel, String deviceIp, String deviceMac) {

        //Save the local values about the APB here
        mCurrentApbSerial = serial;
        mCurrentApbIpAddr = ipAddr;

        mCurrentChannel = channel;

        mDeviceIpAddr = deviceIp;
        mDeviceMacAddr = deviceMac;

    }

    /**
     * Call the other sendReport method without a channel specified
     * @param apbSerial the serial of the APB in question
     * @param apbIpAddr the ip address of the APB in question
     * @param deviceIp the IP address of this android device
     * @param deviceMac the MAC address of this android device
     * @param reportType the ReportType enum (START, END, ETC) we're sending
     * @param listener an OnReportCompletedListener to alert when the report has been sent
     */
    public void sendReport(String apbSerial, String apbIpAddr, String deviceIp, String deviceMac, Report.ReportType reportType, OnReportCompletedListener listener) {

        sendReport(apbSerial, apbIpAddr, -1, deviceIp, deviceMac, reportType, listener);

    }

    /**
     * Build a report from the given data and send it over http
     * @param apbSerial the serial of the APB in question
     * @param apbIpAddr the ip address of the APB in question
     * @param apbChannel the current channel
     * @param deviceIp the IP address of this android device
     * @param deviceMac the MAC address of this android device
     * @param reportType the ReportType enum (START, END, ETC) we're sending
     * @param listener an OnReportCompletedListener to alert when the report has been sent
     */
    public void sendReport(String apbSerial, String apbIpAddr, int apbChannel, String deviceIp, String deviceMac, Report.ReportType reportType, OnReportCompletedListener listener) {

        Report report = getReport(apbSerial, apbIpAddr, apbChannel, deviceIp, deviceMac, reportType);

        sendReport(report, listener);

    }

    /**
     * Send the collected data over http
     * @param report the report we're sending
     * @param listener an OnReportCompletedListener to alert when the report has been sent
     */
    public void sendReport(Report report, OnReportCompletedListener listener) {

        boolean started = report != null && report.apbSerial != null;

        boolean isStart = false;

        if(started) {

            isStart = (Report.ReportType.START == report.reportType);

            //Normalize any negative channel to -1
            if (report.apbChannel < 0) {
                report.apbChannel = -1;
            }

            Map<String, String> reportData = report.getParams();

            started = reportData != null;

            if (started) {

                if (!isStart && mSessionId != null) {
                    reportData.put(METRICS_API_SESSION_ID, mSessionId);
                }

                final boolean isStartReport = isStart;

                final String url = String.format("https://reports.example/api/track/%s?android=1", report.apbSerial);

                LG.Info(TAG, "SENDING AF REPORT: %s -> %s", report.reportType.toString(), url);
                LG.Debug(TAG, "SESSION: %s - REPORT DATA: %s", (mSessionId != null) ? mSessionId : "new", report.getParams());

                if (REPORTING_ENABLED && !isInternetDown()) {
                    REST.postAsync(url, reportData, new REST.OnHttpPostTaskCompleted() {
                        @Override
                        public void onHttpPostTaskCompleted(JSONObject result) {

                            boolean success = false;

                            try {

                                if (result != null && result.has(STATUS_KEY)) {

                                    success = result.getString(STATUS_KEY).equalsIgnoreCase(STATUS_VALUE);

                                    if (result.has(METRICS_API_SESSION_ID)) {

                                        String currSessId = result.getString(METRICS_API_SESSION_ID);

                                        if (isStartReport) {

                                            mSessionId = currSessId;

                                        } else {

                                            if (!currSessId.equalsIgnoreCase(mSessionId)) {

                                                mSessionId = currSessId;

                                            }

                                        }

                                    }

                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (listener != null) {
                                listener.onReportCompleted(success);
                            }

                        }

                        @Override
                        public void onHttpPostTaskFailed(@NonNull NoInternetDetectedEvent event) {

                            LG.Error(TAG, "INTERNET DISCONNECTED ROUTER - REPORTS WILL NO LONGER ATTEMPT TO POST: ", event);

                            ControllerBase.setIsInternetDown(true);

                            if (listener != null) {
                                listener.onReportCompleted(false);
                            }

                            EventBus.get().post(new NoInternetDetectedEvent(url));

                        }
                    });

                } else {

                    started = false;

                }

            }

        }

        if(!started && listener != null) {

            listener.onReportCompleted(false);

        }

    }

    Runnable mPingRunnable = new Runnable() {
        @Override
        public void run() {

            if (null != mCurrentApbIpAddr && null != mCurrentApbSerial) {

                sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.PING, new OnReportCompletedListener() {
                    @Override
                    public void onReportCompleted(boolean success) {

                        LG.Debug(TAG, String.format("Sent ping report: %s", success));

                        if (mPingTimerStarted) {
                            mHandler.postDelayed(mPingRunnable, 60 * 1000);
                        }

                    }
                });

            } else {

                mHandler.postDelayed(mPingRunnable, 60 * 1000);

            }

        }
    };

    interface OnReportCompletedListener {

        void onReportCompleted(boolean success);

    }

    protected Handler mHandler = new Handler();

    protected static boolean mPingTimerStarted = false;

    protected static boolean mStartReportSent = false;

    protected static boolean mEndReportSent = false;

    protected static boolean mAdReportSent = false;

    protected static boolean mHasStarted = false;

    /**
     * Start the timer with the ping mRunnable
     */
    public void startPingTimer() {

        if (!mPingTimerStarted) {
            mHandler.removeCallbacks(mPingRunnable);

            mHandler.postDelayed(mPingRunnable, 60 * 1000);

            mPingTimerStarted = true;
        }

    }

    /**
     * Stop the ping timer
     */
    public void stopPingTimer() {

        mHandler.removeCallbacks(mPingRunnable);

        mPingTimerStarted = false;

    }

    /**
     * Send a start report
     */
    public void sendStartReport(String currentApbSerial, String currentApbIpAddr, String deviceIp, String deviceMac) {

        mCurrentApbSerial = currentApbSerial;
        mCurrentApbIpAddr = currentApbIpAddr;
        mDeviceIpAddr = deviceIp;
        mDeviceMacAddr = deviceMac;

        sendStartReport();

    }

    /**
     * Send a start report
     */
    public void sendStartReport() {

        if (!mStartReportSent) {
            mStartReportSent = true;
            mEndReportSent = false;
            sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.START, new OnReportCompletedListener() {
                @Override
                public void onReportCompleted(boolean success) {
                    LG.Debug(TAG, String.format("Sent start report: %s", success));
                    mHasStarted = true;
                }
            });

            startPingTimer();
        }


    }

    /**
     * Send an end report and stop sending ping reports
     */
    public void sendEndReport() {

        if (!mEndReportSent) {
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
     * Send a report using all current field values
     */
    public void sendAdsReport(List<Ad> ads) {

        if (!mAdReportSent) {
            mAdReportSent = true;
            Report report = getReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.ADS);

            report.extraData = Ad.idsToJsonArray(ads);

            sendReport(report, new OnReportCompletedListener() {
                @Override
                public void onReportCompleted(boolean success) {
                    mHasStarted = true;
                }
            });
        }

    }

    protected static AtomicLong mLastClickSent = new AtomicLong();

    public void sendAdClickedReport(int adId) {

        long nowMs = System.currentTimeMillis();

        long secsSinceLastClick = (nowMs - mLastClickSent.get()) / 1000;

        //Only every 4 seconds
        if (secsSinceLastClick > 4) {

            mLastClickSent.set(nowMs);

            final Report rpt = getReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.ADS);

            rpt.extraData = String.valueOf(adId);

            sendReport(rpt, new OnReportCompletedListener() {
                @Override
                public void onReportCompleted(boolean success) {

                    LG.Debug(TAG, String.format("Sent ad clicked report: %s", rpt));

                    mHasStarted = true;
                }
            });

        }

    }

    /**
     * Send a report using all current field values
     */
    public void sendAdsReport(Ad[] ads) {

        ArrayList<Ad> asList = new ArrayList<>();

        for (Ad a : ads) {
            asList.add(a);
        }

        sendAdsReport(asList);

    }

    /**
     * Send a ping report using current field values
     */
    public void sendPingReport(int channel) {

        mCurrentChannel = channel;

        sendPingReport();

    }

    public void sendChannelReport(int channel) {

        sendPingReport(channel);

    }

    /**
     * Send a ping report using current field values
     */
    public void sendPingReport() {

        if (mHasStarted) {
            sendReport(mCurrentApbSerial, mCurrentApbIpAddr, mCurrentChannel, mDeviceIpAddr, mDeviceMacAddr, Report.ReportType.PING, new OnReportCompletedListener() {
                @Override
                public void onReportCompleted(boolean success) {
                    LG.Debug(TAG, String.format("Sent ping report: %s", success));
                }
            });
        }

    }

    /**
     * Return a new Report with the given global info
     * @return a populated Report object to be filled in or posted
     */
    public Report getReport(String serial, String apbIp, int channel, String deviceIp, String deviceMac, Report.ReportType reportType) {

        Context     context             = ApplicationBase.getAppContext();

        double[]    coords              = ApplicationBase.getUsersLocation();
        String      androidId           = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String      device              = Build.DEVICE;
        String      model               = String.format("%s - %s", Build.MANUFACTURER, Build.MODEL);
        String      brand               = Build.BRAND;
        String      osVersion           = String.valueOf(Build.VERSION.SDK_INT);
        String      applicationPackage  = context.getPackageName();
        String      userLatitude        = String.valueOf(coords[0]);
        String      userLongitude       = String.valueOf(coords[1]);
        String      userTimezone        = TimeZone.getDefault().getID();

        String appVersionName = "";


        try {

            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();

        }


        return new Report  (
                serial,
                apbIp,
                channel,
                userLatitude,
                userLongitude,
                androidId,
                deviceIp,
                deviceMac,
                userTimezone,
                device,
                model,
                brand,
                osVersion,
                applicationPackage,
                appVersionName,
                reportType
        );

    }

}
