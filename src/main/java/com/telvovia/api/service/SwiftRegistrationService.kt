/*
 * Finds a registration server, syncs the device clock against it, registers the device, fetches
 * the site configuration and optional application list, tells other apps when anything changed,
 * and schedules itself to repeat by alarm. A start request or a client message calls startInit,
 * which runs startDiscovery on one worker thread; the discovery result comes back through EventBus
 * to handleDiscoveryUpdate, which blocks on getTime and then runs doRegistration. doRegistration
 * makes blocking Retrofit calls, updates the shared m* fields and either sleeps and restarts
 * through startInit on failure or answers queued clients, starts the messaging service and sets
 * the next alarm. Bound clients use Messenger codes 1, 2 and 3 handled by RegistrationHandler,
 * which reads the same fields the worker thread writes.
 */
package com.telvovia.api.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.telvovia.api.R
import com.telvovia.api.data.DeviceRegistration
import com.telvovia.api.data.Versions
import com.telvovia.api.event.Broadcasts
import com.telvovia.api.proxy.GlobalProxy
import com.telvovia.api.proxy.SystemSettings
import com.telvovia.api.proxy.TimeControl
import com.telvovia.api.service.client.SNTPClient
import com.telvovia.api.service.config.Config
import com.telvovia.discovery.ODServiceDiscoveryManager
import com.telvovia.discovery.event.ODServerDiscoveryResult
import com.telvovia.kt.cancelMaintenanceAlarm
import com.telvovia.kt.scheduleADBWindowStartAlarm
import com.telvovia.kt.scheduleADBWindowStopAlarm
import com.telvovia.kt.scheduleMaintenanceAlarm
import com.telvovia.util.InstalledAppUtils
import com.telvovia.util.OkHttpUtils

import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CountDownLatch

import okhttp3.ResponseBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Of the values written to SharedPreferences, only STAY is read back here, so every other
 * registration field starts empty in a new process and is rebuilt by the next doRegistration pass.
 */
class SwiftRegistrationService : Service() {

    /**
     * REGISTERING is set by startInit, REGISTERED only after the site configuration is fetched and
     * parsed, and DOWN is both the starting state and the result of any failed step; DOWN at the
     * end of a pass triggers the back-off retry.
     */
    enum class Status {
        REGISTERED, REGISTERING, DOWN
    }

    /**
     * Filled only on a set-top box in onCreate and null otherwise; passed as the last argument of
     * registerDevice.
     */
    private var serialNumber: String? = null
    private lateinit var mPrefs: SharedPreferences

    /**
     * Time in milliseconds of the last version report that got an HTTP response; onCreate sets -1,
     * so the first successful pass after start always reports versions because the current time is
     * far more than one day past it.
     */
    private var lastAppUpdate: Long = 0

    /**
     * mHost and mPort are the target of the latest discovery and are overwritten on every
     * discovery result, even if registration then fails.
     */
    private var mHost: String? = null
    private var mPort: Int = 0
    private var mSiteId: Int = 0
    /**
     * The mSuccessful* fields are what replies and broadcasts expose; they change only after a
     * successful device call.
     */
    private var mSuccessfulRegoDate = ""
    private var mSuccessfulHost: String? = null
    private var mSuccessfulPort: Int = 0
    private var mSiteConfig: String? = null
    private var mAppList: String? = null
    /**
     * Set true after the first parsed site configuration and not set back to false anywhere in
     * this class, so from then on message 1 is answered at once whatever mStatus is.
     */
    private var mHasValidConfig: Boolean = false
    private var mStatus = Status.DOWN
    /**
     * Messengers waiting for a registration result; filled by message 1 and emptied after either
     * the success replies or replyRegistrationFailure.
     */
    private var mClients = ArrayList<Messenger>()
    /**
     * Its binder is returned from onBind, so every bound client's messages land in
     * RegistrationHandler.
     */
    private val messenger = Messenger(RegistrationHandler())
    private val mBus = EventBus.getDefault()
    /**
     * Non-null while a registration thread is running; startInit ignores calls while it is set,
     * and it is cleared in startInit's finally block, before a back-off restart and at the end of
     * a successful pass.
     */
    private var mRegistrationThread: Thread? = null
    private var mLocation: String? = null
    private var mLocationId: Int = 0
    /**
     * Defaults to "" and is compared with the stored STAY value to tell a new stay from the same
     * one.
     */
    private var mStayId: String? = ""
    private var mSuccessfulGuest: String? = null
    private var mSuccessfulLocation: String? = null
    private var mSuccessfulSiteId: Int = 0

    private var reRegistrationTime: Int = 0

    private val gson = GsonBuilder().create()

