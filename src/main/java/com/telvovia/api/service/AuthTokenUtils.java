/*
 * Derives device identifiers for authentication: an auth token made from a device id plus, in some
 * cases, a MAC address; the eth0 MAC on its own; and the hardware serial number. getAuthToken
 * chooses its id source with PlatformUtils.isStb. It decides whether to append a MAC by calling
 * isFirmwareVMEnabled, which checks the board name and a firmware build number against a minimum
 * held in resources. All methods are static and keep no state.
 */
package com.telvovia.api.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.telvovia.api.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.NetworkInterface;
import java.util.Locale;

public class AuthTokenUtils {

    /**
     * Builds the auth token from the device id, followed by the MAC address when firmware VM is not enabled
     */

    @SuppressLint("HardwareIds")
    public static String getAuthToken(Context ctx){

        String id = "";
        ContentResolver cResolver = ctx.getContentResolver();

        // Both conditions are needed; a set top box below API 21, or any other device, falls
        // through to ANDROID_ID.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && PlatformUtils.isStb(ctx)) {
            // Set top boxes use the ID provider to provide the auth token
            Log.d("AuthTokenUtils", "getAuthToken: Retrieving from Id provider");
            final String authority = "content://com.telvovia.id";
            // A null or empty cursor throws IllegalStateException rather than yielding a token
            // with an empty id; only the first row's "id" column is read.
            Cursor c = cResolver.query(Uri.parse(authority), null, null, null, null, null);
            if(c == null)
                throw new IllegalStateException(authority + " returned null");
            if(c.getCount() == 0){
                c.close();
                throw new IllegalStateException(authority + " return 0 results");
            }
            c.moveToFirst();
            id = c.getString(c.getColumnIndex("id"));
            c.close();

        } else{
            id = Settings.Secure.getString(cResolver, Settings.Secure.ANDROID_ID);
        }


        String mac = "";
        // isFirmwareVMEnabled returns true for every non-STB device, so there the token is the
        // ANDROID_ID alone. A MAC is appended only on stvm8b boards whose firmware number is below
        // the configured minimum.
        if(!isFirmwareVMEnabled(ctx)) {
             mac = ((WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            // When WifiManager reports no MAC, the first line of the eth0 sysfs address file is
            // used as it is, colons included.
            if(mac == null){
                BufferedReader buffer = null;
                try {
                    Log.d("AuthTokenUtils", "getAuthToken: Reading from /sys/class/net/eth0/address for mac address");
                    File f = new File("/sys/class/net/eth0/address");
                    buffer = new BufferedReader(new FileReader(f));
                    mac = buffer.readLine();
                } catch (IOException e) {
                    Log.e("AuthTokenUtils", "getAuthToken: ", e);
                } finally {
                    if(buffer != null) {
                        try {
                            buffer.close();
                        } catch (IOException e) {
                            Log.e("AuthTokenUtils", "getAuthToken: ", e);
                        }
                    }
                }

            }
        }

        // Example: id "abc123" with MAC "00:11:22:33:44:55" gives "abc12300:11:22:33:44:55"; when
        // no MAC is appended the token is just "abc123".
        return id + mac;
    }


    /**
     * Returns the eth0 MAC address in upper case without separators, or null if it is unavailable
     */
    public static String getEth0Mac(){

        String eth = null;


        // Below API 24 the sysfs file is read and then normalised at the end of the method; from
        // API 24 the NetworkInterface branch formats the address and returns straight away.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            BufferedReader buffer = null;
            try {
                Log.d("AuthTokenUtils", "getAuthToken: Reading from /sys/class/net/eth0/address for mac address");
                File f = new File("/sys/class/net/eth0/address");
                buffer = new BufferedReader(new FileReader(f));
                eth = buffer.readLine();
            } catch (IOException e) {
                Log.e("AuthTokenUtils", "getEth0Mac: ", e);
            } finally {
                if(buffer != null) {
                    try {
                        buffer.close();
                    } catch (IOException e) {
                        Log.e("AuthTokenUtils", "getAuthToken: ", e);
                    }
                }
                // A failed or empty read leaves eth as "", so the final check turns it into null.
                if(eth == null)
                    eth = "";

            }
        } else{

            byte[] mac = null;
            try {
                NetworkInterface networkInterface = NetworkInterface.getByName("eth0");
                // If there is no eth0 interface, getByName returns null; that, like a null
                // hardware address, ends in an exception caught below, and the method returns
                // null.
                mac = networkInterface.getHardwareAddress();
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // Each byte is masked to 0 to 255 and padded to two hex digits, so byte 0x0A
                    // becomes "a", then "A", then "0A"; a six-byte address yields twelve
                    // characters with no separators.
                    String hex = Integer.toHexString(aMac & 0xFF).toUpperCase(Locale.getDefault());
                    if (hex.length() < 2) {
                        buf.append(0);
                    }
                    buf.append(hex);
                }
                eth = buf.substring(0, buf.length());

                Log.d("AuthTokenUtils", "getEth0Mac: eth0 - " + eth);
                return eth.length() == 0 ? null : eth.toUpperCase(Locale.getDefault());
            } catch (Exception e) {
                Log.e("AuthTokenUtils", "getEth0Mac: Failed to get ETH0", e);

                return null;
            }

        }


