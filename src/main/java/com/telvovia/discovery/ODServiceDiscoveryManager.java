/*
 * Finds a server and a streamer on the local network over multicast DNS and posts what it finds to
 * the default EventBus. startServerDiscovery works on a background thread. It arms a timeout,
 * reads both service types from string resources, takes a Wi-Fi multicast lock and creates a JmDNS
 * instance that listens for both types. The first resolved service posts a server or streamer
 * result, cancels the timeout and tears everything down. If the timeout fires first, a failed
 * server result is posted unless a server was found. The timer, JmDNS and lock fields are shared
 * across these threads.
 */
package com.telvovia.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telvovia.api.R;
import com.telvovia.discovery.event.ODServerDiscoveryResult;
import com.telvovia.discovery.event.ODStreamerDiscoveryResult;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceListener;

import org.greenrobot.eventbus.EventBus;

public class ODServiceDiscoveryManager implements ServiceListener {
    /**
     * Taken from EventBus.getDefault(), so results of both kinds reach any subscriber registered
     * on the default bus.
     */
    private EventBus mBus;

    /**
     * Filled from resources on the discovery thread and null before the first run; serviceResolved
     * compares event types against these two to choose the result class.
     */
    private String mServerServiceType;
    private String mStreamerServiceType;

    private JmDNS mJmDNS;
    private WifiManager.MulticastLock mMulticastLock;
    private Timer mTimeoutTimer;

    /**
     * Set only when a server-type service resolves, and read by TimeoutTask to decide whether to
     * post a failure.
     */
    private boolean mDiscovered = false;

    public ODServiceDiscoveryManager() {
        mBus = EventBus.getDefault();
    }


    /**
     * Returns 0 at once; the real outcome arrives later as an event. The timeout is given in
     * seconds and scheduled in milliseconds, so 10 becomes 10000.
     */
    public int startServerDiscovery(final Context context, final int timeoutSecs) {
        // Each run reports its own outcome, whatever an earlier run resolved.
        mDiscovered = false;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mTimeoutTimer = new Timer();
                mTimeoutTimer.schedule(new TimeoutTask(), timeoutSecs * 1000);

                mServerServiceType = context.getResources().getString(R.string.nsdServiceTypePre5);
                mStreamerServiceType = context.getResources().getString(R.string.nsdStreamerServiceTypePre5);

                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

                InetAddress myAddress = getLocalIpAddress();

                // The lock is tagged with this runnable's class name
                mMulticastLock = wifi.createMulticastLock(getClass().getName());
                // With reference counting on, each acquire needs a matching release, which
                // tearDownJmDNS performs once.
                mMulticastLock.setReferenceCounted(true);

                try {
                    mMulticastLock.acquire();

                    // An existing instance is reused with its listeners; teardown nulls the field
                    // so the next run builds a fresh one.
                    if (mJmDNS == null) {
                        mJmDNS = JmDNS.create(myAddress, null);
                        mJmDNS.addServiceListener(mServerServiceType, ODServiceDiscoveryManager.this);
                        mJmDNS.addServiceListener(mStreamerServiceType, ODServiceDiscoveryManager.this);
                    }
                } catch (IOException e) {
                    Log.d("ODServiceDiscoveryMgr", "startServerDiscovery: ", e);
                } catch (Exception e) {
                    Log.e("ODServiceDiscoveryMgr", "run: ", e);
                }
            }
        });

        thread.start();

        return 0;
    }

    @Override
    public void serviceAdded(ServiceEvent event) {
        Log.d("ODServiceDiscoveryMgr", "serviceAdded: " + event.getType());
        // Asks JmDNS for the service details and ignores the return value; resolved details are
        // handled in serviceResolved.
        event.getDNS().getServiceInfo(event.getType(), event.getName());
    }

    @Override
    public void serviceRemoved(ServiceEvent event) {
        Log.d("ODServiceDiscoveryMgr", "serviceRemoved: " + event.getType());
    }

    @Override
    public void serviceResolved(ServiceEvent event) {
        Log.d("ODServiceDiscoveryMgr", "serviceResolved: " + event.getInfo().getInet4Addresses()[0]);

        // A type matching neither field posts nothing, but still stops the timer and tears down
        // below.
        if(event.getType().equals(mServerServiceType)) {

            mDiscovered = true;

            ODServerDiscoveryResult result = new ODServerDiscoveryResult();
            result.setSuccess(true);
            // Only the first IPv4 address of the service is reported.
            result.setServerAddress(event.getInfo().getInet4Addresses()[0].getHostAddress());

            result.setServerPort(event.getInfo().getPort());

            mBus.post(result);

        } else if(event.getType().equals(mStreamerServiceType)) {

            ODStreamerDiscoveryResult result = new ODStreamerDiscoveryResult();
            result.setSuccess(true);
            result.setServerAddress(event.getInfo().getInet4Addresses()[0].getHostAddress());

            result.setServerPort(event.getInfo().getPort());

            mBus.post(result);
        }

        // Cancelling here stops TimeoutTask from later posting a failure after a success.
        if(mTimeoutTimer != null) {
            mTimeoutTimer.cancel();
            mTimeoutTimer.purge();
            mTimeoutTimer = null;
        }

        // A single resolution ends the run, so further services are not reported until discovery
        // is started again.
        tearDownJmDNS();
    }


    private InetAddress getLocalIpAddress() {

        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    private void tearDownJmDNS() {
        try {
            if (mJmDNS != null) {
                Log.d("ODServiceDiscoveryMgr", "run: Unregistering All Services JmDns");
                mJmDNS.unregisterAllServices();

                mJmDNS.removeServiceListener(mServerServiceType, this);
                mJmDNS.removeServiceListener(mStreamerServiceType, this);

                mJmDNS.removeServiceListener(mServerServiceType, this);
                mJmDNS.removeServiceListener(mStreamerServiceType, this);

                Log.d("ODServiceDiscoveryMgr", "run: Closing JmDNS");
                Log.d("ODServiceDiscoveryMgr", "closing: " + mJmDNS.toString());

                mJmDNS.close();

            }
        }catch(Exception e) {
            Log.w("ODServiceDiscoveryMgr", "run: JmDns Error", e);
        }finally {

            // Cleared in finally so a failed close still lets the next run create a new instance.
            mJmDNS = null;

            if (mMulticastLock != null) {
                try {
                    // A RuntimeException from release is caught here so it cannot escape teardown.
                    mMulticastLock.release();
                } catch (RuntimeException e) {
                    Log.w("ODServiceDiscoveryMgr", "MulticastLock release error", e);
                }
                mMulticastLock = null;
            }
        }

    }


    /**
     * Runs on the Timer's own thread, so it races with serviceResolved over the shared fields.
     */
    private class TimeoutTask extends TimerTask {

        public void run() {
            Log.d("ODServiceDiscoveryMgr", "run: Timer Task Fired");

            if(mTimeoutTimer != null) {
                mTimeoutTimer.cancel();
                mTimeoutTimer.purge();
                mTimeoutTimer = null;
            }

            // The failure result carries only success=false, with no address or port.
            if(!mDiscovered) {
                ODServerDiscoveryResult result = new ODServerDiscoveryResult();
                result.setSuccess(false);
                mBus.post(result);
            }

            tearDownJmDNS();

        }
    }
}
