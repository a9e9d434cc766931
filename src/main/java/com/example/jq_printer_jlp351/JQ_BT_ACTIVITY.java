/*
 * Builds a tappable list of Bluetooth devices from two sources, the bonded set read once in
 * onCreate and each device the ACTION_FOUND receiver delivers later. Both sources go through
 * add_device, which keeps mDevices and mDeviceNames in step, so a row's position indexes its
 * device. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.example.jq_printer_jlp351;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Printer picker started by JQ_PRINTER_JLP351.scan. Lists the paired devices and those that
 * discovery finds; a tap broadcasts the device's name and address to JQ_PRINTER_JLP351 and
 * finishes. Discovery is left running, and open() cancels it.
 */
public class JQ_BT_ACTIVITY extends Activity {
	
	// Must match the keys that JQ_PRINTER_JLP351.onReceive reads, spelling included.
	private static final String EXTRA_BLUETOOTH_DEVICE_NAME = "Bluetooth Device Name";
	private static final String EXTRA_BLUETOOTH_DEVICE_ADDRESS = "Bluetooth Device Adrress";
	
	private BluetoothAdapter mBtAdapter = null;
	private ArrayAdapter<String> mDeviceNames = null;
	/**
	 * Parallel to mDeviceNames: entry i here is the device shown in row i. The click handler
	 * depends on this to map a position back to a device.
	 */
	private final ArrayList<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	
	private final BroadcastReceiver mFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The receiver is registered only for ACTION_FOUND, so EXTRA_DEVICE always carries the
			// device that discovery reported.
			add_device(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ListView list = new ListView(this);
		mDeviceNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(mDeviceNames);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BluetoothDevice device = mDevices.get(position);
				// Naming the class addresses the broadcast to JQ_PRINTER_JLP351 directly, not to
				// any receiver that listens for an action.
				Intent intent = new Intent(JQ_BT_ACTIVITY.this, JQ_PRINTER_JLP351.class);
				intent.putExtra(EXTRA_BLUETOOTH_DEVICE_NAME, device.getName());
				intent.putExtra(EXTRA_BLUETOOTH_DEVICE_ADDRESS, device.getAddress());
				sendBroadcast(intent);
				finish();
			}
		});
		setContentView(list);
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		// Bonded devices are added before discovery starts, so they fill the top rows ahead of any
		// found device.
		for(BluetoothDevice device : mBtAdapter.getBondedDevices())
		{
			add_device(device);
		}
		// Registering before startDiscovery means no ACTION_FOUND that arrives early is lost.
		registerReceiver(mFoundReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		mBtAdapter.startDiscovery();
	}
	
	@Override
	protected void onDestroy()
	{
		// Balances the registerReceiver in onCreate. Discovery itself is left running here.
		unregisterReceiver(mFoundReceiver);
		super.onDestroy();
	}
	
	/**
	 * A device that discovery reports again, or that is also paired, keeps its one row.
	 */
	private void add_device(BluetoothDevice device)
	{
		// BluetoothDevice.equals compares addresses, so the same device seen twice is caught here.
		if(mDevices.contains(device))
			return;
		mDevices.add(device);
		// The row reads name, newline, address, for example "Found\n00:11:22:33:44:03". A device
		// with no name shows "null" in place of the name.
		mDeviceNames.add(device.getName()+"\n"+device.getAddress());
	}
}
