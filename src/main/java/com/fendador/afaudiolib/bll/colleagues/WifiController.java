/*
 * Tracks WiFi state through one lazily built instance that needs the service's app context when it
 * is built. Construction registers a connectivity broadcast receiver. On each broadcast it checks
 * whether WiFi is enabled and whether the active network is WiFi, passes the status to an optional
 * listener at once, and sends it to the core's outgoing messages 2500 ms later on a static
 * handler. Other methods wrap WifiManager and ConnectivityManager, which are fetched lazily and
 * cached: a high-performance WiFi lock, DHCP and domain info, link speed, RSSI, a 0 to 100 signal
 * level and the wlan0 MAC. onDestroy releases the lock and unregisters the receiver.
 */
package com.fendador.afaudiolib.bll.colleagues;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.fendador.afaudiolib.api.AfApi;
import com.fendador.afaudiolib.bll.app.AFAudioService;
import com.fendador.afaudiolib.bll.colleagues.base.ControllerBase;
import com.fendador.afaudiolib.bll.helpers.LG;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

/**
 * Manages the WiFi status and connectivity.
 *
 */
public class WifiController extends ControllerBase
{
    public static final String TAG = "WifiController";
    private static WifiController mInstance;
    /**
     * Static, so it uses the looper of the thread that first loads the class; delayed status
     * messages run there.
     */
    protected static Handler mUIHandler = new Handler();

    protected Context mContext;
    protected WifiManager.WifiLock mWifiLock;
    protected ConnectivityManager mConnMgr;
    protected WifiManager mWifiMgr;
    /**
     * Last computed connection state; isWifiConnected returns it unchanged if the manager is
     * unavailable or the check throws.
     */
    protected boolean mWiFiConnected = false;
    /**
     * True only while a lock taken here is held; releaseWifiLock checks it so a lock is not
     * released twice.
     */
    protected boolean mWiFiLockGranted = false;
    protected OnWifiStatusChangeListener mWifiStatusChangedListener;
    /**
     * Value getWifiRssi returns when WiFi is off or no connection info exists.
     */
    public static final int MIN_RSSI = -100;

    /********************
     * INIT
     ********************/
    private WifiController(){
        // Throws when the context is null; get() then leaves mInstance null, so a later call tries
        // again.
        mContext = api().getAppContext();

        if(mContext == null)
            throw new IllegalStateException("WifiController needs a valid context.");

        registerAsWifiReceiver();
    }

    public static synchronized WifiController get(){
        if(mInstance == null)
            mInstance = new WifiController();

        return mInstance;
    }

    public AfApi api(){return AFAudioService.api();}

    /****************
     * RECEIVER
     ****************/
    protected final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both start false, so a missing manager produces a status of disconnected and
            // disabled.
            boolean connected = false;
            boolean wifiEnabled = false;
            WifiManager wm = getWifiManager();

            if(wm != null){
                // getWifiManager cached its result in mWifiMgr, so this is the same object as wm.
                if(mWifiMgr.isWifiEnabled()){
                    wifiEnabled = true;

                    if(getConnectivityManager() != null){
                        NetworkInfo activeNetwork = mConnMgr.getActiveNetworkInfo();
                        if (activeNetwork != null && activeNetwork.isConnected())
                            if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                                connected =  true;
                    }
                }
            }

            final AfApi.WifiStatusMsg evt = new AfApi.WifiStatusMsg(connected, wifiEnabled);

            if(mWifiStatusChangedListener!=null)
                mWifiStatusChangedListener.onWifiStatusChange(evt);