    /**
     * Count of consecutive failed passes, used as the index into mBackOffSecondsArray; reset to 0
     * in onCreate and when a site configuration is fetched.
     */
    private var mBackOffRetry: Int = 0
    // Retry delays in seconds; the last entry is reused once retries run past the end
    private var mBackOffSecondsArray = intArrayOf(15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 30, 60, 120, 300, 600, 900)
    /**
     * Last site configuration ETag with any W/ prefix removed; a different value counts as a
     * configuration change.
     */
    private var mConfigEtag: String? = null
    /**
     * Both NTP fields are copied into every registration and status reply.
     */
    private var mNtpServerStatus = "Unknown"
    private var mNtpServer: String? = "-----"

    /**
     * Reads the "id" column of the first row from the provider; a null cursor or an empty result
     * gives "", and use closes the cursor in both branches.
     */
    private val drmId: String
        get() {
            val unknown = ""
            val cursor = contentResolver.query(
                Uri.parse("content://com.telvovia.ondemand.drm.provider"),
                null,
                null,
                null,
                null
            )
            return if (cursor == null) unknown else cursor.use {
                if (it.count < 1) unknown else {
                    it.moveToFirst()
                    it.getString(it.getColumnIndex("id"))
                }
            }
        }

    /**
     * Recomputed on each access; the same value is sent as the device identifier in every request
     * and stored as DEVICE_ID.
     */
    private val authenticationToken: String
        get() = AuthTokenUtils.getAuthToken(this)

    /**
     * The eth0 MAC on a set-top box and null on any other device.
     */
    private val ipTvToken: String?
        get() = if (PlatformUtils.isStb(this)) {
            AuthTokenUtils.getEth0Mac()
        } else null

    /**
     * On a set-top box the global proxy is cleared and captive portal detection switched off
     * before any server is known; doRegistration later points the proxy at the server only after a
     * successful device call.
     */
    override fun onCreate() {
        Log.d("SwiftRegistrar", "onCreate: ")
        super.onCreate()
        lastAppUpdate = -1
        mPrefs = getSharedPreferences("SwiftRegistration", Context.MODE_PRIVATE)
        val isStb = PlatformUtils.isStb(this)
        if (isStb) {
            GlobalProxy.setGlobalProxy(this, "", 0)
            SystemSettings.setGlobalSetting(this, "captive_portal_detection_enabled", false)
        }
        mBackOffRetry = 0
        serialNumber =
            if (isStb) AuthTokenUtils.getSerialNumber(this) else null
    }

    /**
     * An alarm intent always starts a pass; any other start only does so while DOWN with no retry
     * counted, so a plain restart does not cut into a running back-off sleep. START_STICKY asks
     * the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("SwiftRegistrar", "onStartCommand: ")
        if (intent != null && "ALARM_ACTION" == intent.action) {
            Log.d("SwiftRegistrar", "onStartCommand: ALARM_FIRED")
            startInit()
        } else if (mStatus == Status.DOWN && mBackOffRetry == 0) {

            startInit()
        }
        return Service.START_STICKY
    }

    /**
     * Status and NTP fields are reset before the thread guard, so even an ignored call reports
     * REGISTERING to status requests.
     */
    internal fun startInit() {
        Log.d("SwiftRegistrar", "startInit: start")
        mStatus = Status.REGISTERING
        mNtpServer = ""
        mNtpServerStatus = "Reticulating Splines"
        if (mRegistrationThread != null) {
            Log.d("SwiftRegistrar", "startInit: Already Registering - ignoring")
            return
        }
        // The finally block clears the guard when startDiscovery returns or throws, so a failed
        // discovery start does not block later calls.
        mRegistrationThread = Thread(Runnable {
            try {
                startDiscovery()
            } finally {
                mRegistrationThread = null
            }
        })
        mRegistrationThread!!.start()
    }

    /**
     * Polls every second until a connected Wi-Fi or Ethernet network appears and returns at once
     * when the network state permission is missing; an interrupt is only logged and the polling
     * goes on.
     */
    private fun waitForNetwork() {
        val permission = android.Manifest.permission.ACCESS_NETWORK_STATE
        val res = ContextCompat.checkSelfPermission(this, permission)
        if (res == PackageManager.PERMISSION_GRANTED) {

            var isWifiAvailable = false
            var isWiredAvailable = false
            while (!isWiredAvailable && !isWifiAvailable) {
                val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val anInfo = connectivityManager.allNetworkInfo
                if (anInfo != null) {
                    for (aNetworkInfo in anInfo) {
                        Log.v("SwiftRegistrar", "waitForNetwork: Found Network - " + aNetworkInfo.typeName)
                        if (aNetworkInfo.typeName.equals("WIFI", ignoreCase = true)) {
                            if (aNetworkInfo.isConnected) {
                                isWifiAvailable = true
                            }
                        }

                        if (aNetworkInfo.typeName.equals("ethernet", ignoreCase = true)) {
                            if (aNetworkInfo.isConnected) {
                                isWiredAvailable = true
                            }
                        }
                    }

                    Log.d(
                        "SwiftRegistrar",
                        "waitForNetwork: WIFI Available - $isWifiAvailable , WIRED Available - $isWiredAvailable"
                    )
                    try {
                        Thread.sleep(1000)
                    } catch (e: InterruptedException) {
                        Log.d("SwiftRegistrar", "waitForNetwork: Interrupted")
                    }

                }
            }
        }
    }

