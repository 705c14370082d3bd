/*
 * Client for a registration service in another package, talking to it through Android Messengers.
 * register binds to the service and, once connected, sends an opening message that names
 * responseMessenger as the reply address. requestRegistration then asks for registration, and the
 * service's replies arrive at responseMessenger's handler, which unpacks them into calls on the
 * RegistrationListener or StatusListener. The expected order is register, wait for the connection,
 * requestRegistration, then release to unbind. Binding succeeds before the connection callback
 * runs, so mBound and mConnected are both needed to gate requests.
 */
package com.telvovia.api.service.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.telvovia.api.data.Config;

import javax.inject.Inject;

public class Registrar {

    public interface StatusListener {
        void onStatus(Bundle data);
    }

    public interface RegistrationListener {
        void onRegistrationSuccess(String host, int port, String location, int locationId, String guest, Config config, String appListJson);
        void onRegistrationFailure(String message, int code);
    }

    private Messenger mMessenger;
    private boolean mBound = false;
    private ServiceConnection mConnection;
    private Context appContext;
    private Gson gson = new GsonBuilder().create();
    private RegistrationListener mListener;

    private StatusListener mStatusListener;
    /**
     * Set only in onServiceConnected, so mBound alone doesn't mean mMessenger exists.
     */
    private boolean mConnected;

    @Inject
    public Registrar(Context context) {
        // Holding the application context rather than the caller's avoids keeping an activity
        // alive through this object.
        appContext = context.getApplicationContext();
        mBound = false;
    }

    /**
     * Register a listener that will receive the registration details (or an error) after the
     * registration service is initiated
     * @param listener The callback
     */
    public void register(RegistrationListener listener, String packageName) {
        mListener = listener;
        mConnection  = new ServiceConnection() {
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                Log.d("RegistrarClient", "onServiceConnected: ");
                mMessenger = new Messenger(service);
                mConnected = true;
                // Inform the client.
                if (mListener != null) {
                    // Code 1 is sent only when a listener is set, and it carries the reply
                    // Messenger so the service can answer.
                    Message msg = Message.obtain(null, 1);
                    msg.replyTo = responseMessenger;
                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("RegistrarClient", "initialise: ", e);
                    }
                }
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.d("RegistrarClient", "onServiceDisconnected: ");
                mMessenger = null;
                mConnected = false;
            }
        };
        Intent intent = new Intent();
        ComponentName component = new ComponentName(packageName,
                "com.telvovia.api.service.SwiftRegistrationService");

        intent.setComponent(component);

        // A false result is reported at once as a failure with code -1. A true result still leaves
        // the connection pending until onServiceConnected.
        mBound = appContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_DEBUG_UNBIND);
        if (!mBound) {
            Log.d("RegistrarClient", "Registrar: NOT BOUND");
            mListener.onRegistrationFailure("No Registrar Service", -1);
        } else {
            Log.d("RegistrarClient", "Registrar: BOUND");
        }
    }

    public void requestRegistration() {
        Log.d("RegistrarClient", "requestRegistration: ");

        // Calling this before onServiceConnected, or after release, throws instead of sending.
        if (!mBound || !mConnected) {
            throw new IllegalStateException("Service Not Ready");
        }
        Message msg = Message.obtain(null, 3);
        msg.replyTo = responseMessenger;
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            Log.e("RegistrarClient", "requestRegistration: ", e);
            // A send failure reaches the same failure callback as a service-side error, with code
            // -1.
            mListener.onRegistrationFailure(e.getMessage(), -1);
        }
    }

    /**
     * The Handler gets no Looper argument, so it uses the Looper of the thread that constructs the
     * Registrar, and all replies run on that thread. That thread must have a Looper.
     */
    private Messenger responseMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what) {
                case 1001:
                    doSuccess(msg);
                    break;

                case 1003:
                    doFailure(msg);
                    break;

                case 2001:
                    doStatus(msg);
                    break;
            }
            // Unknown codes are consumed and dropped.
            return true;
        }

        void doSuccess(Message msg) {
            Bundle data = msg.getData();
            String registrarHost = data.getString("host");
            int registrarPort = data.getInt("port");
            String location = data.getString("location");
            String guest = data.getString("guest");
            // locationId falls back to -1 when absent, while a missing port yields 0.
            int locationId = data.getInt("locationId", -1);
            // The config arrives as a JSON string; a missing string gives a null cfg.
            Config cfg = gson.fromJson(data.getString("config"), Config.class);
            String appList = data.getString("appList");
            Log.d("RegistrarClient", "doSuccess: cfg = " + cfg);
            if (mListener != null) {
                mListener.onRegistrationSuccess(registrarHost, registrarPort, location, locationId, guest, cfg,appList);
            }
        }

        void doFailure(Message msg) {
            if (mListener != null) {
                String error = msg.getData().getString("message");
                int code = msg.getData().getInt("code");
                mListener.onRegistrationFailure(error, code);
            }
        }

        void doStatus(Message msg) {
            if (mStatusListener != null) {
                mStatusListener.onStatus(msg.getData());
                Log.d("RegistrarClient", "doStatus: " + msg);
            }

        }
    }));



    public void release() {
        Log.d("RegistrarClient", "release: mBound = " + mBound);
        if (mBound) {
            try {
                // Unbinding a connection the system doesn't hold throws IllegalArgumentException,
                // which is logged so that release still clears its state.
                appContext.unbindService(mConnection);
            } catch (IllegalArgumentException e) {
                Log.d("RegistrarClient", "release: Illegal Argument Exception " + e.getMessage());
            }
        }
        mConnection = null;
        mBound = false;
        // With the context cleared, this instance can't bind again, so a new Registrar is needed.
        appContext = null;
        Log.d("RegistrarClient", "release:  Connection Released");
    }




}
