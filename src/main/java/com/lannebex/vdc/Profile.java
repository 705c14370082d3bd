package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;

/**
 * Helper class for working with user profile attributes
 */
public class Profile {
    private Context context;
    /** Instance of current configuration */
    private Configuration configuration;

    public Profile(Context context, Configuration configuration) {
        this.context = context;
        this.configuration = configuration;
    }

    /**
     * Set application context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Allows to set an attribute
     *
     * @param key       attribute name
     * @param value     attribute string input
     * @param setType   attribute set type
     * @param dataType  attribute data type
     * @param privacyType    attribute privacy
     * @param appId     user id to use instead of the configured one; ignored when empty
     * @return          Status
     */
    Monitor.Status set(String key, String value, Monitor.ProfileSetType setType, Monitor.ProfileDataType dataType, Monitor.ProfilePrivacyType privacyType, String appId) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType);

        // A non-empty appId overrides the configured user. Otherwise the encoded or plain
        // configured id is used, as chosen by getEncodeUserId.
        String userId = (TextUtils.isEmpty(appId))
                ? (configuration.getEncodeUserId())
                ? configuration.getUserIdEncoded()
                : configuration.getUserId()
                : appId;

        // The validator returns true when it finds a problem. An empty user id also fails, and
        // then nothing is sent.
        boolean correctParams = !TextUtils.isEmpty(userId) && !InputValidator.profileSet(key, value, setType, dataType, privacyType);
        if (correctParams) {
            String appUid = configuration.getAppId();
            NetworkManager.profileSet(context, key, value, setType, dataType, privacyType, userId, appUid);
        } else {
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, "value:" + value, "setType:" + setType, "dataType:" + dataType, "privacyType:" + privacyType);
        }
        // OK reflects only these checks. The result of NetworkManager.profileSet, which is false
        // when logged out, is not used.
        return correctParams ? Monitor.Status.OK : Monitor.Status.ERROR;
    }

    /**
     * Retrieve user attribute
     *
     * @param key               attribute name
     * @param listener          attribute details
     * @return                  Status
     */
    Monitor.Status get(String key, final Monitor.OnProfileGetListener listener) {
        MonitorLog.methodCall(context, configuration, MonitorLog.getMethodName(), "key:" + key);
        String userId = configuration.getEncodeUserId() ? configuration.getUserIdEncoded() : configuration.getUserId();
        String appUid = configuration.getAppId();

        boolean correctParams = !TextUtils.isEmpty(userId) && !InputValidator.profileGet(key, listener);
        if (correctParams) {
            // Handler() binds to the calling thread's Looper, so get must run on a thread that has
            // one. Replies are delivered on that thread.
            Messenger callback = new Messenger(new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Object obj = msg.obj;
                    // Any other object, including the null sent when not logged in, is ignored,
                    // and the listener is not called.
                    if (obj != null && obj instanceof Monitor.ProfileGetResponse) {
                        Monitor.ProfileGetResponse response = (Monitor.ProfileGetResponse) obj;
                        if (response.success) {
                            listener.onSuccess(response);
                        } else {
                            listener.onError();
                        }
                    }
                }
            });
            NetworkManager.profileGet(context, key, userId, appUid, callback);
        } else {
            String listenerDetails = listener == null ? "listener: null" : "listener";
            MonitorLog.methodErrorCall(MonitorLog.getMethodName(), "key:" + key, listenerDetails);
        }
        return correctParams ? Monitor.Status.OK : Monitor.Status.ERROR;
    }
}