    /**
     * The isRegistered check is needed because EventBus rejects a second registration of the same
     * subscriber, and this runs on every pass.
     */
    private fun startDiscovery() {
        Log.d("SwiftRegistrar", "startDiscovery: Checking Network")
        waitForNetwork()
        if (!mBus.isRegistered(this)) {
            mBus.register(this)
        }
        val manager = ODServiceDiscoveryManager()
        manager.startServerDiscovery(this, 5)
    }

    /**
     * On success the discovered address is used, with the port forced to 80 when the sslEnabled
     * resource is false, so doRegistration builds an http URL; on failure the serverAddress
     * resource is used on port 80.
     */
    @Subscribe
    fun handleDiscoveryUpdate(result: ODServerDiscoveryResult) {
        Log.d("SwiftRegistrar", "handleDiscoveryUpdate: $result")
        if (result.isSuccess) {

            Log.d("SwiftRegistrar", "handleDiscoveryUpdate: Discovered Server")
            mHost = result.serverAddress
            mPort = result.serverPort
            if (!resources.getBoolean(R.bool.sslEnabled)) {
                Log.w("SwiftRegistrar", "handleDiscoveryUpdate: ************* OVERRIDING PORT TO 80 ***********")
                mPort = 80
            }
        } else {
            val serverAddress = resources.getString(R.string.serverAddress)
            Log.d("SwiftRegistrar", "handleDiscoveryUpdate: No Server Discovered - defaulting to $serverAddress")
            mHost = serverAddress
            mPort = 80
        }
        // The clock is synced against the chosen host before registering; the result of getTime is
        // ignored, so registration goes ahead even when the sync times out.
        TimeControl.setUseAndroidNTP(this, false)
        getTime(mHost)
        doRegistration()
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.d("SwiftRegistrar", "onBind: Bound ")
        return messenger.binder
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    override fun onUnbind(intent: Intent): Boolean {
        return true
    }

    /**
     * Blocks the calling thread on the latch until the SNTP callback fires, with 30000 passed as
     * the request timeout. The boolean array is a mutable holder the anonymous callback can write
     * to; if the wait is interrupted the method returns whatever the callback has set so far,
     * false if it has not run.
     */
    private fun getTime(ntpServer: String?): Boolean {
        val countDownLatch = CountDownLatch(1)
        val success = booleanArrayOf(false)
        mNtpServer = ntpServer
        mNtpServerStatus = "Requesting..."
        val ntpClient = SNTPClient()
        ntpClient.requestTime(ntpServer, 30000, object : SNTPClient.NtpCallback {
            override fun onSuccess(ntpTime: Long) {
                val systemTime = System.currentTimeMillis()
                val drift = Math.abs(ntpTime - systemTime)
                Log.d(
                    "SwiftRegistrar",
                    "SNTPClient onSuccess: NTP Time = " + ntpTime + ", System Time = " + systemTime + ", Diff = " + drift
                )
                // A drift of 5000 ms or more is corrected at once; a smaller non-zero drift only
                // inside the maintenance window. For example, a 3000 ms drift at 03:15 sets the
                // clock, while the same drift at 10:00 leaves it.
                if (drift >= 5000) {
                    Log.d("SwiftRegistrar", "Sync: Setting Time as difference = $drift")
                    TimeControl.setTime(this@SwiftRegistrationService, ntpTime)
                } else if (drift > 0) {
                    if (isInMaintenanceWindow) {
                        Log.d("SwiftRegistrar", "Sync: Setting Time difference = $drift && Within Maintenance Window ")
                        TimeControl.setTime(this@SwiftRegistrationService, ntpTime)
                    }
                }
                success[0] = true
                mNtpServerStatus = "Sync: $ntpTime  Difference: $drift"
                countDownLatch.countDown()
            }

            override fun onFailure() {
                Log.d("SwiftRegistrar", "SNTPClient onFailure: TimedOut")
                success[0] = false
                mNtpServerStatus = "Sync Failed: Timeout"
                countDownLatch.countDown()
            }
        })
        try {
            countDownLatch.await()
        } catch (ignored: InterruptedException) {
        }

        return success[0]
    }

    /**
     * Starts a service in another package by explicit component as a foreground service, passing
     * the server, device id and location it should use.
     */
    private fun startMessengerService(host: String, location: String, deviceId: String) {
        Log.d("SwiftRegistrar", "startMessengerService: $host")
        val startMessaging = Intent()
        startMessaging.component = ComponentName(
            "com.telvovia.swiftmessaging",
            "com.telvovia.swiftmessaging.SwiftMessageService"
        )
        startMessaging.putExtra("HOST", host)
        startMessaging.putExtra("ID", deviceId)
        startMessaging.putExtra("LOCATION", location)
        ContextCompat.startForegroundService(this, startMessaging)
    }

    /**
     * The same intent and request code 0 give the same PendingIntent, so cancel drops any earlier
     * alarm and only one re-registration is ever pending. RTC does not wake the device; 300
     * seconds sets it for now plus 300000 ms, and it arrives in onStartCommand as ALARM_ACTION.
     */
    private fun scheduleReRegister(timePeriodSeconds: Int) {
        Log.d("SwiftRegistrar", "scheduleAlarm: ")
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(this, SwiftRegistrationService::class.java)
        intent.action = "ALARM_ACTION"
        val pendingIntent = PendingIntent.getService(this, 0, intent, 0)
        alarmManager.cancel(pendingIntent)
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + timePeriodSeconds * 1000, pendingIntent)
    }

