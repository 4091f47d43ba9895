/*
 * Wraps the Wi-Fi and connectivity system services behind a lazily created singleton. Building the
 * instance through get() needs the application context and at once registers a receiver for
 * connectivity changes. Each broadcast becomes a WifiStatusEvent, which goes straight to the one
 * optional listener and, 2500 ms later, to the EventBus. Callers can also take and drop a
 * high-performance Wi-Fi lock, whose state lives in mWifiLock and mWiFiLockGranted, and can query
 * link speed, RSSI, a signal level, DHCP data, search domains and the wlan0 hardware address.
 * onDestroy releases the lock and unregisters the receiver.
 */
package com.pelrivo.mobile.android.bll.colleagues;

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
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.util.Log;

import com.pelrivo.mobile.android.bll.app.ApplicationBase;
import com.pelrivo.mobile.android.bll.colleagues.base.ControllerBase;
import com.pelrivo.mobile.android.bll.event.EventBus;
import com.pelrivo.mobile.android.bll.event.WifiStatusEvent;
import com.pelrivo.mobile.android.bll.helpers.LG;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

public class WifiController extends ControllerBase {

  public static final String TAG = WifiController.class.getSimpleName();
  /**
   * Value getWifiRssi returns when no reading can be taken. WifiManager.calculateSignalLevel maps
   * it to level 0.
   */
  public static final int MIN_RSSI = -100;

  private static WifiController mInstance;
  protected static Handler mUIHandler = new Handler();

  protected Context mContext;
  protected WifiManager mWifiMgr;
  protected ConnectivityManager mConnMgr;
  /**
   * Last result computed by isWifiConnected. It is kept when a later check cannot run, so it can
   * lag the real state.
   */
  protected boolean mWiFiConnected = false;

  protected WifiManager.WifiLock mWifiLock;
  /**
   * True only while the lock created in improveWifi reports itself held. releaseWifiLock checks it
   * before calling release.
   */
  protected boolean mWiFiLockGranted = false;
  protected OnWifiStatusChangeListener mWifiStatusChangedListener;

  /**
   * Throws IllegalStateException while the application context is not yet set, so get() must not
   * be called before that.
   */
  private WifiController() {
    mContext = ApplicationBase.getAppContext();
    if(mContext == null) {
      throw new IllegalStateException("WifiController needs a valid context.");
    }
    registerAsWifiReceiver();
  }

  /**
   * Synchronized so that concurrent first calls build, and register as a receiver, only one
   * instance.
   */
  public static synchronized WifiController get() {
    if(mInstance == null) {
      mInstance = new WifiController();
    }
    return mInstance;
  }

  @TargetApi(12)
  protected void improveWifi() {
    WifiManager wifiMgr = getWifiManager();
    if(wifiMgr != null) {
      try {
        // A lock still held is released, and the flag reset so that a failed acquire reports no lock held.
        releaseWifiLock();
        mWiFiLockGranted = false;
        mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
        mWifiLock.acquire();
        // Reads isHeld rather than assuming success, so hasWifiLock reports what the system
        // actually granted.
        mWiFiLockGranted = mWifiLock.isHeld();
      } catch (SecurityException e) {
        // A failed create or acquire drops the reference and leaves mWiFiLockGranted false.
        mWifiLock = null;
        e.printStackTrace();
      } catch (Exception e) {
        mWifiLock = null;
        e.printStackTrace();
      }
    }
  }

