/*
 * Runs the whole flow once as a walkthrough, asserting only that open succeeds and printing the
 * voltage and the raw bytes for a person to read. The shadow device hands the driver the same
 * socket that printerSide wraps, so the reply written to its feeder is what volt_get reads. Its
 * sink collects every byte the driver sends. Picking works with no discovery result, because the
 * single bonded device is the list's first row.
 */
package com.example.jq_printer_jlp351;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The driver as an app uses it: pick the printer, connect, read the battery, print a label and
 * a receipt line. Run alone with: mvn -B -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {
	
	@Test
	public void printLabelAndReceipt() throws Exception
	{
		// The host's part: a paired printer, the Bluetooth permissions, and the printer's
		// 4-byte voltage reply waiting in its socket.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(device).setName("Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		// This is the shadow of the socket the driver gets on open, so it serves as the printer
		// end of the link.
		ShadowBluetoothSocket printerSide = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		printerSide.getInputStreamFeeder().write("7.40".getBytes());
		
		// The app's part.
		Activity app = Robolectric.setupActivity(Activity.class);
		JQ_PRINTER_JLP351 printer = new JQ_PRINTER_JLP351();
		printer.scan(app);
		JQ_BT_ACTIVITY picker = Robolectric.buildActivity(JQ_BT_ACTIVITY.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Row 0 is the only bonded device, "Printer", so the click picks it.
		shadowOf((ListView)shadowOf(picker).getContentView()).performItemClick(0);
		// Idling delivers the picker's broadcast, so the driver has the address before open.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(printer.open());
		System.out.println("Battery voltage: " + printer.volt_get());
		printer.label_create(0, 0, 400, 240);
		printer.label_text(8, 8, "Hello", 24, true, false, false, false, 0, 1, 1);
		printer.label_barcode_1d(8, 60, "12345678", 60, 2, 0);
		printer.label_print();
		printer.note_text("Thank you", 1, 24, false, false, false, false, 0, false, false);
		// The sink keeps the bytes after close, so they can still be read below.
		printer.close();
		
		InputStream received = printerSide.getOutputStreamSink();
		StringBuilder hex = new StringBuilder();
		// available() counts what is buffered, so the read takes everything sent without blocking.
		for(byte b : received.readNBytes(received.available()))
			hex.append(String.format("%02X ", b));
		System.out.println("Bytes the printer received: " + hex);
	}
}