        if(eth != null) {
            // For example, "aa:bb:cc:dd:ee:ff" read from the file becomes "AABBCCDDEEFF".
            eth = eth.toUpperCase(Locale.getDefault()).replace(":","");
        }  else eth = "";

        Log.d("AuthTokenUtils", "getEth0Mac() called: " + eth);
        return eth.length() == 0 ? null : eth;
    }


    @SuppressLint("HardwareIds")
    public static String getSerialNumber(Context c) {

        String serial;

        // Below API 26 Build.SERIAL is read directly. From API 26, Build.getSerial needs
        // READ_PHONE_STATE, so without that permission the method returns null rather than calling
        // it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED){
                return null;
            } else {
                serial = Build.getSerial();
            }
        }
        // An empty serial is reported as null, the same convention getEth0Mac uses for an empty
        // address.
        return serial.length() == 0 ? null : serial;
    }


    public static boolean isFirmwareVMEnabled(Context c) {

        // Non-STB devices, and STB boards other than stvm8b, count as enabled without any version
        // check.
        if(!PlatformUtils.isStb(c))
            return true;

        Log.d("AuthTokenUtils", "isFirmwareVMEnabled: Board = " + Build.BOARD);

        if(!Build.BOARD.equals("stvm8b")){
                // Panodic p231
                Log.d("AuthTokenUtils", "isFirmwareVMEnabled: Panodic p231: true");
                return true;
        }

        // The last 8 characters of the build display id hold the firmware build date
        int minimumVersion = c.getResources().getInteger(R.integer.minimumVMFirmwareVersion);

        String buildDate = Build.DISPLAY.substring(Build.DISPLAY.length() - 8);
        int version = 0;
        try {
            // If parsing fails, version stays 0, which counts as enabled only when the configured
            // minimum is 0 or below.
            version = Integer.parseInt(buildDate);
        }catch (NumberFormatException ex){
            Log.e("AuthTokenUtils", "isFirmwareVMEnabled: Cannot Parse Build Date " + Build.DISPLAY);
        }

        // Example: a display id ending in 20190601 parses to 20190601 and counts as enabled when
        // minimumVMFirmwareVersion is 20190601 or lower.
        if(version >= minimumVersion){
            Log.d("AuthTokenUtils", "isFirmwareVMEnabled: True");
        } else {
            Log.d("AuthTokenUtils", "isFirmwareVMEnabled: False," + version + "<" + minimumVersion);
        }

        return version >= minimumVersion;

    }

}