  /**
   * Runs on each CONNECTIVITY_ACTION broadcast. Wi-Fi counts as off when the manager is missing or
   * disabled. Connected is true only if the active network is connected and of Wi-Fi type, so
   * Wi-Fi switched on while mobile data is the active network gives on=true, connected=false.
   */
  protected final BroadcastReceiver mWifiReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context c, Intent intent) {
      boolean isConnected = false;
      boolean isOn = true;
      // getWifiManager fills mWifiMgr, which the rest of the condition reads; the same holds for
      // getConnectivityManager and mConnMgr below.
      if (getWifiManager() == null || !(mWifiMgr.isWifiEnabled())) {
        isOn = false;
      } else {
        if (getConnectivityManager() != null) {
          NetworkInfo info = mConnMgr.getActiveNetworkInfo();
          if (info != null && info.isConnected()) {
            isConnected = info.getType() == ConnectivityManager.TYPE_WIFI;
          }
        }
      }
      final WifiStatusEvent wifiEvent = new WifiStatusEvent(isConnected, isOn);
      if(mWifiStatusChangedListener != null) {
        mWifiStatusChangedListener.onWifiStatusChange(wifiEvent);
      }
      // The listener above is told at once, while the bus post waits 2500 ms on the static
      // handler.
      mUIHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          EventBus.get().post(wifiEvent);
        }
      }, 2500);
    }
  };

  protected void registerAsWifiReceiver() {
    if(mContext != null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
      mContext.registerReceiver(mWifiReceiver, filter);
    }
  }

  /**
   * Unregistering a receiver that is not registered throws IllegalArgumentException. That and any
   * other failure are logged and swallowed, so a second onDestroy does not crash.
   */
  protected void unregisterWifiReceiver() {
    if(mContext != null) {
      try {
        mContext.unregisterReceiver(mWifiReceiver);
      } catch(IllegalArgumentException e) {
        LG.Error(TAG, "FAILED TO UNREGISTER: ", e);
      } catch(Exception e) {
        LG.Error(TAG, "FAILED TO UNREGISTER: ", e);
      }
    }
  }

  public void onDestroy() {
    releaseWifiLock();
    unregisterWifiReceiver();
  }

  public WifiController setStatusChangedListener(OnWifiStatusChangeListener listener) {
    mWifiStatusChangedListener = listener;
    return this;
  }

  public boolean hasWifiLock() {
    return mWiFiLockGranted;
  }

  public void releaseWifiLock() {
    if(mWifiLock != null && mWiFiLockGranted) {
      mWifiLock.release();
      mWiFiLockGranted = false;
    }
  }

  /**
   * Below API level 12 no lock is made, and hasWifiLock keeps whatever value it had.
   */
  public void obtainWifiLock() {
    if (Build.VERSION.SDK_INT >= 12) {
      improveWifi();
    } else {
      mWifiLock = null;
    }
  }

  /**
   * The service is looked up once and cached. The result is null only while the context is missing
   * or the lookup itself gives null.
   */
  public WifiManager getWifiManager() {
    if(mWifiMgr == null && mContext != null) {
      mWifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }
    return mWifiMgr;
  }

  @Nullable
  public DhcpInfo getDhcpInfo() {
    DhcpInfo dhcpInfo = null;
    WifiManager wifiMan = getWifiManager();
    if(wifiMan != null) {
      dhcpInfo = mWifiMgr.getDhcpInfo();
    }
    return dhcpInfo;
  }

  /**
   * Blocking, because the host lookup on the active network goes through DNS. Its result is only
   * logged, and a failed lookup does not stop the domain query. Returns the active link's search
   * domains, or null when there is no Wi-Fi manager, connectivity service, active network or link
   * properties.
   */
  @TargetApi(23)
  @Nullable
  @WorkerThread
  public String getDomains() {
    String domains = null;
    if(getWifiManager() != null) {
      ConnectivityManager connMgr = (ConnectivityManager) mContext
              .getSystemService(Context.CONNECTIVITY_SERVICE);
      if(connMgr != null) {
        final Network network = connMgr.getActiveNetwork();
        if(network != null) {
          try {
            final InetAddress address = network.getByName("streamhost.example");
            LG.Info(TAG, "RESOLVED ADDRESS IS: %s", address);
          } catch (UnknownHostException e) {
            e.printStackTrace();
          }
          LinkProperties props = connMgr.getLinkProperties(network);
          if(props != null) {
            domains = props.getDomains();
          }
        }
      }
    }
    return domains;
  }

  public ConnectivityManager getConnectivityManager() {
    if(mConnMgr == null && mContext != null) {
      mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
    return mConnMgr;
  }

  /**
   * Recomputes mWiFiConnected from the active network on each call. If the service is unavailable
   * or throws, the previous value is returned, which is false at start.
   */
  public boolean isWifiConnected() {
    try {
      if(mConnMgr == null) {
    	  getConnectivityManager();
      }

      if(mConnMgr != null) {
        NetworkInfo info = mConnMgr.getActiveNetworkInfo();
        mWiFiConnected = info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
      }
    } catch(Exception e) {
      Log.e(TAG, "Failed to get connectivity manager", e);
    }
    return mWiFiConnected;
  }

  public int getWifiLinkSpeed() {
    WifiManager wifiManager = getWifiManager();
    // -1 means there was no manager or no connection info; otherwise the value is the WifiInfo
    // link speed.
    int speed = -1;
    if(wifiManager != null) {
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
      if(wifiInfo != null) {
        speed = wifiInfo.getLinkSpeed();
      }
    }
    return speed;
  }

  public int getWifiRssi() {
    WifiManager wifiManager = getWifiManager();
    int rssi = MIN_RSSI;
    // A disabled radio also yields MIN_RSSI rather than a stale reading.
    if(wifiManager != null && wifiManager.isWifiEnabled()) {
      WifiInfo wifiinfo = wifiManager.getConnectionInfo();
      if(wifiinfo != null) {
        rssi = wifiinfo.getRssi();
      }
    }
    return rssi;
  }

  public int getSignalLevel() {
    getWifiManager();
    // level on a 0..99 scale, shifted up by one when non-zero
    int perc = WifiManager.calculateSignalLevel(getWifiRssi(), 100);
    // The result is 0 or in 2..100, never 1. For example, level 49 becomes 50, and MIN_RSSI stays
    // 0.
    if(perc > 0) {
      perc++;
    }
    return perc;
  }

  public static boolean isConnectedViaWifi() {
    return get().isWifiConnected();
  }

  /**
   * Scans the network interfaces for one named wlan0, ignoring case, and joins its address bytes
   * as two-digit uppercase hex separated by colons; six bytes give a 17-character string. Returns
   * an empty string when that interface has no hardware address, and the fixed fallback at the end
   * when no interface matches or the enumeration throws.
   */
  public static String getWifiMacAddress() {
    try {
      String interfaceName = "wlan0";
      List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
      for (NetworkInterface intf : interfaces) {
        if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

        byte[] mac = intf.getHardwareAddress();
        if (mac==null) return "";

        StringBuilder buf = new StringBuilder();
        for (byte aMac : mac) buf.append(String.format("%02X:", aMac));
        // Drops the trailing colon the loop leaves. The length check covers a zero-length address.
        if (buf.length()>0) buf.deleteCharAt(buf.length()-1);
        return buf.toString();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "02:00:00:00:00:00";
  }

  /**
   * Package-private, so only classes in this package can implement it. setStatusChangedListener
   * stores one listener at a time, and a new one replaces the old.
   */
  interface OnWifiStatusChangeListener {
    void onWifiStatusChange(WifiStatusEvent event);
  }

}