    private fun setTimeZone(zoneId: String) {
        Log.d("SwiftRegistrar", "Setting Timezone: $zoneId")
        TimeControl.setTimeZone(this, zoneId)
    }

    /**
     * Hours 2 to 4 inclusive in local time, so 02:00 through 04:59.
     */
    private val isInMaintenanceWindow: Boolean
        get() {
            val now = DateTime.now()
            return now.hourOfDay in 2..4
        }

    /**
     * Runs a full pass on the calling thread with blocking calls: device registration, site
     * configuration, app list, change broadcast, then either a back-off restart or version report,
     * time zone, client replies, messaging service start and the next alarm. It is called after
     * discovery and directly by message 3, which reuses the last mHost and mPort.
     */
    internal fun doRegistration() {
        Log.d("SwiftRegistrar", "doRegistration: ")
        val authenticationToken = authenticationToken

        val drmId = drmId
        Log.d("SwiftRegistrar", "doRegistration: currentPackage = $packageName")
        val isStb = PlatformUtils.isStb(this)

        val baseUrl = "${if (mPort == 443) "https://" else "http://"}$mHost:$mPort/"

        val retrofit = Retrofit.Builder()
            .client(OkHttpUtils.createClient(this, mHost))
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val service = retrofit.create(OnDemandRestService::class.java)
        var changes = ""
        var configHasChanged = false
        // The first non-loopback IPv4 address, or "" when none is found.
        val ipAddress = getIPAddress(true)

        //ipTvToken could be mac address
        val ipTvToken = ipTvToken
        var newDrmId: String? = null
        // The DRM id is sent only when firmware VM is enabled on a set-top box, or when the
        // lannebexEnabled resource is true on other devices; otherwise null is sent.
        if (if (isStb) {
                AuthTokenUtils.isFirmwareVMEnabled(this)
            } else {
                resources.getBoolean(R.bool.lannebexEnabled)
            }
        ) {
            newDrmId = drmId
        }
        var device = "mobile"
        if (isStb) {
            device = "stb"
            if (ipTvToken == null || ipTvToken.isEmpty()) {
                Log.d("SwiftRegistrar", "doRegistration: Unable to get Mac Address")
            }
        }
        val call = service.registerDevice(
                authenticationToken,
                device,
                ipAddress,
                newDrmId,
                ipTvToken,
                ipTvToken,
                serialNumber)
        var guest: String? = null
        try {
            val response = call.execute()
            if (response.isSuccessful) {
                // Host and port are recorded as successful before the body is parsed, so a later
                // parse failure leaves them updated while the status becomes DOWN.
                mSuccessfulHost = mHost
                mSuccessfulPort = mPort
                val json = response.body()!!.string()
                val device = try {
                    gson.fromJson(json, DeviceRegistration::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.e("SwiftRegistrar", "doRegistration: Error In Json from device call: \"$json\" ", e)
                    // Rethrown so the outer catch marks the pass DOWN and clears the proxy.
                    throw e
                }
                val foundLocation = device.location
                Log.d("SwiftRegistrar", "doRegistration: currentLocation=" + mLocation + " newLocation=" + foundLocation)
                mLocation = foundLocation
                mSiteId = device.site
                guest = device.guestName
                mLocationId = device.locationId
                mStayId = device.stayId
                // A null stay id is stored as "" so it matches the "" default read from
                // preferences; on a first run without a stay, prevStayId and mStayId are both ""
                // and nothing is deleted.
                if (mStayId == null) {
                    mStayId = ""
                }
                val prevStayId = mPrefs.getString("STAY", "")
                Log.d("SwiftRegistrar", "doRegistration: Previous Stay: $prevStayId Current Stay: $mStayId")
                // The maintenance alarm is kept only while no stay is active and cancelled while
                // one is.
                updateMaintenanceSchedule(mStayId!!.length > 0)
                // A new stay deletes history and reports the guest; the same stay with a different
                // guest name only reports the guest, without deleting anything.
                if (prevStayId != mStayId) {
                    Log.d("SwiftRegistrar", "doRegistration: Previous Stay != Current Stay Activate Cleaning")
                    mSuccessfulGuest = guest
                    changes += " CURRENT_GUEST"
                    deleteHistory()
                    configHasChanged = true
                } else {
                    if (mSuccessfulGuest != guest) {
                        Log.d("SwiftRegistrar", "doRegistration: Previous Guest != Current Guest alert but no cleaning")
                        mSuccessfulGuest = guest
                        changes += " CURRENT_GUEST"
                        configHasChanged = true
                    }
                }
                // Covers a location going to null, a new or changed location and a site change; on
                // the first pass mSuccessfulSiteId is 0, so any site above 0 reports LOCATION.
                if ((mLocation == null && mSuccessfulLocation != null) || (mLocation != null && mLocation != mSuccessfulLocation) || mSiteId != mSuccessfulSiteId) {
                    changes += " LOCATION"
                    mSuccessfulLocation = mLocation
                    mSuccessfulSiteId = mSiteId
                    configHasChanged = true
                }
                val date = dateFormat.format(Calendar.getInstance().time)
                mSuccessfulRegoDate = date
                mPrefs.edit()
                    .putString("LAST_SUCCESSFUL_REGISTRATION_DATE", mSuccessfulRegoDate)
                    .putString("SITE_ID", mSiteId.toString())
                    .putString("DEVICE_ID", authenticationToken)
                    .putString("LOCATION", mLocation)
                    .putString("STAY", mStayId)
                    .apply()
                if (isStb) {
                    GlobalProxy.setGlobalProxy(this, mSuccessfulHost, 3128)
                }
            } else {
                replyRegistrationFailure(response.message(), response.code())
                val responseBody = response.errorBody()
                Log.d("SwiftRegistrar", "doRegistration: Error:" + responseBody!!.string())
                mStatus = Status.DOWN
                if (isStb) {
                    GlobalProxy.setGlobalProxy(this, "", 0)
                }

            }
        } catch (e: Exception) {
            mStatus = Status.DOWN
            Log.e("SwiftRegistrar", "doRegistration: ", e)
            if (isStb) {
                GlobalProxy.setGlobalProxy(this, "", 0)
            }

        }

        // Runs only if the device call left the status other than DOWN and a site id above 0 is
        // known; with a site id of 0 this is skipped, config stays null and the status is left as
        // it was, so no back-off follows.
        var config: Config? = null
        if (mStatus != Status.DOWN && mSiteId > 0) {
            val siteConfig = service.getSiteConfig(mSiteId)
            try {
                val response = siteConfig.execute()
                if (!response.isSuccessful) {
                    mStatus = Status.DOWN
                } else {
                    mSiteConfig = response.body()!!.string()
                    config = gson.fromJson(mSiteConfig, Config::class.java)
                    // A weak tag such as W/"abc" is compared as "abc", so weak and strong forms of
                    // one tag count as equal; a response without an ETag throws here and the pass
                    // becomes DOWN.
                    val newEtag = response.headers().get("ETag")
                    var strippedWeakTag: String? = newEtag
                    if (newEtag!!.startsWith("W/")) {
                        strippedWeakTag = newEtag.substring(2)
                    }
                    if (strippedWeakTag != mConfigEtag) {
                        mConfigEtag = strippedWeakTag
                        configHasChanged = true
                        changes += " ETAG"
                    }
                    // The only place REGISTERED is set and the back-off counter reset.
                    mStatus = Status.REGISTERED
                    mHasValidConfig = true
                    mBackOffRetry = 0
                    mPrefs.edit().putString("SITE_NAME", config!!.name).apply()
                }
            } catch (e: Exception) {
                Log.e("SwiftRegistrar", "doRegistration: ", e)
                mStatus = Status.DOWN
            }

        }
        // The app list is fetched only on a set-top box with a parsed config whose restrict flag
        // is set; a failed fetch keeps the previous list and does not change the status, and a
        // cleared flag drops the list without flagging a change.
        if (isStb && config != null) {
            if (config.features!!.isRestrictApplicationAccess) {
                val getApplications = service.getApplications(mSiteId, authenticationToken)
                try {
                    val response = getApplications.execute()
                    if (response.isSuccessful) {

                        val appList = response.body()!!.string()
                        if (appList != mAppList) {
                            mAppList = appList
                            configHasChanged = true
                            changes += " APPLIST"
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SwiftRegistrar", "Failed to get additional applications list: ", e)
                }

            } else {
                mAppList = null
            }
        }
        // The changes string is only logged; receivers get the full current state, and nothing is
        // sent until a site configuration has been fetched.
        if (configHasChanged && mSiteConfig != null) {
            Log.d("SwiftRegistrar", "doRegistration: changes = $changes")
            doSendBroadcast()
        }
        if (mStatus == Status.DOWN) {
            // The retry count is clamped to the last index, so counts 0 to 9 wait 15 s, 12 waits
            // 120 s and 20 or more wait 900 s.
            val i = if (mBackOffRetry >= mBackOffSecondsArray.size - 1) mBackOffSecondsArray.size - 1 else mBackOffRetry
            val nextRetryDelay = mBackOffSecondsArray[i]
            mBackOffRetry++
            Log.e(
                "SwiftRegistrar",
                "doRegistration: Unable to discover Server.... (Retry = $mBackOffRetry) Retrying in ${nextRetryDelay}Sec..."
            )
            try {
                // Sleeps on this worker thread, then clears the guard so startInit will start a
                // fresh thread that repeats discovery; the return skips everything below.
                Thread.sleep((nextRetryDelay * 1000).toLong())
            } catch (e: InterruptedException) {
                Log.d("SwiftRegistrar", "doRegistration: Interrupted")
            }

            mStatus = Status.REGISTERING
            mRegistrationThread = null
            startInit()
            return
        }
        Log.d("SwiftRegistrar", "doRegistration: are we on STB: $isStb")
        val versions = Versions()
        val time = System.currentTimeMillis()
        // Versions are reported when more than one day (86400000 ms) has passed since
        // lastAppUpdate, which only moves forward when the report gets an HTTP response,
        // successful or not.
        val deltaT = time - lastAppUpdate
        val oneDay = 86400 * 1000.toLong()
        Log.d("SwiftRegistrar", "doRegistration: Time Until next App Update = " + (oneDay - deltaT) + "ms")
        if (deltaT > oneDay) {
            // A set-top box reports Build.DISPLAY and all installed packages; other devices report
            // release, device and display joined with " : ".
            if (isStb) {
                val firmware = versions.firmware
                firmware.version = Build.DISPLAY
                val packages = versions.packages
                for (androidVersion in InstalledAppUtils.getInstalledAppVersions(this)) {
                    val iPackage = Versions.PackageInfo()
                    iPackage.packageName = androidVersion.packageName
                    iPackage.versionName = androidVersion.versionName
                    iPackage.versionCode = androidVersion.versionCode
                    packages.add(iPackage)
                }
            } else {
                // Only report telvovia packages.
                val firmware = versions.firmware
                firmware.version = Build.VERSION.RELEASE + " : " + Build.DEVICE + " : " + Build.DISPLAY
                val packages = versions.packages
                for (androidVersion in InstalledAppUtils.getInstalledAppVersions(this)) {
                    val iPackage = Versions.PackageInfo()
                    iPackage.packageName = androidVersion.packageName
                    iPackage.versionName = androidVersion.versionName
                    iPackage.versionCode = androidVersion.versionCode
                    if (iPackage.packageName.contains("telvovia")) {
                        packages.add(iPackage)
                    }
                }
            }
            // Sent asynchronously, so the pass continues without waiting for the reply.
            service.updateAppVersion(authenticationToken, versions).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    Log.d("SwiftRegistrar", "onResponse: Success = " + response.isSuccessful)
                    lastAppUpdate = time
                    mPrefs.edit().putLong("LAST_APP_UPDATE_TIME", time).apply()
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    Log.e("SwiftRegistrar", "onFailure: ", t)
                }
            })
        }
        // The configured time zone is applied only when it differs from the current default, and
        // the ADB window alarms are rescheduled on every successful set-top box pass.
        if (isStb) {
            val tz = TimeZone.getDefault()
            Log.d("SwiftRegistrar", "doRegistration: Current TimeZone: " + tz + ", configZone: " + (if (config == null) "NOT SET" else if (config.timeZone == null) "NOT SET" else config.timeZone!!) + " ")
            val configZone = config?.timeZone
            if (configZone != null && tz.id != configZone) {
                setTimeZone(configZone)
            }
            updateADBWindowAlarms()
        }
        // Clients queued while registering are answered here and the queue is cleared.
        for (msg in mClients) {
            try {
                replyToGetRegistration(msg)
            } catch (e: RemoteException) {
                Log.e("SwiftRegistrar", "doRegistration: ", e)
            }

        }
        mClients.clear()

        // The messaging service is started on every successful pass, with "" in place of a missing
        // host or location.
        startMessengerService(mSuccessfulHost ?: "", mSuccessfulLocation ?: "", this.authenticationToken)

        // The check-in period comes from the config's stbCheckin seconds when present, otherwise
        // from the resource minutes times 60; a resource value below 1 becomes 5, giving 300
        // seconds.
        reRegistrationTime = resources.getInteger(R.integer.server_reregistration_minutes)
        if (reRegistrationTime < 1) reRegistrationTime = 5
        val checkInTime = if (config != null && config.requestFrequency != null) {
            config.requestFrequency!!.stbCheckin
        } else {
            reRegistrationTime * 60
        }
        Log.d("SwiftRegistrar", "onStartCommand: ReRegistration every $checkInTime seconds(s)")
        scheduleReRegister(checkInTime)
        mRegistrationThread = null
    }