            //pass the event on to core
            mUIHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    api().outMsgs().send(evt);
                }
            }, 2500);
        }

    };

    /**
     * Acquires a high-performance WiFi lock to keep the WiFi radio awake.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    protected void improveWifi(){
        WifiManager wm = getWifiManager();
        if(wm != null){
            try{
                // A lock still held is released, and the flag cleared so that a failed create or
                // acquire reports no lock.
                releaseWifiLock();
                mWiFiLockGranted = false;
                // Created in high-performance mode under the tag; isHeld below confirms the
                // acquire worked.
                mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
                mWifiLock.acquire();
                mWiFiLockGranted = mWifiLock.isHeld();
            } catch(SecurityException se){
                // On failure the lock is dropped and the flag stays false.
                mWifiLock = null;
                se.printStackTrace();
            } catch(Exception ex){
                mWifiLock = null;
                ex.printStackTrace();
            }
        }
    }

    protected void registerAsWifiReceiver(){
        if(mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mContext.registerReceiver(mWifiReceiver, filter);
        }
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * logged instead of rethrown.
     */
    protected void unregisterWifiReceiver(){
        if(mContext != null) {
            try {
                mContext.unregisterReceiver(mWifiReceiver);
            } catch (IllegalArgumentException iex){
                LG.Error(TAG, "FAILED TO UNREGISTER: ", iex);
            } catch (Exception ex){
                LG.Error(TAG, "FAILED TO UNREGISTER: ", ex);
            }
        }
    }

    /****************
     * METHOD(s)
     ****************/
    public void onDestroy(){
        releaseWifiLock();
        unregisterWifiReceiver();
    }

    /**
     * Holds one listener, replaced on each call; passing null clears it. Returns this so calls can
     * be chained.
     */
    public WifiController setStatusChangedListener(OnWifiStatusChangeListener listener){
        mWifiStatusChangedListener = listener;
        return this;
    }

    public boolean hasWifiLock(){
        return mWiFiLockGranted;
    }

    public void releaseWifiLock(){
        if(mWifiLock != null && mWiFiLockGranted){
            mWifiLock.release();
            mWiFiLockGranted = false;
        }
    }

    /**
     * Below API 12 no lock is attempted.
     */
    public void obtainWifiLock(){
        if(Build.VERSION_CODES.HONEYCOMB_MR1 <= android.os.Build.VERSION.SDK_INT)
            improveWifi();
        else
            mWifiLock = null;
    }

    public WifiManager getWifiManager(){
        if(mWifiMgr == null && mContext != null)
            mWifiMgr = (WifiManager)(mContext.getSystemService(Context.WIFI_SERVICE));

        return mWifiMgr;
    }

    /**
     * Null when no WifiManager can be obtained.
     */
    public @Nullable DhcpInfo getDhcpInfo() {
        DhcpInfo dhcpInfo = null;

        if(this.getWifiManager()!=null)
            dhcpInfo= mWifiMgr.getDhcpInfo();

        return dhcpInfo;
    }

    /**
     * Needs API 23 for getActiveNetwork. It resolves a host name on the active network, which can
     * block, and only logs the result. Returns null if any manager, network or link properties are
     * missing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public @Nullable @WorkerThread
    String getDomains(){

        String domains = null;
        WifiManager wm = getWifiManager();

        if (wm != null) {

            ConnectivityManager connectivityManager =
                    (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null) {
                Network defaultNetwork = connectivityManager.getActiveNetwork();

                if (defaultNetwork != null) {
                    try {
                        InetAddress router = defaultNetwork.getByName("appliance.example");
                        LG.Info(TAG, "RESOLVED ADDRESS IS: %s", router);
                    } catch (UnknownHostException ue) {
                        ue.printStackTrace();
                    }

                    LinkProperties linkProperties = connectivityManager.getLinkProperties(defaultNetwork);
                    if (linkProperties != null) {
                        domains = linkProperties.getDomains(); // Here are your domain(s)
                    }
                }
            }
        }

        return domains;
    }



    public ConnectivityManager getConnectivityManager(){
        if(mConnMgr == null && mContext != null)
            mConnMgr =  (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        return mConnMgr;
    }

    /**
     * Refreshes mWiFiConnected: true only if the active network is connected and of WiFi type.
     */
    public boolean isWifiConnected(){
        try {
            if( mConnMgr == null)
                getConnectivityManager();
            if(mConnMgr != null){
                NetworkInfo activeNetwork = mConnMgr.getActiveNetworkInfo();
                mWiFiConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Failed to get connectivity manager", ex);
        }

        return mWiFiConnected;
    }

    /**
     * -1 when no manager or connection info is available.
     */
    public int getWifiLinkSpeed(){
        int speed = -1;
        WifiManager wm = getWifiManager();
        if(wm != null){
            WifiInfo wi = wm.getConnectionInfo();
            if(wi != null)
                speed = wi.getLinkSpeed();
        }

        return speed;
    }

    public int getWifiRssi(){
        int rssi = MIN_RSSI;

        WifiManager wm = getWifiManager();
        if(wm != null && wm.isWifiEnabled()){
            WifiInfo wi = wm.getConnectionInfo();
            if(wi != null)
                rssi = wi.getRssi();
        }

        return rssi;
    }

    /**
     * calculateSignalLevel with 100 levels gives 0 to 99. A 0 stays 0 and anything higher is
     * raised by one, so 99 becomes 100 and the result spans 0, then 2 to 100.
     */
    public int getSignalLevel(){
        int percent;
        getWifiManager();
        int rssi = getWifiRssi();
        percent = WifiManager.calculateSignalLevel(rssi, 100);

        return percent > 0 ? percent + 1 : percent;
    }

    /**
     * Builds the instance if needed, so it throws IllegalStateException when no context is
     * available.
     */
    public static boolean isConnectedViaWifi(){
        return WifiController.get().isWifiConnected();
    }

    /**
     * Returns the default when no interface matches or an exception occurs.
     */
    public static String getWifiMacAddress(){
        String mac = "02:00:00:00:00:00";
        try{
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for(NetworkInterface ntwkInt: interfaces){
                // Only interfaces named wlan0 (ignoring case) are used; if several match, the last
                // one wins.
                if(!ntwkInt.getName().equalsIgnoreCase("wlan0")) continue;

                //get mac as a byte array
                byte[] barr = ntwkInt.getHardwareAddress();
                // A null hardware address returns "" at once, not the default.
                if(barr == null)
                    return "";

                StringBuilder sb = new StringBuilder();
                // Each byte becomes two uppercase hex digits and a colon, then the last colon is
                // dropped: bytes 0x0A, 0xFF give "0A:FF".
                for (byte b : barr)
                    sb.append(String.format("%02X:", b));
                if (sb.length() > 0)
                    sb.deleteCharAt(sb.length() - 1);

                mac = sb.toString();
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }

        return mac;
    }

    interface OnWifiStatusChangeListener{
        void onWifiStatusChange(AfApi.WifiStatusMsg msg);
    }

}
