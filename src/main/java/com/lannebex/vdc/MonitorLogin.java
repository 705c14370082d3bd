/*
 * Runs monitor-server login and logout as a table-driven state machine: each stimulus picks an
 * action and a next state from two tables, and requestStatus carries out that action through
 * NetworkManager. login() and logout() store values on the caller's thread and post work to a
 * private HandlerThread. Login and config replies return through messengers built on that thread,
 * so state steps run there one at a time. A stack of servers that answered a login supplies the
 * fallback target when a later login or config load fails.
 */
package com.lannebex.vdc;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressWarnings ("deprecation")
public class MonitorLogin
{
    private static final String TAG = "MonitorLogin";
    // Separate tag for the step-by-step trace of stimuli, actions and stack changes, so it can be
    // filtered apart from TAG.
    private static final String TAG_STEPS = TAG + "Steps";

    // Guards servers, which the handler thread pushes, pops and clears while login() reads it
    // from the caller's thread.
    ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    Lock readLock = lock.readLock();
    Lock writeLock = lock.writeLock();

    // Set by logout() and cleared by login(), both on the caller's thread; while it is set,
    // requestStatus replaces every stimulus with LOGOUT_REQ.
    private boolean logoutRequestedByUser = false;

    private Handler handler;
    // Written only by getAction on the handler thread; isLoggedIn and isLoginInProgress read it,
    // and login() does so from the caller's thread.
    private LoginState currentState = LoginState.LOGGED_OUT;
    private Context context;

    private MonitorAgent agent;

    // Stack of servers whose login reply succeeded, newest last. Its second-from-top entry is the
    // fallback after a config failure, and it is emptied at the start of every login().
    private List<Server> servers;

    // Copied by login() and reused by loginAction for every attempt in the session, relogins and
    // fallbacks included. The two Boolean flags are unboxed in handleConfigResponse, so they must
    // not be null by then.
    private String mSubscriberId;
    private String mPlayerType;
    private String mPlayerVersion;
    private String mAppVersion;
    private String mUserId;
    private Boolean mEncodeUserId;
    private Boolean mEncodeSubscriberId;
    private String mAppId;
    private String mUserType;
    private String mGdprConsent;
    private String mDeviceId;
    private Long mOperatorCode;

    // getValue is the column index into the transition and action tables, so the order here must
    // match their column headers.
    private enum LoginStimuli
    {
        LOGIN_REQ(0),
        LOGOUT_REQ(1),
        LOGIN_SUCCESS(2),
        LOGIN_FAILURE(3),
        RELOGIN_REQ(4),
        CHANGE_SERVER_REQ(5),
        FALLBACK_SERVER_REQ(6);

