/*
 * Runs JQ_PRINTER_JLP351 under Robolectric and pins the exact bytes each call writes. setUp grants
 * the Bluetooth permissions, takes the one shadow socket, routes its output into the pipe, and
 * gives the driver ADDRESS, so most tests only call connect() first. sent() drains the pipe, so
 * each assertion sees only what was written since the previous one. png() and resourceFile() make
 * image files for the graphic calls, and code128() cuts a receipt barcode down to its encoded
 * symbols.
 */
package com.example.jq_printer_jlp351;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the driver as an app calls it. The shadow socket is the printer: what it receives
 * is read from printed, and its replies go through the socket's input stream feeder.
 */
@RunWith(RobolectricTestRunner.class)
public class JQ_PRINTER_JLP351Test {
	
	/**
	 * The default printer address. The scan test and the open-failure test replace it with null or
	 * with other devices.
	 */
	private static final String ADDRESS = "00:11:22:33:44:55";
	/**
	 * JUnit builds a new test object for each test, so every test starts with its own fresh
	 * driver.
	 */
	private final JQ_PRINTER_JLP351 printer = new JQ_PRINTER_JLP351();
	private BluetoothAdapter adapter;
	private BluetoothSocket socket;
	private PipedInputStream printed;
	
	@Before
	public void setUp() throws IOException
	{
		// Granted first so that the driver's and the picker's Bluetooth calls run with the runtime
		// permissions they request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		adapter = BluetoothAdapter.getDefaultAdapter();
		// Every device hands out this one shadow socket.
		socket = adapter.getRemoteDevice(ADDRESS).createRfcommSocketToServiceRecord(UUID.randomUUID());
		// The shadow's own pipe holds 1024 bytes, too few for the images.
		printed = new PipedInputStream(1 << 16);
		// Set before any open, so every byte the driver writes lands in printed.
		shadowOf(socket).setOutputStream(new PipedOutputStream(printed));
		printer.set_remote_device_address(ADDRESS);
	}
	
	private void connect()
	{
		// Asserting here makes a failed connect stop the test at once, not later in a byte
		// comparison.
		assertTrue(printer.open());
	}
	
	/** What the printer received since the last call, in hex. */
	private String sent() throws IOException
	{
		StringBuilder hex = new StringBuilder();
		// available() counts the bytes already buffered, so this never blocks and returns "" when
		// nothing was sent. Each byte becomes two uppercase hex digits and a space, for example
		// 0x1A gives "1A ".
		for(byte b : printed.readNBytes(printed.available()))
			hex.append(String.format("%02X ", b));
		return hex.toString();
	}
	
	private static String zeros(int count)
	{
		// Matches sent()'s spacing, for example zeros(3) gives "00 00 00 ".
		return "00 ".repeat(count);
	}
	
	/** A white PNG with black pixels at the given x, y pairs. */
	private static String png(int width, int height, int... black) throws IOException
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		// black is read as x, y pairs, so it must hold an even count of values.
		for(int i = 0; i < black.length; i += 2)
			bitmap.setPixel(black[i], black[i+1], Color.BLACK);
		File file = File.createTempFile("image", ".png");
		try(FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the decoded pixels are exactly black or white.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file.getPath();
	}
	
	/** The resource's own image file, so that the file and resource forms decode the same bytes. */
	private static String resourceFile(Activity activity, int res) throws IOException
	{
		File file = File.createTempFile("res", ".png");
		try(InputStream in = activity.getResources().openRawResource(res)) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		return file.getPath();
	}
	
