/*
 * Runs a 20-second Bluetooth LE scan for Nix sensors and keeps a static list of seen devices with
 * their latest signal strength, re-sorted with SignalComparator after every advertisement.
 * scanLeDevice stores the context used for all broadcasts, clears the list, drops any current
 * device and starts the scan. The scan callback broadcasts selectedNixDeviceFound each time it
 * sees the device created by newNixDevice, so newNixDevice must be called after scanLeDevice for a
 * match to happen. After 20 seconds a scanOfNixDevicesCompleted broadcast is sent and the scanner
 * reference is cleared, which lets the next scanLeDevice call start a new scan.
 */
package com.evvotec.android.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zenvetra.nixsensor_lib.IDeviceListener;
import com.zenvetra.nixsensor_lib.NixDevice;
import com.zenvetra.nixsensor_lib.NixDeviceScanner;

import java.util.ArrayList;
import java.util.Collections;

public class NixUtils {
    private static NixDeviceScanner mNixDeviceScanner;
    private static NixDevice mNixDevice;
    /**
     * One entry per Bluetooth address, each holding the last RSSI reported for it; getNixDevices
     * hands out this same list, so callers see later updates.
     */
    private static ArrayList<MutablePair<BluetoothDevice, Integer>> mNixDevices = new ArrayList<MutablePair<BluetoothDevice, Integer>>();
    /**
     * Context from the latest scanLeDevice call, used for every LocalBroadcastManager broadcast
     * this class sends.
     */
    private static Context context;
    /**
     * Intent action strings that receivers register for; both broadcasts carry a "device" address
     * extra only when the selected device was seen.
     */
    public static String scanOfNixDevicesCompleted = "ScanOfNixDevicesCompleted";
    public static String selectedNixDeviceFound = "SelectedNixDeviceFound";
    /**
     * Set when the selected device appears during the current scan and reset when a new scan
     * starts.
     */
    private static boolean nixDeviceFound = false;
    private static boolean showLog = false;
    private static BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    if (showLog) {
                        Log.i("SpaApp", "NixUtils device.getAddress() " + device.getAddress());
                    }
                    if(mNixDevice != null && showLog) Log.i("SpaApp","NixUtils mNixDevice.getAddress() " + mNixDevice.getAddress() + " " + device.getAddress().equals(mNixDevice.getAddress()));
                    // Matches by address and broadcasts on every advertisement from that device,
                    // not only the first one.
                    if(mNixDevice != null && device.getAddress().equals(mNixDevice.getAddress())){
                        nixDeviceFound = true;
                        selectedNixDeviceFound();
                    }
                    boolean found = false;
                    // Updates the RSSI of an existing entry in place, e.g. a device listed at -70
                    // that reports -55 now holds -55, so the list never gets duplicate addresses.
                    for (MutablePair<BluetoothDevice, Integer> listedDevice : mNixDevices) {
                        if (listedDevice.first.getAddress().compareTo(device.getAddress()) == 0) {
                            listedDevice.second = rssi;
                            found = true;
                        }
                    }
                    if (!found) {
                        MutablePair<BluetoothDevice, Integer> tNewDevice = new MutablePair<BluetoothDevice, Integer>(device, rssi);
                        mNixDevices.add(tNewDevice);
                    }

                    Collections.sort(mNixDevices, new SignalComparator());

                    if (showLog) {
                        Log.i("SpaApp", "NixUtils IsScanning " + mNixDeviceScanner.isScanning());
                    }
                }
            };

    public static void scanLeDevice(Context pContext) {
        context = pContext;
        if (showLog) {
            Log.i("SpaApp", "scanLeDevice mNixDeviceScanner == null " + (mNixDeviceScanner == null));
        }
        // A non-null scanner means a scan started less than 20 seconds ago; the call is ignored
        // and the stored context is left unchanged.
        if (mNixDeviceScanner != null) {
            if (showLog) {
                Log.i("SpaApp", "scanLeDevice mNixDeviceScanner isScanning " + mNixDeviceScanner.isScanning());
            }
            return;
        }
        nixDeviceFound = false;
        mNixDeviceScanner = new NixDeviceScanner(context);

        if (showLog) Log.i("SpaApp", "NixUtils 1 mNixDevices " + mNixDevices.size());
        mNixDevices.clear();
        if (showLog) Log.i("SpaApp", "NixUtils 2 mNixDevices " + mNixDevices.size());

        if (showLog) Log.i("SpaApp", "mNixDevice != null " + (mNixDevice != null));
        try {
            // The previous device is disconnected and dropped, so a device created before this
            // call is never matched by the callback.
            if(mNixDevice != null){
                mNixDevice.disconnect();
                mNixDevice = null;
            }
            mNixDeviceScanner.startDevicesScan(mLeScanCallback);
        } catch (Exception e) {
            Log.i("SpaApp", "NixUtils startDevicesScan " + e, e);
        }

        delay20Seconds();
    }

    public static ArrayList<MutablePair<BluetoothDevice, Integer>> getNixDevices() {
        return mNixDevices;
    }

    public static NixDeviceScanner getNixDeviceScanner() {
        return mNixDeviceScanner;
    }

    /**
     * Stops the radio scan but keeps the scanner reference, so scanLeDevice keeps refusing new
     * scans until the 20-second timer clears it.
     */
    public static void stopNixDeviceScanner() {
        if (mNixDeviceScanner != null && mNixDeviceScanner.isScanning()) {
            mNixDeviceScanner.stopDevicesScan();
        }
    }

    public static NixDevice getNixDevice() {
        return mNixDevice;
    }

    private static void delay20Seconds() {
        // The no-argument Handler binds to the calling thread's Looper, so scanLeDevice must be
        // called from a thread that has one, such as the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showLog)
                    Log.i("SpaApp", "NixUtils delay20Seconds IsScanning " + mNixDeviceScanner.isScanning() + " " + (mNixDevice == null));
                Intent intent = new Intent(scanOfNixDevicesCompleted);
                if (nixDeviceFound && mNixDevice != null) {
                    intent.putExtra("device", mNixDevice.getAddress());
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                // Clearing the reference is what allows the next scanLeDevice call to start a
                // scan.
                mNixDeviceScanner = null;
            }
        }, 20000);
    }

    private static void selectedNixDeviceFound() {
        if (showLog) {
            Log.i("SpaApp", "NixUtils selectedNixDeviceFound " + mNixDeviceScanner.isScanning() + " " + (mNixDevice == null));
        }
        Intent intent = new Intent(selectedNixDeviceFound);
        if (nixDeviceFound && mNixDevice != null) {
            intent.putExtra("device", mNixDevice.getAddress());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Replaces the shared device that the scan callback compares addresses against; it is built
     * with ContextHolder's context, not the scan context.
     */
    public static NixDevice newNixDevice(String pDeviceId, IDeviceListener pListener) {
        mNixDevice = new NixDevice(ContextHolder.getContext(), pDeviceId, pListener);
        return mNixDevice;
    }

}