        private final int value;
        private LoginStimuli(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    // getValue is the row index into both tables, which have rows only for the first three states;
    // no entry of transition leads to ATTEMPTING_LOGOUT.
    private enum LoginState
    {
        LOGGED_OUT(0),
        ATTEMPTING_LOGON(1),
        LOGGED_IN(2),
        ATTEMPTING_LOGOUT(3);

        private final int value;
        private LoginState(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    // LOGIN and DELAY start a login; RELOGIN logs out one server and logs in again; FALLBACK
    // returns to an earlier server; LOGOUT pops and logs out; DONE starts monitoring; NONE and
    // ERROR only log.
    private enum LoginAction
    {
        LOGIN(0), LOGOUT(1), NONE(2), ERROR(3), DELAY(4), DONE(5), RELOGIN(6), FALLBACK(7);

        private final int value;
        private LoginAction(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    };

    // Next state for [current state][stimulus]. LOGOUT_REQ leads to LOGGED_OUT from every row and
    // LOGIN_SUCCESS to LOGGED_IN; LOGIN_FAILURE ends logged out from LOGGED_OUT or LOGGED_IN, and
    // the other stimuli lead to ATTEMPTING_LOGON.
    private final static LoginState[][] transition =
        {
            /* LOGIN_REQ,        LOGOUT_REQ,        LOGIN_SUCCESS,  LOGIN_FAILURE,     RELOGIN_REQ,        CHANGE_SERVER_REQ,  FALLBACK_SERVER_REQ */
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}, /* LOGGED_OUT */
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}, /* ATTEMPTING_LOGON */
            {LoginState.ATTEMPTING_LOGON, LoginState.LOGGED_OUT, LoginState.LOGGED_IN, LoginState.LOGGED_OUT, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON, LoginState.ATTEMPTING_LOGON}};/* LOGGED_IN */

    // Action for [current state][stimulus], read before the state moves. Example: LOGIN_REQ in
    // LOGGED_OUT gives LOGIN, then LOGIN_SUCCESS in ATTEMPTING_LOGON gives DONE, while
    // LOGIN_SUCCESS in LOGGED_IN gives ERROR.
    private final static LoginAction[][] action =
        {
            /* LOGIN_REQ,        LOGOUT_REQ,        LOGIN_SUCCESS,  LOGIN_FAILURE,     RELOGIN_REQ,        CHANGE_SERVER_REQ,  FALLBACK_SERVER_REQ*/
            {LoginAction.LOGIN, LoginAction.NONE, LoginAction.NONE, LoginAction.NONE, LoginAction.RELOGIN, LoginAction.LOGIN, LoginAction.FALLBACK}, /* LOGGED_OUT */
            {LoginAction.DELAY, LoginAction.LOGOUT, LoginAction.DONE, LoginAction.DELAY, LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK}, /* ATTEMPTING_LOGON */
            {LoginAction.RELOGIN, LoginAction.LOGOUT, LoginAction.ERROR, LoginAction.NONE, LoginAction.RELOGIN, LoginAction.RELOGIN, LoginAction.FALLBACK}};/* LOGGED_IN */

    // Creates the empty stack under the write lock and starts the thread whose looper runs posted
    // login and logout steps in the order they were posted.
    public MonitorLogin(MonitorAgent agent)
    {
        try
        {
            writeLock.lock();
            this.agent = agent;
            this.servers = new ArrayList<>();
        }
        finally
        {
            writeLock.unlock();
        }

        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    // Both lookups must use the old state, so the action is read before currentState is
    // overwritten. Example: LOGGED_IN with RELOGIN_REQ returns RELOGIN and leaves the state at
    // ATTEMPTING_LOGON.
    private LoginAction getAction(LoginStimuli loginStimuli)
    {
        Log.d(TAG, "STATE was " + currentState + " LoginStimuli " + loginStimuli);
        LoginAction result = action[currentState.getValue()][loginStimuli.getValue()];
        currentState = transition[currentState.getValue()][loginStimuli.getValue()];
        Log.d(TAG, "STATE is " + currentState + " LoginAction " + result);
        return result;
    }

    public void setContext(Context context)
    {
        this.context = context;
    }

    // The only place an action is carried out, always on the handler thread. The server argument
    // can be the empty Server, as in a fallback or a logout with an empty stack.
    private void requestStatus(LoginStimuli loginStimuli, Server server)
    {
        LoginAction action;

        // Once the user has logged out, the requested stimulus is dropped: LOGOUT_REQ gives LOGOUT
        // from ATTEMPTING_LOGON or LOGGED_IN and NONE from LOGGED_OUT.
        if (logoutRequestedByUser)
        {
            action = getAction(LoginStimuli.LOGOUT_REQ);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + loginStimuli + ", state=" + currentState + ", action=" + action + ") ignored because user calls logout");
        }
        else
        {
            action = getAction(loginStimuli);
            Log.d(TAG_STEPS, "requestStatus(stimuli=" + loginStimuli + ", state=" + currentState + ", action=" + action + ")");
        }

        switch (action)
        {
            case DELAY:
            case LOGIN:
                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;
            case RELOGIN:
                // On a server change the current server is only peeked, so it stays as the
                // fallback if the new server fails; otherwise it is popped, and a successful login
                // pushes it again. Example: with stack [A] and a config naming B, A is logged out
                // but kept, and B's success gives [A, B].
                Server serverToLogout = loginStimuli == LoginStimuli.CHANGE_SERVER_REQ
                                        ? getCurrentServer()
                                        : removeCurrentServer();

                if (!serverToLogout.isEmpty())
                {
                    Log.d(TAG_STEPS, "logout " + serverToLogout.toString());
                    logoutAction(serverToLogout.url, serverToLogout.ip);
                }

                Log.d(TAG_STEPS, "start login " + server.toString());
                loginAction(action, server);
                break;
            case FALLBACK:
            {
                // Pops the server whose config failed, or the last good server when the login
                // reply itself failed. Example: with stack [A] and a failed login to B, the target
                // is A; A is popped and, being equal to the target, is not logged out but logged
                // into again, so success restores [A].
                Server serverToLogoutFall = removeCurrentServer();

                if (!serverToLogoutFall.equals(server))
                {
                    Log.d(TAG_STEPS, "logout " + serverToLogoutFall.toString());
                    logoutAction(serverToLogoutFall.url, serverToLogoutFall.ip);
                }

                // An empty target means there was no earlier server, so the popped server is tried
                // again. Example: stack [B] with a config error on B gets an empty previous
                // server, so B is popped, logged out and logged into again. When the stack was
                // empty too (the first login failed), there is nothing to try and the login ends
                // logged out.
                if (server.isEmpty() && serverToLogoutFall.isEmpty())
                {
                    // The returned action is not used; this only moves the state to LOGGED_OUT.
                    getAction(LoginStimuli.LOGOUT_REQ);
                }
                else if (server.isEmpty())
                {
                    Log.d(TAG_STEPS, "start login " + serverToLogoutFall.toString());
                    loginAction(action, serverToLogoutFall);
                }
                else
                {
                    // A target now on top is popped too, because its successful login pushes it
                    // again. Example: with [A, B] and a config error on B, B is popped and logged
                    // out, A is popped, and A's success gives [A].
                    if (server.equals(getCurrentServer()))
                    {
                        removeCurrentServer();
                    }

                    Log.d(TAG_STEPS, "start login " + server.toString());
                    loginAction(action, server);
                }
            }
            break;
            case LOGOUT:
                // With an empty stack no logout request is sent and only the state changes.
                Server serverLogout = removeCurrentServer();

                if (!serverLogout.isEmpty())
                {
                    Log.d(TAG_STEPS, "logout " + serverLogout.toString());
                    logoutAction(serverLogout.url, serverLogout.ip);
                }
                break;
            case ERROR:
                Log.d(TAG_STEPS, "error");
                Log.e(TAG, "Invalid state/action in login processing: State = " + currentState + "LoginStimuli = " + loginStimuli);
                break;
            case DONE:
                Log.d(TAG_STEPS, "startMonitoringServices");
                // Reached only on LOGIN_SUCCESS in ATTEMPTING_LOGON, which handleConfigResponse
                // sends when the config names the same server and no id needs encoding.
                agent.startMonitoringServices(context);
                break;
            case NONE:
                Log.d(TAG_STEPS, "none");
                break;
        }
    }


    // Returns before any network request; the posted step empties the stack and sends LOGIN_REQ
    // for the monitor_server and monitor_server_ip named in config.
    public void login(Configuration config, String subscriberId, String playerType, String playerVersion, String appVersion,
               String userId, Boolean encodeUserId, Boolean encodeSubscriberId, String appId, String userType, String gdprConsent, String deviceId, Long operatorCode)
    {
        // A logged-in session is logged out first. When the top server has a url, logout() gets a
        // Configuration built from config whose two server keys name that server.
        if (isLoggedIn())
        {

            if (TextUtils.isEmpty(getCurrentServer().url))
            {
                logout(config);
            }
            else
            {
                Configuration oldConfig = new Configuration(config);
                oldConfig.set("monitor_server", getCurrentServer().url);
                oldConfig.set("monitor_server_ip", getCurrentServer().ip);
                logout(oldConfig);
            }
        }
        else
        {
            // drop any offline requests left over from a previous session
            RequestQueue.getInstance().clean();
        }

        // Cleared after the logout() above set it and before either posted step runs, so the
        // queued LOGOUT_REQ and the new login are both handled normally.
        logoutRequestedByUser = false;

        mSubscriberId = subscriberId;
        mPlayerType = playerType;
        mPlayerVersion = playerVersion;
        mAppVersion = appVersion;
        mUserId = userId;
        mEncodeUserId = encodeUserId;
        mEncodeSubscriberId = encodeSubscriberId;
        mAppId = appId;
        mUserType = userType;
        mGdprConsent = gdprConsent;
        mDeviceId = deviceId;
        mOperatorCode = operatorCode;

        Log.d(TAG_STEPS, "*********************** Login request ***********************");

        // Any logout step from above was posted first and so runs first, leaving this step to
        // start from LOGGED_OUT.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    writeLock.lock();
                    // Each login starts with an empty server stack; the first successful login
                    // pushes the first entry. Cleared here, after a logout posted above has taken
                    // the server in use from the stack.
                    servers.clear();
                }
                finally
                {
                    writeLock.unlock();
                }
                // From LOGGED_OUT, LOGIN_REQ yields LOGIN; from ATTEMPTING_LOGON it yields DELAY,
                // which also starts a login to this server.
                requestLogin(new Server(config.get("monitor_server"), config.get("monitor_server_ip")));
            }
        });
    }

    // Sends the login request and handles its reply. On success it pushes the server, asks
    // NetworkManager to load the config and routes the config reply to handleConfigResponse; on
    // failure it falls back. The loginAction argument only decides isAppStart.
    private void loginAction(final LoginAction loginAction, final Server server)
    {
        // Tells NetworkManager whether the stack holds any server at the time of the request.
        boolean hasServer = !getCurrentServer().isEmpty();
        NetworkManager.login(context, server.url, server.ip, mSubscriberId, mPlayerType,
                             mPlayerVersion, mAppVersion, mUserId, mEncodeUserId, mEncodeSubscriberId, mAppId,
                             mUserType, mGdprConsent, mDeviceId, mOperatorCode, hasServer, new Messenger(new ResponseHandler(this)
        {
            @Override
            public void handleMessage(Message msg)
            {
                // if the MonitorLogin has been GCed, just return.
                if (reference.get() == null) return;

                Object objLogin = msg.obj;

                if (objLogin != null && objLogin instanceof XmlParser.LoginResponse)
                {
                    XmlParser.LoginResponse loginResponse = (XmlParser.LoginResponse) objLogin;
                    // A failed reply, or one without config, falls back to the top of the stack,
                    // the last server that logged in. If the stack is empty, the target is the
                    // empty Server, and requestStatus then ends the attempt logged out.
                    if (!loginResponse.success || loginResponse.config == null)
                    {
                        if (isLoginInProgress())
                        {
                            Log.d(TAG_STEPS, "login request error, back to the previous server " + getCurrentServer().toString());
                            requestFallbackServer(getCurrentServer());
                        }
                        else
                        {
                            Log.d(TAG_STEPS, "'login response ignored because logout was requested: skip'");
                        }

                        return;
                    }

                    // A new Server object is pushed, so each stack entry is a distinct object;
                    // removeCurrentServer depends on this.
                    final Server currentServer = new Server(server.url, server.ip);
                    addCurrentServer(currentServer);
                    // Only a relogin tells initConfig it is not an app start; LOGIN, DELAY and
                    // FALLBACK logins pass true.
                    boolean isAppStart = !loginAction.equals(LoginAction.RELOGIN);

                    // configClone is built from the config in use before initConfig;
                    // handleConfigResponse reads the previous monitor server and
                    // configuration_version from it.
                    final Configuration oldConfig = getConfig();
                    Configuration configClone = new Configuration(oldConfig);
                    NetworkManager.initConfig(context, currentServer.url, currentServer.ip, loginResponse.config, isAppStart, new Messenger(
                    new ResponseHandler(MonitorLogin.this)
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            if (reference.get() == null) return;

                            // A config reply counts only while the attempt is still running; after
                            // a logout or a finished login it is dropped.
                            if (isLoginInProgress())
                            {
                                handleConfigResponse(msg, currentServer, configClone);
                            }
                            else
                            {
                                Log.d(TAG_STEPS, "'config response ignored because logout was requested: skip'");
                            }
                        }
                    }));

                    // Reported with the config in use before initConfig, then the flag is cleared
                    // so the crash is reported once.
                    if (Preferences.getInstance(context).isFinishedWithCrash())
                    {
                        MonitorLog.info(context, oldConfig, "crash_reset", "finished_with_crash=true");
                        EventQueue.getInstance().add(EventsFactory.create(context, oldConfig, 25,
                                                     System.currentTimeMillis(), null, null));

                        Preferences.getInstance(context).setFinishedWithCrash(false);
                    }
                }
                else
                {
                    Log.e(TAG_STEPS, "Login messenger receive incorrect message");
                }
            }
        }));
    }

    // A failure falls back. A config naming the logged-in server ends in success, or in a relogin
    // to encode ids; a config naming another server moves the login there.
    private void handleConfigResponse(Message msg, Server currentServer, Configuration configClone)
    {
        int statusCode = getConfigResponseCode(msg);
        // Any status other than 200, including the -2 of an unreadable reply, falls back to the
        // server below the one just pushed. With a single entry the target is empty and
        // requestStatus retries the popped server.
        if (statusCode != 200)
        {
            Log.d(TAG_STEPS, "config error " + statusCode + ", back to the previous server " + getPreviousServer().toString());
            requestFallbackServer(getPreviousServer());
            return;
        }

        Configuration config = getConfig();
        Log.d(TAG_STEPS, "config set " + currentServer.toString() + ", new monitor server " + config.get("monitor_server"));

        // monitor server stays active but the new config names none
        if (config.is("monitor_server_active") && TextUtils.isEmpty(config.get("monitor_server")))
        {
            // keep the monitor server from the previous config
            config.set("monitor_server", configClone.get("monitor_server"));
            config.set("monitor_server_ip", configClone.get("monitor_server_ip"));
        }

        // set current protocol before changing monitor servers
        String protocol = NetworkUtils.getProtocol(currentServer.url);

        // If the url yields no protocol the ip is tried; the result, empty or not, becomes the
        // login protocol.
        if (TextUtils.isEmpty(protocol))
        {
            protocol = NetworkUtils.getProtocol(currentServer.ip);
        }

        config.setLoginProtocol(protocol);

        if (!TextUtils.isEmpty(protocol))
        {
            String server = config.get("monitor_server");
            if (!NetworkUtils.containsProtocol(server))
            {
                config.set("monitor_server", protocol + "://" + server);
            }

            server = config.get("monitor_server_ip");
            if (!NetworkUtils.containsProtocol(server))
            {
                config.set("monitor_server_ip", protocol + "://" + server);
            }
        }

        // True when the config names the server just logged into, so no server change is needed.
        if (NetworkUtils.sameAddress(currentServer.url, currentServer.ip, config.get("monitor_server"), config.get("monitor_server_ip")))
        {
            // Stored events are deleted only when the new version is set, the previous one was not
            // 0 and the two differ. Example: previous 0 and new 5 keeps events; previous 4 and new
            // 5 deletes them.
            boolean cleanEvents = !TextUtils.isEmpty(config.get("configuration_version")) &&
                                  !configClone.get("configuration_version").equals("0") &&
                                  !configClone.get("configuration_version").equals(config.get("configuration_version"));

            if (cleanEvents)
            {
                try
                {
                    DatabaseManager.getInstance().deleteAllEvents();
                }
                catch (IllegalStateException e)
                {
                    Log.e(TAG, "Call MonitorAgent.init() method before use library", e);
                }
            }

            // An id needs encoding when its flag is on and the current config holds no encoded
            // value for it.
            boolean userIdNeedsEncoding = mEncodeUserId && TextUtils.isEmpty(config.getUserIdEncoded());
            boolean subscriberIdNeedsEncoding = mEncodeSubscriberId && TextUtils.isEmpty(config.getSubscriberIdEncoded());

            // Nothing to encode: LOGIN_SUCCESS gives DONE, and then the config_loaded event is
            // sent.
            if (!userIdNeedsEncoding && !subscriberIdNeedsEncoding)
            {
                requestLoginSuccess(currentServer);
                sendConfigLoadedEvent(config.get("configuration_version"), config.get("settings_configuration_version"));
            }
            else
            {
                if (userIdNeedsEncoding)
                {
                    String userId = "";
                    if (!TextUtils.isEmpty(mUserId))
                    {
                        // Key and iv come hex-encoded in the config; any exception while building
                        // the cipher or encoding leaves userId empty.
                        byte[] key = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                        byte[] iv = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));

                        AESCryptoUtils cryptoUtils;

                        try
                        {
                            cryptoUtils = new AESCryptoUtils(key, iv);
                            userId = cryptoUtils.encode(mUserId);
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                        }
                    }

                    // replace removes every newline, not only the trailing one that the check
                    // found.
                    if (userId.endsWith("\n"))
                    {
                        userId = userId.replace("\n", "");
                    }

                    config.setUserIdEncoded(userId);
                    Log.d(TAG_STEPS, "'relogin with encoded user id'");
                }

                if (subscriberIdNeedsEncoding)
                {
                    String subscriberId = "";
                    if (!TextUtils.isEmpty(mSubscriberId))
                    {
                        // Same steps as for the user id, with the same empty result on any
                        // failure.
                        byte[] key = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_key"));
                        byte[] iv = AESCryptoUtils.hexStringToByteArray(config.get("encrypt_iv"));

                        AESCryptoUtils cryptoUtils;

                        try
                        {
                            cryptoUtils = new AESCryptoUtils(key, iv);
                            subscriberId = cryptoUtils.encode(mSubscriberId);
                        }
                        catch (Exception e)
                        {
                            Log.d(TAG_STEPS, "Error constructing AESCryptoUtils");
                        }
                    }
                    if (subscriberId.endsWith("\n"))
                    {
                        subscriberId = subscriberId.replace("\n", "");
                    }

                    config.setSubscriberIdEncoded(subscriberId);
                    Log.d(TAG_STEPS, "'relogin with encoded subscriber id'");
                }

                // RELOGIN_REQ in ATTEMPTING_LOGON gives RELOGIN: the top server is popped, logged
                // out and logged into again with the encoded ids now in the config.
                requestRetryLogin(getCurrentServer());
            }
        }
        else
        {
            Log.d(TAG, "No Server Match : Relogin RESP " + config.get("monitor_server") + " PREF : " + config.get("monitor_server_ip"));
            // The config names another server: config_loaded goes out here, and CHANGE_SERVER_REQ
            // logs out the current server but keeps it on the stack as the fallback.
            sendConfigLoadedEvent(config.get("configuration_version"), config.get("settings_configuration_version"));
            Log.d(TAG_STEPS, "'relogin with new server from config'");
            requestChangeServer(new Server(config.get("monitor_server"), config.get("monitor_server_ip")));
        }
    }

    // The config messenger carries the status as an Integer in msg.obj; a null message or any
    // other payload gives -2.
    private int getConfigResponseCode(final Message msg)
    {
        Object objLoginConfig = msg == null ? null : msg.obj;
        if (objLoginConfig != null && objLoginConfig instanceof Integer)
        {
            return (Integer) objLoginConfig;
        }
        else
        {
            return -2;
        }
    }

    // LOGIN_REQ and CHANGE_SERVER_REQ targets get an ip resolved from the url; fallback and retry
    // targets come from the stack and are passed as they are.
    private void requestLogin(Server server)
    {
        initServerIp(server);
        requestStatus(LoginStimuli.LOGIN_REQ, server);
    }

    private void requestLoginSuccess(Server server)
    {
        // Sends LOGIN_SUCCESS for the top of the stack, which is the server pushed when its login
        // reply succeeded.
        requestStatus(LoginStimuli.LOGIN_SUCCESS, getCurrentServer());
    }

    private void requestRetryLogin(Server server)
    {
        requestStatus(LoginStimuli.RELOGIN_REQ, server);
    }

    private void requestChangeServer(Server server)
    {
        initServerIp(server);
        requestStatus(LoginStimuli.CHANGE_SERVER_REQ, server);
    }

    private void requestFallbackServer(Server server)
    {
        requestStatus(LoginStimuli.FALLBACK_SERVER_REQ, server);
    }

    // Changes the server in place and returns the same object; a server that already has an ip, or
    // has no url, is left as it is.
    private Server initServerIp(Server server)
    {
        if (!TextUtils.isEmpty(server.url) && TextUtils.isEmpty(server.ip))
        {
            server.ip = NetworkUtils.convertUrlToIp(server.url);
        }

        return server;
    }

    // ATTEMPTING_LOGON counts as not logged in, so login() then skips the logout and cleans the
    // offline queue.
    public boolean isLoggedIn()
    {
        return currentState != null && currentState == LoginState.LOGGED_IN;
    }

    boolean isLoginInProgress()
    {
        return currentState != null && currentState == LoginState.ATTEMPTING_LOGON;
    }

    // Example: versions 7 and 0 report 7 for both, because 0 counts as no settings version.
    private void sendConfigLoadedEvent(String configurationVersion, String settingsConfigurationVersion)
    {
        // without a settings configuration version, fall back to the configuration version
        if (TextUtils.isEmpty(settingsConfigurationVersion) || settingsConfigurationVersion.equals("0"))
        {
            settingsConfigurationVersion = configurationVersion;
        }

        Configuration config = getConfig();

        MonitorLog.info(context, config, "config_loaded", "configurationVersion=" + configurationVersion,
                        "settingsConfigurationVersion=" + settingsConfigurationVersion,
                        "agentVersion=" + MonitorUtils.getAgentVersion(),
                        "operatorCode=" + mOperatorCode);

        // Order: configuration version, settings version, agent version, operator code;
        // mOperatorCode is unboxed here, so it must not be null.
        long[] params = new long[]{ MonitorUtils.configurationVersionToLong(configurationVersion),
                                    MonitorUtils.configurationVersionToLong(settingsConfigurationVersion),
                                    MonitorUtils.getAgentVersionLong(), mOperatorCode
                                  };

        // send analytics event
        EventQueue.getInstance().add(EventsFactory.create(context, config, 82, System.currentTimeMillis(), params, null));
    }

    /**
     * Logout
     *
     * @param config - configuration file to use while logging out
     * @return - status of the request
     */
    public Monitor.Status logout(Configuration config)
    {
        // Returns OK at once; the logout itself runs later on the handler thread and is a no-op
        // from LOGGED_OUT.
        Log.d(TAG_STEPS, "*********************** Logout request **********************");

        MonitorLog.info(context, config, "Logout");

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                requestStatus(LoginStimuli.LOGOUT_REQ, getCurrentServer());
            }
        });

        // From here on, every step on the handler thread becomes LOGOUT_REQ until login() clears
        // the flag, so pending replies cannot start another login.
        logoutRequestedByUser = true;

        // remove any remaining offline request when calling logout too
        RequestQueue.getInstance().clean();

        config.setLoginProtocol(null);

        return Monitor.Status.OK;
    }

    private void logoutAction(String monitorServer, String monitorServerIp)
    {
        NetworkManager.logout(context, monitorServer, monitorServerIp);
    }

    // Push; recreates the list if it is null.
    private void addCurrentServer(Server server)
    {
        try
        {
            writeLock.lock();

            if (this.servers == null)
            {
                this.servers = new ArrayList<>();
            }

            servers.add(server);
            Log.d(TAG_STEPS, "add server to stack: " + server.toString() + " (size=" + servers.size() + ")");
        }
        finally
        {
            writeLock.unlock();
        }
    }

    // Peek; an empty stack gives a new empty Server instead of null, so callers read url, isEmpty
    // and equals without a null check.
    private Server getCurrentServer()
    {
        try
        {
            readLock.lock();

            if (servers.size() > 0)
            {
                return servers.get(servers.size() - 1);
            }
            else
            {
                return new Server("", "");
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    // Pop; returns the same empty Server result as getCurrentServer when the stack is empty.
    private Server removeCurrentServer()
    {
        try
        {
            writeLock.lock();

            if (servers.size() > 0)
            {
                Server server = servers.get(servers.size() - 1);
                // List.remove(Object) uses Object.equals, which Server does not override, so it
                // removes this exact instance; because every push adds a new object, that instance
                // is the top entry.
                servers.remove(server);
                Log.d(TAG_STEPS, "remove server from stack: " + server.toString() + " (size=" + servers.size() + ")");
                return server;
            }
            else
            {
                return new Server("", "");
            }
        }
        finally
        {
            writeLock.unlock();
        }
    }

    // The server in use before the last push, or an empty Server when the stack has fewer than two
    // entries.
    private Server getPreviousServer()
    {
        try
        {
            readLock.lock();

            if (servers.size() >= 2)
            {
                return servers.get(servers.size() - 2);
            }
            else
            {
                return new Server("", "");
            }
        }
        finally
        {
            readLock.unlock();
        }
    }

    // Address pair of a monitor server; a Server with both fields empty stands for no server.
    private class Server
    {
        String url;
        String ip;

        public Server(String url, String ip)
        {
            this.url = url;
            this.ip = ip;
        }

        public boolean isEmpty()
        {
            return TextUtils.isEmpty(url) && TextUtils.isEmpty(ip);
        }

        /**
         * This overloads Object.equals rather than overriding it, so only calls typed as Server
         * compare field by field; TextUtils.equals treats two nulls as equal.
         */
        public boolean equals(Server server)
        {
            return TextUtils.equals(this.url, server.url) && TextUtils.equals(this.ip, server.ip);
        }

        @Override
        public String toString()
        {
            return this.url + "(" + this.ip + ")";
        }
    }

    private Configuration getConfig()
    {
        // Reads the agent singleton's current config on each call; the value is never stored.
        return MonitorAgent.getInstance().getCurrentConfig();
    }

    // Keeps only a weak reference, and each handleMessage returns early once it is cleared. The
    // no-argument Handler constructor binds it to the looper of the thread that creates it, which
    // in loginAction is the handler thread.
    private static class ResponseHandler extends Handler
    {
        final WeakReference<MonitorLogin> reference;

        public ResponseHandler(MonitorLogin loginObj)
        {
            reference = new WeakReference<>(loginObj);
        }
    }
}