    /**
     * Always reports "registered", whatever mStatus is, and sends what 1001. A client whose
     * process has gone is only logged; any other RemoteException goes back to the handler.
     */
    @Throws(RemoteException::class)
    internal fun replyToGetRegistration(msg: Messenger) {
        Log.d("SwiftRegistrar", "replyToGetRegistration: " + mStatus.name)

        val b = Bundle()
        b.putString("ntpHost", mNtpServer)
        b.putString("ntpStatus", mNtpServerStatus)
        b.putString("registrationDate", mSuccessfulRegoDate)
        b.putString("status", "registered")
        b.putString("host", mSuccessfulHost)
        b.putInt("port", mSuccessfulPort)
        b.putString("location", mSuccessfulLocation)
        b.putInt("locationId", mLocationId)
        b.putString("guest", mSuccessfulGuest)
        b.putString("config", mSiteConfig)
        b.putString("appList", mAppList)
        val response = Message.obtain(null, 1001)
        response.data = b

        try {
            msg.send(response)
        } catch (e: DeadObjectException) {
            Log.d("SwiftRegistrar", "replyToGetRegistration: Object Gone Away")
        }

    }

    // Tells the waiting clients why the server refused the device (what=1003, as Registrar reads it).
    private fun replyRegistrationFailure(message: String, code: Int) {
        val b = Bundle()
        b.putString("message", message)
        b.putInt("code", code)
        for (client in mClients) {
            val response = Message.obtain(null, 1003)
            response.data = b
            try {
                client.send(response)
            } catch (e: RemoteException) {
                Log.e("SwiftRegistrar", "replyRegistrationFailure: ", e)
            }
        }
        mClients.clear()
    }

