/*
 * Scans for Bluetooth LE devices with the BluetoothAdapter LE scan API and passes on only devices
 * that advertise an exact Nix name. startDevicesScan asks the user to enable Bluetooth when the
 * adapter is off. Otherwise it keeps the caller's callback weakly, arms a one-shot CountDownTimer
 * that calls stopDevicesScan after the timeout, and starts scanning with the internal
 * scanCallback. scanCallback parses the name out of each scan record and reposts matches to the
 * caller on the main looper.
 */
package com.zenvetra.nixsensor_lib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Utility class to simplify scanning for BLE devices.
 */
public class NixDeviceScanner
{
    private boolean scanning;
	private Reference<Context> contextRef;
	private BluetoothAdapter bluetoothAdapter;
	private Reference<BluetoothAdapter.LeScanCallback> callbackRef;
	private CountDownTimer scanTimer;

    public NixDeviceScanner(Context context) {
        new Handler();
        this.contextRef = new WeakReference<>(context);

		BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = mBluetoothManager.getAdapter();
    }

	/**
	 * Filters scan results by advertised name and forwards matches to the caller's callback on the
	 * main thread.
	 */
	private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback()
	{
		public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
		{
			String advertisementName = parseAdvertisementDataToName(scanRecord);
            if (advertisementName == null) return;

            // check if it's a Nix device by its exact advertised name
            boolean isNix = false;
            // Matches whole names only, ignoring case: "Nix Pro 2" passes, "Nix Pro 2X" does not.
            String[] nixNames = {"nix mini", "nix mini 2", "nix pro", "nix pro 2", "nix qc", "nix spectro 2"};
            for (String nixName : nixNames) {
                try {
                    if (advertisementName.toLowerCase(Locale.US).equals(nixName)) {
                        isNix = true;
                    }
                }
                catch (NullPointerException e) {
                    e.printStackTrace();
                    return;
                }
            }
            if (!isNix) return;

			// Results are dropped once the context or the caller's callback has been
			// garbage-collected.
			if (contextRef.get() == null) return;
			Handler mHandler = new Handler(contextRef.get().getMainLooper());
			mHandler.post(new Runnable()
			{
				public void run()
				{
					if (callbackRef.get() != null)
					{
						callbackRef.get().onLeScan(device, rssi, scanRecord);
					}
				}
			});
		}
	};

	/**
	 * Walks advertising structures laid out as length, type, then length-1 data bytes, and returns
	 * the first shortened or complete local name. For example, 05 09 then four name bytes gives a
	 * 4-character string. A zero length, or a field running past the buffer, stops the walk; when
	 * no name is found it returns null.
	 */
	public static String parseAdvertisementDataToName(byte[] eirBytes)
	{
		int offset = 0;
		int currentPos = 0;

		while (currentPos < eirBytes.length - 2)
		{
			int fieldLen = (eirBytes[currentPos] & 0xFF);
			if (fieldLen == 0) break; // no more data found
			int type = eirBytes[currentPos + 1] & 0xFF;
			currentPos += 2;

			if (type == 0x08 || type == 0x09) // LE_LOCAL_NAME_SHORTENED || LE_LOCAL_NAME_COMPLETE
			{
				if (fieldLen - 1 > eirBytes.length - currentPos) break; // field extends past the buffer
				byte[] str = new byte[fieldLen - 1];
				int startOffset = offset;
				while (fieldLen - 1 > 0)
				{
					str[offset - startOffset] = eirBytes[currentPos];
					fieldLen--;
					offset++;
					currentPos++;
				}
				return new String(str);
			}
			else
			{
				// The length includes the type byte already consumed, so only length-1 data bytes
				// are skipped.
				fieldLen--;
				currentPos += fieldLen;
			}
		}
		return null;
	}

    public boolean isScanning() {
        return this.scanning;
    }

    public void startDevicesScan(BluetoothAdapter.LeScanCallback callback) {
        // Uses a default timeout of 20000 ms.
        this.startDevicesScan(callback, 20000);
    }

    public void stopDevicesScan() {
        // Cancelling the timer keeps a later onFinish from stopping a scan started afterwards.
        if (scanTimer != null) scanTimer.cancel();
        this.scanning = false;
        // The adapter is told to stop only while it is available and enabled.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.stopLeScan(this.scanCallback);
        }
    }

	public void startDevicesScan(BluetoothAdapter.LeScanCallback callback, long timeoutInMilliseconds)
	{
		// When Bluetooth is off, only the enable request is launched; no scan starts, so the
		// caller has to call again.
		if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
		{
			// launch intent to request enable Bluetooth
			Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (contextRef.get() != null) contextRef.get().startActivity(intent);
			return;
		}

		this.callbackRef = new WeakReference<>(callback);

        // start countdown timer, in place of the one of an earlier scan
		if (scanTimer != null) scanTimer.cancel();
		// The tick interval equals the timeout, so only onFinish matters.
		this.scanTimer = new CountDownTimer(timeoutInMilliseconds, timeoutInMilliseconds) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                stopDevicesScan();
            }
        }.start();

		// start scanning for devices
		this.scanning = true;
		bluetoothAdapter.startLeScan(scanCallback);
	}

}