	@Test
	public void scanPicksAPrinterThatOpenConnectsTo()
	{
		// With the address cleared, a later successful open can only come from the picker's
		// choice.
		printer.set_remote_device_address(null);
		BluetoothDevice paired1 = adapter.getRemoteDevice("00:11:22:33:44:01");
		BluetoothDevice paired2 = adapter.getRemoteDevice("00:11:22:33:44:02");
		BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:44:03");
		shadowOf(paired1).setName("Paired 1");
		shadowOf(paired2).setName("Paired 2");
		shadowOf(found).setName("Found");
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired1, paired2)));
		
		// scan needs an Activity to start from. Robolectric records the intent without launching
		// it, so the picker is built from that recorded intent.
		Activity app = Robolectric.setupActivity(Activity.class);
		new JQ_PRINTER_JLP351().scan(app);
		Intent started = shadowOf(app).getNextStartedActivity();
		JQ_BT_ACTIVITY picker = Robolectric.buildActivity(JQ_BT_ACTIVITY.class, started).setup().get();
		// The picker started discovery in onCreate.
		assertTrue(adapter.isDiscovering());
		// Delivered to the picker's ACTION_FOUND receiver once the main looper idles.
		picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView)shadowOf(picker).getContentView();
		// Two bonded devices plus the found one. The found device is row 2 because the bonded rows
		// were added in onCreate, before the broadcast, while the two bonded rows can come in
		// either order from the set.
		assertEquals(3, list.getCount());
		assertEquals("Found\n00:11:22:33:44:03", list.getItemAtPosition(2));
		// The click sends the device broadcast, and idling the looper delivers it to the driver.
		shadowOf(list).performItemClick(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(picker.isFinishing());
		
		// A new driver instance connects to the picked device, so the choice outlives the instance
		// that called scan. The last "open" log is the name, a space and the address.
		assertTrue(new JQ_PRINTER_JLP351().open());
		assertFalse(adapter.isDiscovering());
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("open");
		assertEquals("Found 00:11:22:33:44:03", logs.get(logs.size()-1).msg);
	}
	
	@Test
	public void scanWithoutActivityStartsNothing()
	{
		// With no Activity, scan starts no picker.
		printer.scan(null);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
	
	@Test
	public void openConnectsAndCloseDropsTheLink()
	{
		connect();
		assertTrue(socket.isConnected());
		printer.close();
		assertFalse(socket.isConnected());
		// After close, write reports failure instead of sending.
		assertFalse(printer.write(new byte[1], 0, 1));
	}
	
	@Test
	public void openFailsWithoutAddressOrWhenConnectFails() throws IOException
	{
		printer.set_remote_device_address(null);
		assertFalse(printer.open());
		printer.set_remote_device_address(ADDRESS);
		// The shadow socket fails to connect once closed.
		socket.close();
		assertFalse(printer.open());
	}
	
	@Test
	public void voltGetSendsQueryAndReturnsFourReplyBytes() throws IOException
	{
		connect();
		shadowOf(socket).getInputStreamFeeder().write("7.40".getBytes());
		assertEquals("7.40", printer.volt_get());
		// The three query bytes go out, and the four reply bytes come back as text.
		assertEquals("1E 64 56 ", sent());
	}
	
	@Test
	public void voltGetIsNullWhenNotConnectedOrReplyIsShort() throws Exception
	{
		// Before open there is no link, so volt_get returns null.
		assertNull(printer.volt_get());
		connect();
		// The feeder ends, so the read sees its writer gone after two bytes.
		Thread feeder = new Thread(() -> {
			try {
				shadowOf(socket).getInputStreamFeeder().write("7.".getBytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		feeder.start();
		// join makes sure the writer thread has ended before volt_get reads.
		feeder.join();
		assertNull(printer.volt_get());
	}
	
	@Test
	public void writeAndReadRawBytes() throws IOException
	{
		connect();
		// Offset 1 and length 2 send only the bytes at indexes 1 and 2.
		assertTrue(printer.write(new byte[] {0x10, 0x20, 0x30, 0x40}, 1, 2));
		assertEquals("20 30 ", sent());
		shadowOf(socket).getInputStreamFeeder().write("OK".getBytes());
		byte[] reply = new byte[2];
		// Asked for 2 bytes with 2 waiting, read returns the count it filled.
		assertEquals(2, printer.read(reply, 2, 1000));
		assertEquals("OK", new String(reply));
	}
	
	/**
	 * If read made a second blocking call, the timeout fails the test instead of letting it hang.
	 */
	@Test(timeout = 20000)
	public void readMakesOneCallPerHundredOfTimeout() throws IOException
	{
		connect();
		shadowOf(socket).getInputStreamFeeder().write("ABC".getBytes());
		byte[] reply = new byte[4];
		// A 99 ms timeout gives 99 / 100 = 0 read calls, so 0 comes back although three bytes
		// wait. They stay in the stream for the next read.
		assertEquals(0, printer.read(reply, 3, 99));
		// One call takes the three bytes; a second call would wait for a fourth.
		assertEquals(3, printer.read(reply, 4, 100));
	}
	
	@Test
	public void labelPageCommands() throws IOException
	{
		connect();
		printer.label_create(0, 0, 400, 240);
		printer.label_text(8, 16, "中A", 24, false, false, false, false, 0, 1, 1);
		printer.label_line(0, 40, 300, 40, 2);
		printer.label_rect(10, 50, 200, 120, 3);
		printer.label_barcode_1d(10, 130, "123", 50, 2, 90);
		printer.label_barcode_2d(220, 130, "QR", 180);
		printer.label_print();
		printer.label_feed();
		// Two-byte fields are little-endian: 400 is 90 01, 240 is F0 00, 300 is 2C 01. The text
		// "中A" goes out as D6 D0 41, ended by 00.
		assertEquals("1A 5B 01 00 00 00 00 90 01 F0 00 00 "
				+ "1A 54 01 08 00 10 00 18 00 00 11 D6 D0 41 00 "
				+ "1A 5C 01 00 00 28 00 2C 01 28 00 02 00 01 "
				+ "1A 26 01 0A 00 32 00 C8 00 78 00 03 00 01 "
				+ "1A 30 00 0A 00 82 00 49 32 00 02 01 31 32 33 00 "
				+ "1A 31 00 00 02 DC 00 82 00 03 02 51 52 00 "
				+ "1A 4F 00 1A 0C 00 ", sent());
	}
	
	@Test
	public void labelTextStyleRotationAndEnlargeBits() throws IOException
	{
		connect();
		printer.label_text(0, 0, "A", 16, true, true, true, true, 90, 2, 3);
		printer.label_text(0, 0, "A", 16, false, true, false, false, 180, 0, 0);
		printer.label_text(0, 0, "A", 16, false, false, true, false, 270, 0, 0);
		// Other angles leave the rotation at 0, and factors are masked to 4 bits.
		printer.label_text(0, 0, "A", 16, false, false, false, true, 45, 17, 18);
		// The same for all four calls, since only style, rotation and enlarge change.
		String header = "1A 54 01 00 00 00 00 10 00 ";
		assertEquals(header + "1F 32 41 00 " + header + "24 00 41 00 "
				+ header + "32 00 41 00 " + header + "08 21 41 00 ", sent());
	}
	
	@Test
	public void labelGraphicSendsRowMajorRasterAndLogsIt() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The driver writes log.txt into Download, so the test creates that directory first.
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		connect();
		// Left pixel in bit 0: (0, 0) is bit 0 of row 0's first byte, (9, 1) bit 1 of row 1's second.
		String path = png(10, 2, 0, 0, 9, 1);
		printer.label_graphic(5, 6, path);
		assertEquals("1A 21 00 05 00 06 00 0A 00 02 00 00 01 00 00 02 ", sent());
		// The log holds only the four raster bytes, without the command header.
		assertEquals("[1, 0, 0, 2]", Arrays.toString(Files.readAllBytes(new File(download, "log.txt").toPath())));
		// Without storage the log is skipped and the image still prints.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		printer.label_graphic(5, 6, path);
		assertEquals("1A 21 00 05 00 06 00 0A 00 02 00 00 01 00 00 02 ", sent());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		
		Activity activity = Robolectric.setupActivity(Activity.class);
		// The same star image, decoded from a file here and from the resource below, must give
		// identical bytes.
		printer.label_graphic(5, 6, resourceFile(activity, android.R.drawable.star_on));
		String fromFile = sent();
		printer.label_graphic(5, 6, android.R.drawable.star_on, activity);
		assertEquals(fromFile, sent());
	}
	
	@Test
	public void labelGraphicSendsBandsOfAtMost4000Bytes() throws IOException
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		connect();
		// 50 bytes a row: 80 rows at y = 10, then the other 20 at y = 90.
		printer.label_graphic(0, 10, png(400, 100));
		// Width 400 is 90 01, and the row fields are 50 (80) and then 14 (20). The second y is 5A,
		// which is 10 + 80 = 90. 80 rows of 50 bytes fill the 4000-byte limit exactly.
		assertEquals("1A 21 00 00 00 0A 00 90 01 50 00 00 " + zeros(4000)
				+ "1A 21 00 00 00 5A 00 90 01 14 00 00 " + zeros(1000), sent());
		// Wider than 576: nothing is sent, not the last image's raster.
		printer.label_graphic(0, 10, png(600, 1));
		assertEquals("", sent());
	}
	
	@Test
	public void noteTextWithAndWithoutX() throws IOException
	{
		connect();
		printer.note_text(8, "AB", 1, 24, true, true, true, 90, true, true);
		// The form with an x adds 1B 24 08 00 right after 1B 40; the form without omits it.
		assertEquals("1B 40 1B 24 08 00 1B 21 B8 1B 4D 00 1B 4D 10 1D 42 01 1B 56 01 1B 61 01 41 42 0D ", sent());
		printer.note_text("中", 2, 32, false, false, false, false, 0, false, false);
		assertEquals("1B 40 1B 21 00 1B 4D 03 1B 4D 13 1D 42 00 1B 56 00 1B 61 02 D6 D0 0D ", sent());
	}
	
	@Test
	public void noteBarcodeWithAndWithoutX() throws IOException
	{
		connect();
		printer.note_barcode_1d(4, "1234", 60, true);
		// For "1234" in set C: 105 + 12×1 + 34×2 = 185, and 185 mod 103 = 82, sent as the digits
		// 38 32. The height 60 is the byte 3C.
		assertEquals("1B 40 1B 24 04 00 1D 68 3C 1D 77 02 1D 48 02 1D 6B 08 7B 43 31 32 33 34 38 32 00 0D ", sent());
		printer.note_barcode_1d("Ab", 80, false);
		// For "Ab" in set B: 104 + 33 + 66×2 = 269, and 269 mod 103 = 63, sent as 63 + 32 = 95,
		// which is 5F.
		assertEquals("1B 40 1D 68 50 1D 77 02 1D 48 00 1D 6B 08 7B 42 41 62 5F 00 0D ", sent());
	}
	
	/** The encoded text of a receipt barcode: what follows 1D 6B 08, less the 00 0D at the end. */
	private String code128(String text) throws IOException
	{
		printer.note_barcode_1d(text, 60, false);
		String bytes = sent();
		// +9 skips "1D 6B 08 ", and the last 6 characters are "00 0D ".
		return bytes.substring(bytes.indexOf("1D 6B 08 ") + 9, bytes.length() - 6);
	}
	
	@Test
	public void code128ChoosesSetsAndCheckCharacter() throws IOException
	{
		connect();
		// A for control chars: 103 + 73×1 + 74×2 = 324, check 15.
		assertEquals("7B 41 09 0A 2F ", code128("\t\n"));
		// B, then C for four digits, then B for the odd last one; check 25.
		assertEquals("7B 42 41 42 7B 43 31 32 33 34 7B 42 35 39 ", code128("AB12345"));
		// 104 + 33×1 + 82×2 = 301, check 95, sent as 7F.
		assertEquals("7B 42 41 72 7F ", code128("Ar"));
	}
	
	@Test
	public void noteGraphicSendsColumnMajorBandsTopRowInBit7() throws IOException
	{
		connect();
		// 10 × 9 pixels: two bands of 16 columns; (0, 0) and (2, 1) in band 0, (3, 8) in band 1.
		String path = png(10, 9, 0, 0, 2, 1, 3, 8);
		// 02 is 16 columns over 8. The 10 columns are padded to 16, with one byte per column: (0,
		// 0) gives 80 in column 0 and (2, 1) gives 40 in column 2. (3, 8) is row 0 of band 1, so
		// it gives 80 in column 3.
		String band0 = "1D 2A 02 01 80 00 40 " + zeros(13) + "1D 2F 00 0D ";
		String band1 = "1D 2A 02 01 00 00 00 80 " + zeros(12) + "1D 2F 00 0D ";
		printer.note_graphic(4, path);
		// The form with an x repeats 1B 24 04 00 before each band.
		assertEquals("1B 40 1B 33 00 1B 24 04 00 " + band0 + "1B 24 04 00 " + band1, sent());
		printer.note_graphic(path);
		assertEquals("1B 40 1B 33 00 " + band0 + band1, sent());
		// A full 384-pixel row fits one band; wider than 576 sends nothing.
		printer.note_graphic(png(384, 1, 0, 0));
		// 30 is 48, which is 384 / 8, followed by one byte for each of the 384 columns.
		assertEquals("1B 40 1B 33 00 1D 2A 30 01 80 " + zeros(383) + "1D 2F 00 0D ", sent());
		printer.note_graphic(4, png(600, 1));
		assertEquals("", sent());
		
		Activity activity = Robolectric.setupActivity(Activity.class);
		String star = resourceFile(activity, android.R.drawable.star_on);
		printer.note_graphic(4, star);
		String fromFile = sent();
		printer.note_graphic(4, android.R.drawable.star_on, activity);
		// Both the file and the resource forms of note_graphic must send the same bytes, with and
		// without an x.
		assertEquals(fromFile, sent());
		printer.note_graphic(star);
		fromFile = sent();
		printer.note_graphic(android.R.drawable.star_on, activity);
		assertEquals(fromFile, sent());
	}
	
	@Test
	public void noteFeed() throws IOException
	{
		connect();
		printer.note_feed();
		printer.note_feed(true);
		printer.note_feed(false);
		// note_feed() and note_feed(true) each send 0C; note_feed(false) sends 0D.
		assertEquals("0C 0C 0D ", sent());
	}
}