    /**
     * Host, location, config and app list are added only while REGISTERED; this reply also carries
     * site_id, and its what is 2001.
     */
    private fun replyToGetStatus(messenger: Messenger) {
        val b = Bundle()
        b.putString("ntpHost", mNtpServer)
        b.putString("ntpStatus", mNtpServerStatus)
        b.putString("registrationDate", mSuccessfulRegoDate)
        if (mStatus == Status.REGISTERED) {
            b.putString("status", "registered")
            b.putString("host", mSuccessfulHost)
            b.putInt("port", mSuccessfulPort)
            b.putString("location", mSuccessfulLocation)
            b.putString("guest", mSuccessfulGuest)
            b.putInt("site_id", mSuccessfulSiteId)
            b.putString("config", mSiteConfig)
            b.putString("appList", mAppList)
        } else if (mStatus == Status.REGISTERING) {
            b.putString("status", "registering")
        } else if (mStatus == Status.DOWN) {
            b.putString("status", "down")
        }
        val response = Message.obtain(null, 2001)
        response.data = b
        try {
            messenger.send(response)
        } catch (e: Exception) {
            Log.e("SwiftRegistrar", "replyToGetStatus: ", e)
        }

    }

    /**
     * Created while the service object is built, so with the no-argument Handler constructor it
     * uses that thread's Looper. Message 1 replies at once once a config exists, queues the client
     * while registering, and starts a pass and queues it when DOWN, with no duplicates. Message 2
     * returns status; message 3 runs doRegistration on a new thread without discovery or the
     * startInit guard.
     */
    @SuppressLint("HandlerLeak")
    inner class RegistrationHandler : Handler() {
        override fun handleMessage(msg: Message) {
            Log.d("SwiftRegistrar", "handleMessage: " + msg.what)
            try {
                when (msg.what) {
                    1 -> {
                        Log.d("SwiftRegistrar", "handleMessage: mStatus=" + mStatus.name)
                        if (mHasValidConfig) {
                            Log.d("SwiftRegistrar", "handleMessage: Replying")
                            replyToGetRegistration(msg.replyTo)
                        } else if (mStatus == Status.REGISTERING) {
                            if (!mClients.contains(msg.replyTo)) {
                                Log.d("SwiftRegistrar", "handleMessage: Storing Client " + msg.replyTo.toString())
                                mClients.add(msg.replyTo)
                            } else {
                                Log.d("SwiftRegistrar", "Client already in store")
                            }
                        } else if (mStatus == Status.DOWN) {
                            startInit()
                            if (!mClients.contains(msg.replyTo)) {
                                Log.d("SwiftRegistrar", "handleMessage: Storing Client " + msg.replyTo.toString())
                                mClients.add(msg.replyTo)
                            } else {
                                Log.d("SwiftRegistrar", "Client already in store")
                            }
                        }
                    }
                    2 -> replyToGetStatus(msg.replyTo)
                    3 -> Thread(Runnable { doRegistration() }).start()
                    else -> super.handleMessage(msg)
                }
            } catch (e: RemoteException) {
                Log.e("SwiftRegistrar", "handleMessage ", e)
            }

        }
    }

    /**
     * Looks up every receiver of the implicit action and sends an explicit copy to each, because
     * explicit intents reach manifest-declared receivers that implicit broadcasts do not on
     * Android 8 and later. STAY_ACTIVE is true when the stay id is non-empty.
     */
    private fun doSendBroadcast() {
        Log.d("SwiftRegistrar", "doSendBroadcast: Sending REGISTRATION_CHANGED")
        val registrationChangeBroadcast = Intent()
        registrationChangeBroadcast.action = Broadcasts.REGISTRATION_CHANGED_BROADCAST
        registrationChangeBroadcast.putExtra(Broadcasts.HOST_EXTRA, mSuccessfulHost)
        registrationChangeBroadcast.putExtra(Broadcasts.PORT_EXTRA, mSuccessfulPort)
        registrationChangeBroadcast.putExtra(Broadcasts.CONFIG_EXTRA, mSiteConfig)
        registrationChangeBroadcast.putExtra(Broadcasts.APP_LIST_EXTRA, mAppList)
        registrationChangeBroadcast.putExtra(Broadcasts.SITE_ID_EXTRA, mSuccessfulSiteId)
        registrationChangeBroadcast.putExtra(Broadcasts.LOCATION_EXTRA, mSuccessfulLocation)
        registrationChangeBroadcast.putExtra(Broadcasts.LOCATION_ID_EXTRA, mLocationId)
        registrationChangeBroadcast.putExtra(Broadcasts.GUEST_EXTRA, mSuccessfulGuest)
        val hasStay = !mStayId.isNullOrEmpty()
        registrationChangeBroadcast.putExtra(Broadcasts.STAY_ACTIVE, hasStay)
        val list = packageManager.queryBroadcastReceivers(registrationChangeBroadcast, 0)
        for (ri in list) {
            val targetedBroadcast = Intent(registrationChangeBroadcast)
            val target = ri.activityInfo
            targetedBroadcast.component = ComponentName(target.applicationInfo.packageName, target.name)
            Log.d("SwiftRegistrar", "broadcastMessage: Sending To " + targetedBroadcast.component)
            sendBroadcast(targetedBroadcast)
        }
        Log.d("SwiftRegistrar", "doSendBroadcast: sent REGISTRATION_CHANGED")
    }

    private fun updateMaintenanceSchedule(hasStay: Boolean) {
        Log.d("SwiftRegistrar", "updateMaintenanceSchedule() called with: hasStay = $hasStay")
        if (!hasStay) {
            scheduleMaintenanceAlarm(this)
        } else {
            cancelMaintenanceAlarm(this)
        }
    }

    /**
     * Deletes every row the provider holds, since no selection is given; errors are logged so
     * registration carries on.
     */
    private fun deleteHistory() {
        try {
            contentResolver.delete(Uri.parse("content://com.telvovia.ondemand.provider"), null, null)
        } catch (e: Exception) {
            Log.d("SwiftRegistrar", "deleteHistory error: $e")
        }
    }

    private fun updateADBWindowAlarms() {
        Log.d("SwiftRegistrar", "updateADBWindowAlarms() called")
        scheduleADBWindowStartAlarm(this)
        scheduleADBWindowStopAlarm(this)
    }

    companion object {

        /**
         * Formats the registration date shown in replies using the default locale.
         */
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("yyyy MMM dd - h:mm a")

        /**
         * Returns the first non-loopback address of the requested family in interface order, with
         * IPv4 told apart by the absence of ':'. An IPv6 address has its zone dropped and is
         * uppercased, so fe80::1%wlan0 becomes FE80::1. Any exception, or no match, gives "".
         */
        fun getIPAddress(useIPv4: Boolean): String {
            try {
                val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
                for (intf in interfaces) {
                    val addrs = Collections.list(intf.inetAddresses)
                    for (addr in addrs) {
                        if (!addr.isLoopbackAddress) {
                            val sAddr = addr.hostAddress
                            val isIPv4 = sAddr.indexOf(':') < 0

                            if (useIPv4) {
                                if (isIPv4)
                                    return sAddr
                            } else {
                                if (!isIPv4) {
                                    val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                    return if (delim < 0)
                                        sAddr.toUpperCase(Locale.getDefault())
                                    else
                                        sAddr.substring(0, delim).toUpperCase(Locale.getDefault())
                                }
                            }
                        }
                    }
                }
            } catch (ignored: Exception) {
            } // exceptions are ignored
            return ""
        }
    }
}
