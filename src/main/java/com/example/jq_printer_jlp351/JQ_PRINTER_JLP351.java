/*
 * Drives a Bluetooth RFCOMM printer by building raw byte commands and pushing them through one
 * socket's output stream. A device address reaches the static fields either through the setters or
 * through onReceive, which reads it from a broadcast Intent. open() then connects and caches the
 * socket's streams, every command builder funnels into write(), and close() tears the link down,
 * so calls follow open, writes, close. Two command families share the stream: label_* methods send
 * fixed-layout records with little-endian 16-bit coordinates, and note_* methods send sequences of
 * short line-oriented commands. Images are first reduced to one bit per pixel in the shared data
 * field, row-major for labels and in 8-row column bands for notes, and the senders then slice that
 * buffer; Code 128 text is encoded into mBuffer and mCount before it is sent.
 */
package com.example.jq_printer_jlp351;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class JQ_PRINTER_JLP351 extends BroadcastReceiver {
	
	/**
	 * Static, so the value that onReceive writes in whichever instance handles the broadcast is
	 * the same one open() reads in the instance the app holds. Both fields stay null until a
	 * setter or a broadcast supplies them, and open() refuses to connect while the address is
	 * null.
	 */
	private static String mBtDevAddrChosen = null;
	private static String mBtDevNameChosen = null;
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord in open(); the remote device
	 * must advertise this same UUID for connect() to succeed.
	 */
	private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private BluetoothAdapter mBtAdapter = null;
	private BluetoothDevice mBtDevice = null;
	private BluetoothSocket mBtSocket = null;
	/**
	 * Non-null only after a successful open(). volt_get, write and read treat a null stream as not
	 * connected, and close() nulls both again.
	 */
	private InputStream mBtInputStream = null;
	private OutputStream mBtOutputStream = null;
	private Activity activity;

	private static final String EXTRA_BLUETOOTH_DEVICE_NAME = "Bluetooth Device Name";
    private static final String EXTRA_BLUETOOTH_DEVICE_ADDRESS = "Bluetooth Device Adrress";
    
    int count = 0;
    /**
     * Shared 1-bit raster filled by bmp_print_format or note_bmp_print_format and read by the
     * graphic senders and writeFile. Each conversion replaces it, so a sender must finish slicing
     * it before another image is converted.
     */
    byte[] data = null;
    byte[] outdata = null;
    
    /**
     * Writes the same static fields that onReceive fills, so either path can choose the printer
     * before open().
     */
    public void set_remote_device_name(String deviceName)
    {
    	mBtDevNameChosen = deviceName;
    }
    
    public void set_remote_device_address(String deviceAddress)
    {
    	mBtDevAddrChosen = deviceAddress;
    }
    
    public void scan(Activity activity)
    {
    	// Kept so later calls can reuse it; a null activity skips the launch and nothing happens.
    	this.activity = activity;
    	if(this.activity != null)
    	{
    		Intent intent = new Intent(activity, JQ_BT_ACTIVITY.class);
    		activity.startActivity(intent);  
    	}
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		 // getStringExtra returns null for a missing extra, so a broadcast without the address
		 // clears any earlier choice and a later open() returns false.
		 mBtDevNameChosen = intent.getStringExtra(EXTRA_BLUETOOTH_DEVICE_NAME);
	     mBtDevAddrChosen = intent.getStringExtra(EXTRA_BLUETOOTH_DEVICE_ADDRESS);
	     Log.v("tag",mBtDevNameChosen+" "+mBtDevAddrChosen);
	}
	
	public boolean open()
	{
		// Returns true only once the socket is connected and both streams are held. Each failure
		// path closes the socket it made and resets the fields so a later open() starts from
		// scratch.
		Log.v("open",mBtDevNameChosen+" "+mBtDevAddrChosen);
		if(mBtDevAddrChosen == null)
			return false;
		//获取蓝牙适配器
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		//停止搜索设备
		if(mBtAdapter.isDiscovering()){
			mBtAdapter.cancelDiscovery();
		}
		//获取远程设备
		mBtDevice = mBtAdapter.getRemoteDevice(mBtDevAddrChosen);
		//创建socket
		try{
			int count = 0;
			mBtSocket = mBtDevice.createRfcommSocketToServiceRecord(MY_UUID);
			// Sleeps up to 30 times 100 ms (about 3 s) while the socket is null; nothing inside
			// reassigns it, so the null check after the try decides the outcome. An interrupt is
			// only printed.
			while(mBtSocket == null && count++ < 30)
			{
				//等待100ms
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}catch(IOException e){
			e.printStackTrace();
			mBtSocket = null;
			return false;
		}
		if(mBtSocket == null)
		{
			return false;
		}
		try{
			// connect() blocks until the link is up or fails; on failure the socket is closed and
			// dropped so close() will not touch it again.
			mBtSocket.connect();
		}catch(IOException e){
			e.printStackTrace();
			try {
				mBtSocket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			mBtSocket = null;
			return false;
		}
		// Streams are fetched only while the fields are empty; close() is what empties them, so
		// keeping the open, write, close order ties each stream to the current socket.
		if(mBtOutputStream == null)
		{
			try{
				mBtOutputStream = mBtSocket.getOutputStream();
			}catch(IOException e)
			{
				e.printStackTrace();
				try {
					mBtSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mBtSocket = null;
				mBtOutputStream = null;
				return false;
			}
		}
		if(mBtInputStream == null)
		{
			try{
				mBtInputStream = mBtSocket.getInputStream();
			}catch(IOException e)
			{
				e.printStackTrace();
				try {
					mBtSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				mBtSocket = null;
				mBtOutputStream = null;
				mBtInputStream = null;
				return false;
			}
		}
		return true;
	}
	
	public void close()
	{
		// Closes the socket before its streams and nulls each field whether or not its close
		// threw, so a second close(), or one without open(), finds nulls and does nothing further.
		if(mBtSocket != null)
		{
			try {
				mBtSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBtSocket = null;
		}
		if(mBtOutputStream != null)
		{
			try {
				mBtOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBtOutputStream = null;
		}
		if(mBtInputStream != null)
		{
			try {
				mBtInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mBtInputStream = null;
		}
	}
	
	public JQ_PRINTER_JLP351()
	{
		activity = null;
	}
	
	public String volt_get()
	{
		// Sends a three-byte request and expects exactly four reply bytes, returned as a String
		// built with the platform default charset. Null means not connected, a write or read
		// error, or fewer than four bytes within 30 read calls.
		int count = 0;
		//检测蓝牙是否已连接。连接流程：open -> write -> ... -> write -> close
		if(mBtOutputStream == null)
			return null;
		//检测蓝牙是否已连接。连接流程：open -> write -> ... -> write -> close
		if(mBtInputStream == null)
			return null;
		//发送获取电池电压命令
		byte[] dev_cmd = {0x1e, 0x64, 0x56};
		//调用写接口函数
		try {
			mBtOutputStream.write(dev_cmd);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		//等待读取电池电压结果
		count = 0;
		byte[] VoltGetRep = {0x30, 0x30, 0x30, 0x30};
		int RepLen = 0;
		while(true)
		{
			if(count++ >= 30)
				break;
			if(RepLen == 4)
				break;
			try {
				// Each read fills from RepLen onward, so a reply split across packets, say 3 bytes
				// then 1, is put back together before the length check.
				RepLen += mBtInputStream.read(VoltGetRep, RepLen, 4-RepLen);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		//检测是否收到结果
		if(RepLen != 4)
			return null;
		//保存结果
		return new String(VoltGetRep);
	}
	
	public boolean write(byte[] Cmd,int startPos, int CmdLen)
	{
		// Every command builder goes through here; they ignore the boolean, so a dropped link
		// shows up only as printed stack traces while later commands keep returning false.
		if(mBtOutputStream == null)
			return false;
		//调用写接口函数
		try {
			mBtOutputStream.write(Cmd, startPos, CmdLen);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public int read(byte[] Rep,int RepLen,int Timeout)
	{
		// Fills Rep with up to RepLen bytes and returns how many arrived, or -1 when not
		// connected.
		if(mBtInputStream == null)
			return -1;

        // Timeout becomes a count of read calls, one per 100, with no sleep between them: Timeout
        // 250 allows 2 calls, and anything under 100 returns 0 without reading. Each call may
        // block until bytes come.
        int Count = Timeout / 100;
        int ReadLen = 0;
        while(true)
        {
        	if(Count-- <= 0)
        		break;
        	if(ReadLen == RepLen)
        		break;
        	try {
				ReadLen += mBtInputStream.read(Rep, ReadLen, RepLen - ReadLen);
			} catch (IOException e) {
				e.printStackTrace();
				// An IOException ends the loop but keeps the bytes already counted, so the caller
				// still gets a partial length.
				break;
			}
        }
		
        return ReadLen;
	}
	
	public void label_create(int x,int y,int PageWidth,int PageHeight)
	{
		byte[] Cmd = new byte[12];
		Cmd[0] = 0x1a;
        Cmd[1] = 0x5b;
        Cmd[2] = 0x01;
        // Coordinates and sizes go out as low byte then high byte: x = 300 becomes 0x2C, 0x01. The
        // casts keep only 16 bits, so negative values or values above 65535 wrap.
        Cmd[3] = (byte)(x);
        Cmd[4] = (byte)(x>>8);
        Cmd[5] = (byte)(y);
        Cmd[6] = (byte)(y>>8);
        Cmd[7] = (byte)(PageWidth);
        Cmd[8] = (byte)(PageWidth>>8);
        Cmd[9] = (byte)(PageHeight);
        Cmd[10] = (byte)(PageHeight>>8);
		// The 12th byte is a fixed zero, and all 12 bytes are sent.
		Cmd[11] = 0x00;

		write(Cmd, 0, 12);
	}
	
	public void label_text(int x,int y,String Text,int FontSize,boolean Bold,boolean Reverse,boolean UnderLine,boolean DeleteLine,int Rotate,int EnlargeWidth,int EnlargeHeight)
	{
		byte[] gbk = new byte[250];
		byte[] Cmd = new byte[1024];
		int count = 0;
		int FontType = 0;
		
		Cmd[0] = 0x1a;
        Cmd[1] = 0x54;
        Cmd[2] = 0x01;
        Cmd[3] = (byte)(x);
        Cmd[4] = (byte)(x>>8);
        Cmd[5] = (byte)(y);
        Cmd[6] = (byte)(y>>8);
        Cmd[7] = (byte)(FontSize);
        Cmd[8] = (byte)(FontSize>>8);
        
        // FontType packs style and rotation flags in the low byte and the enlarge factors in the
        // two high nibbles: Bold, Rotate 90, EnlargeWidth 2, EnlargeHeight 1 gives 0x1211, sent as
        // 0x11 then 0x12. Rotate values other than 90, 180 and 270 leave the rotation bits at
        // zero.
        if(Bold)
        	FontType |= 0x01;
        if(UnderLine)
        	FontType |= 0x02;
        if(Reverse)
        	FontType |= 0x04;
        if(DeleteLine)
        	FontType |= 0x08;
        switch(Rotate)
        {
        	case 90:
        		FontType |= 0x10;
        		break;
        	case 180:
        		FontType |= 0x20;
        		break;
        	case 270:
        		FontType |= 0x30;
        		break;
        }
        // Masking keeps each factor to 4 bits, so 17 becomes 1 and cannot spill into other bits.
        EnlargeWidth &= 0x0F;
        EnlargeHeight &= 0x0F;
        FontType |= EnlargeWidth << 8;
        FontType |= EnlargeHeight << 12;
        
        Cmd[9] = (byte)(FontType);
        Cmd[10] = (byte)(FontType>>8);
        
        count += 11;
        
        // Runs once; the break ends it. The text goes out as GBK bytes after the 11-byte header,
        // followed by one zero byte, and Cmd's 1024 bytes hold at most 1012 text bytes.
        while(true)
        {
			try {
				gbk = Text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            System.arraycopy(gbk, 0, Cmd, 11, gbk.length);
            Cmd[10+gbk.length+1] = 0x00;
            
            count += gbk.length + 1;
            
            break;
        }
        
        // count is 11 + text length + 1, so "AB" sends 14 bytes.
        write(Cmd, 0, count);
	}
	
	public void label_line(int x0, int y0, int x1, int y1, int LineWidth)
	{
		// Two points and a line width, each as a 16-bit little-endian pair, then a fixed 0x01; 14
		// bytes in all.
		byte[] Cmd = new byte[14];
		Cmd[0] = 0x1a;
        Cmd[1] = 0x5c;
        Cmd[2] = 0x01;
		Cmd[3] = (byte)(x0);
        Cmd[4] = (byte)(x0>>8);
        Cmd[5] = (byte)(y0);
        Cmd[6] = (byte)(y0>>8);
        Cmd[7] = (byte)(x1);
        Cmd[8] = (byte)(x1>>8);
        Cmd[9] = (byte)(y1);
        Cmd[10] = (byte)(y1>>8);
        Cmd[11] = (byte)(LineWidth);
        Cmd[12] = (byte)(LineWidth>>8);
        Cmd[13] = 0x01;
		write(Cmd, 0, 14);
	}
	
	public void label_rect(int x0, int y0, int x1, int y1, int LineWidth)
	{
		// Same 14-byte layout as label_line, differing only in the command byte at Cmd[1].
		byte[] Cmd = new byte[14];
		Cmd[0] = 0x1a;
        Cmd[1] = 0x26;
        Cmd[2] = 0x01;
		Cmd[3] = (byte)(x0);
        Cmd[4] = (byte)(x0>>8);
        Cmd[5] = (byte)(y0);
        Cmd[6] = (byte)(y0>>8);
        Cmd[7] = (byte)(x1);
        Cmd[8] = (byte)(x1>>8);
        Cmd[9] = (byte)(y1);
        Cmd[10] = (byte)(y1>>8);
        Cmd[11] = (byte)(LineWidth);
        Cmd[12] = (byte)(LineWidth>>8);
        Cmd[13] = 0x01;
		write(Cmd, 0, 14);
	}
	
	public void label_barcode_2d(int x, int y, String Text, int Rotate)
	{
		byte[] gbk = null;
		byte[] Cmd = new byte[256];
		int count = 0;
		
		// count reaches 11 after the rotation byte, so the text copied at offset 11 follows the
		// header directly. Cmd's 256 bytes hold at most 244 text bytes plus the zero.
		Cmd[count++] = 0x1a;
        Cmd[count++] = 0x31;
        Cmd[count++] = 0x00;
        Cmd[count++] = 0x00;
        Cmd[count++] = 0x02;
        Cmd[count++] = (byte)(x);
        Cmd[count++] = (byte)(x>>8);
        Cmd[count++] = (byte)(y);
        Cmd[count++] = (byte)(y>>8);
        Cmd[count++] = 0x03;
        // 90, 180 and 270 become 1, 2 and 3; any other angle, including negatives, becomes 0.
        switch(Rotate)
        {
        	case 90:
        		Rotate = 0x01;
        		break;
        	case 180:
        		Rotate = 0x02;
        		break;
        	case 270:
        		Rotate = 0x03;
        		break;
    	default:
    		Rotate = 0x00;
    		break;
        }
        Cmd[count++] = (byte)(Rotate);

        while(true)
        {
			try {
				gbk = Text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            System.arraycopy(gbk, 0, Cmd, 11, gbk.length);
            Cmd[10+gbk.length+1] = 0x00;
            
            count += gbk.length + 1;
            
            break;
        }
        
        write(Cmd, 0, count);
	}
	
	public void label_barcode_1d(int x, int y, String Text, int Height, int Uint,int Rotate)
	{
		byte[] gbk = null;
		byte[] Cmd = new byte[256];
		int count = 0;
		
		// The header is 12 bytes: position, Height as two bytes, Uint as one byte (values above
		// 255 lose their high bits), then rotation. Text goes at offset 12, so at most 243 GBK
		// bytes fit.
		Cmd[count++] = 0x1a;
        Cmd[count++] = 0x30;
        Cmd[count++] = 0x00;
        Cmd[count++] = (byte)(x);
        Cmd[count++] = (byte)(x>>8);
        Cmd[count++] = (byte)(y);
        Cmd[count++] = (byte)(y>>8);
        Cmd[count++] = 0x49;
        Cmd[count++] = (byte)(Height);
        Cmd[count++] = (byte)(Height>>8);
        Cmd[count++] = (byte)(Uint);
        switch(Rotate)
        {
        	case 90:
        		Rotate = 0x01;
        		break;
        	case 180:
        		Rotate = 0x02;
        		break;
        	case 270:
        		Rotate = 0x03;
        		break;
    	default:
    		Rotate = 0x00;
    		break;
        }
        Cmd[count++] = (byte)(Rotate);

        while(true)
        {
			try {
				gbk = Text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
            System.arraycopy(gbk, 0, Cmd, 12, gbk.length);
            Cmd[11+gbk.length+1] = 0x00;
            
            count += gbk.length + 1;
            
            break;
        }
        
        write(Cmd, 0, count);
	}
	
	public void label_graphic(int x, int y, String Path)
	{
		// Converts the image, then sends it in slices whose rows total at most 4000 bytes, each
		// with its own 12-byte header giving the slice's y and row count.
		Bitmap bitmap = BitmapFactory.decodeFile(Path); 
		int WidthByte;
		int Width;
		int Height;
		int HeightWriteUnit;
		int HeightWrited;
		int HeightLeft;
		byte[] Cmd = new byte[12];
		
		if(!bmp_print_format(bitmap))
			return;
		
		Width = bitmap.getWidth();
        Height = bitmap.getHeight();
        
        // WidthByte is the row size in bytes, rounded up: a 384-pixel-wide image has 48. With
        // height 200 that is 9600 bytes, so HeightWriteUnit drops to 4000 / 48 = 83 and the slices
        // have 83, 83 and 34 rows.
        WidthByte = (Width-1) / 8 + 1;
        HeightWriteUnit = Height;
        if((HeightWriteUnit * WidthByte) > 4000)
        {
        	HeightWriteUnit = 4000 / WidthByte;
        }
        HeightWrited = 0;
        HeightLeft = Height;

        while(true)
        {
        	if(HeightLeft <= HeightWriteUnit)
            {
                Cmd[0] = 0x1a;
                Cmd[1] = 0x21;
                Cmd[2] = 0x00;
                Cmd[3] = (byte)(x);
                Cmd[4] = (byte)(x>>8);
                Cmd[5] = (byte)(y);
                Cmd[6] = (byte)(y>>8);
                Cmd[7] = (byte)(Width);
                Cmd[8] = (byte)(Width>>8);
                Cmd[9] = (byte)(HeightLeft);
                Cmd[10] = (byte)(HeightLeft>>8);

                write(Cmd, 0, Cmd.length);
                write(data, HeightWrited * WidthByte, HeightLeft * WidthByte);
                return;
            }
            else
            {
                Cmd[0] = 0x1a;
                Cmd[1] = 0x21;
                Cmd[2] = 0x00;
                Cmd[3] = (byte)(x);
                Cmd[4] = (byte)(x>>8);
                Cmd[5] = (byte)(y);
                Cmd[6] = (byte)(y>>8);
                Cmd[7] = (byte)(Width);
                Cmd[8] = (byte)(Width>>8);
                Cmd[9] = (byte)(HeightWriteUnit);
                Cmd[10] = (byte)(HeightWriteUnit>>8);
                
                write(Cmd, 0, Cmd.length);
                write(data, HeightWrited * WidthByte, HeightWriteUnit * WidthByte);
                // y moves down by the rows just sent so the next slice is placed below this one,
                // and HeightWrited moves the data offset by the same rows.
                y += HeightWriteUnit;
                HeightWrited += HeightWriteUnit;
                HeightLeft -= HeightWriteUnit;
            }
        }
	}
	
	public void label_graphic(int x, int y, int res, Activity activity)
	{
		// Same slicing as the file form; this one reads the image from the activity's resources
		// and keeps the activity.
		this.activity = activity;
		int WidthByte;
		int Width;
		int Height;
		int HeightWriteUnit;
		int HeightWrited;
		int HeightLeft;
		byte[] Cmd = new byte[12];
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),res); 
		Log.v("res",res+"");
		Width = bitmap.getWidth();
        Height = bitmap.getHeight();
        Log.v("tag width",Width+"");
        Log.v("tag height",Height+"");
		if(!bmp_print_format(bitmap))
			return;
		
		WidthByte = (Width-1) / 8 + 1;
        HeightWriteUnit = Height;
        if((HeightWriteUnit * WidthByte) > 4000)
        {
        	HeightWriteUnit = 4000 / WidthByte;
        }
        HeightWrited = 0;
        HeightLeft = Height;

        while(true)
        {
        	if(HeightLeft <= HeightWriteUnit)
            {
                Cmd[0] = 0x1a;
                Cmd[1] = 0x21;
                Cmd[2] = 0x00;
                Cmd[3] = (byte)(x);
                Cmd[4] = (byte)(x>>8);
                Cmd[5] = (byte)(y);
                Cmd[6] = (byte)(y>>8);
                Cmd[7] = (byte)(Width);
                Cmd[8] = (byte)(Width>>8);
                Cmd[9] = (byte)(HeightLeft);
                Cmd[10] = (byte)(HeightLeft>>8);

                write(Cmd, 0, Cmd.length);
                write(data, HeightWrited * WidthByte, HeightLeft * WidthByte);
                return;
            }
            else
            {
                Cmd[0] = 0x1a;
                Cmd[1] = 0x21;
                Cmd[2] = 0x00;
                Cmd[3] = (byte)(x);
                Cmd[4] = (byte)(x>>8);
                Cmd[5] = (byte)(y);
                Cmd[6] = (byte)(y>>8);
                Cmd[7] = (byte)(Width);
                Cmd[8] = (byte)(Width>>8);
                Cmd[9] = (byte)(HeightWriteUnit);
                Cmd[10] = (byte)(HeightWriteUnit>>8);
                
                write(Cmd, 0, Cmd.length);
                write(data, HeightWrited * WidthByte, HeightWriteUnit * WidthByte);
                y += HeightWriteUnit;
                HeightWrited += HeightWriteUnit;
                HeightLeft -= HeightWriteUnit;
            }
        }
	}
	
	public void label_print()
	{
		// Cmd's third byte is left zero and is sent too.
		byte[] Cmd = new byte[3];
		Cmd[0] = 0x1a;
        Cmd[1] = 0x4f;
        write(Cmd, 0, 3);
	}
	
	public void label_feed()
	{
		// Same three-byte shape as label_print with a different second byte.
		byte[] Cmd = new byte[3];
		Cmd[0] = 0x1a;
        Cmd[1] = 0x0c;
        write(Cmd, 0, Cmd.length);
	}
	
	/**
	 * Converts to 1 bit per pixel, row-major. Pixel (x, y) lands in byte y*ByteWidth + x/8 at bit
	 * x%8, so the leftmost pixel is the lowest bit. Images wider than 576 return false, and the
	 * caller sends nothing.
	 */
	private boolean bmp_print_format(Bitmap bitmap){

		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight();   
	    Log.v("tag height:",height+" ");
	    int R = 0,G = 0,B = 0,C = 0;
	    int r = 0, g = 0, b = 0;
	    int ByteWidth;
	    int index=0;
	    if(width > 576){   
    		return false;   
    	}
	    ByteWidth = (width-1)/8+1;
	    int[] pix = new int[width * height]; 
	    bitmap.getPixels(pix, 0, width, 0, 0, width, height); 
	    // Bits are only ever set with OR below, so every byte must start at zero.
	    data = new byte[height*ByteWidth];
	    for(int j = 0; j < data.length; j++)
	    {  
	    	data[j] = 0;
	    }
	    for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                index = y * width + x;
                r = (pix[index] >> 16) & 0xff; // Red level
                g = (pix[index] >> 8) & 0xff; // Green level
                b = pix[index] & 0xff; // Blue level
                // Gray level uses integer weights 30, 59 and 11 over 100, and a pixel prints when
                // it falls below 128: pure red gives 76 and prints, pure green gives 150 and stays
                // blank. Alpha is never read, so a transparent pixel is judged by its color bits
                // alone.
                R = r * 30;
                G = g * 59;
                B = b * 11;
                C = (R + G + B) / 100;

                if (C < 128)
                {
                    data[y * ByteWidth + x / 8] |= (byte)(1 << (x % 8));
                }
            }
        }
	    // Every converted label image is also appended to the log file before the caller sends it.
	    writeFile();
	    return true;
	}
	
	/**
	 * Opens in append mode and never truncates, so the file grows with every image. When the file
	 * cannot be opened, nothing is logged.
	 */
	private void writeFile()
	{
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist)   
		    {                               
		        sdDir = Environment.getExternalStorageDirectory().getAbsoluteFile(); 
		    }
		// The file sits in the Download folder of external storage; a createNewFile failure is
		// only printed, and the open below decides whether anything is written.
		File file = new File(sdDir+File.separator+"Download"+File.separator+"log.txt");
		if(!file.exists()){
			try {
				file.createNewFile();
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file,true);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		// Bytes go out one at a time; a failed byte is printed and the loop moves on, so later
		// bytes can still land.
		for(int i=0;i<data.length;i++){
			try {
				out.write(data[i]);
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		try {
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	//note label cmd-----start
	
	public void note_text(int x, String Text,int Align,int FontSize,boolean Bold,boolean Reverse,boolean UnderLine,int Rotate,boolean EnlargeWidth,boolean EnlargeHeight)
	{
		// Each setting goes out as its own small command through the shared 8-byte Cmd: first the
		// two-byte 0x1B 0x40 sequence, then x as a little-endian pair, then styles, sizes,
		// reverse, rotation and alignment, and finally the text ended by a single 0x0D.
		byte[] Cmd = new byte[8];
		byte[] gbk = null;
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x24;
		Cmd[2] = (byte)x;
		Cmd[3] = (byte)(x>>8);
		write(Cmd, 0, 4);
		
		byte Type = 0x00;
		
        // Runs once; the break at the end leaves it.
        while(true)
        {
	        if(Bold)
	        {
	        	Type |= 0x08;//high light
	        }
	        if(UnderLine)
	        {
	        	Type |= 0x80;//underline
	        }
	        if(EnlargeHeight)
	        {
	        	Type |= 0x10;//2*height
	        }
	        if(EnlargeWidth)
	        {
	        	Type |= 0x20;//2*width
	        }
			
			byte AscSize,HzSize;
	        // FontSize picks one of two size pairs at the threshold 20: 21 and above sends AscSize
	        // 0 and HzSize 16, 20 and below sends 1 and 17. Both values are sent with the same
	        // two-byte prefix, one after the other.
	        if(FontSize > 20)
	        {
	        	AscSize = 0;
	        	HzSize = 16;//24, 24
	        }
	        else
	        {
	        	AscSize = 1;
	        	HzSize = 17;//16, 16
	        }
	        
	        Cmd[0] = 0x1b;
			Cmd[1] = 0x21;
			Cmd[2] = Type;
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x4d;
			Cmd[2] = AscSize;
			write(Cmd, 0, 3);
			
			Cmd[2] = HzSize;
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1d;
			Cmd[1] = 0x42;
			if(Reverse)
			{
				Cmd[2] = 0x01;//0 off,other on
			}
			else
			{
				Cmd[2] = 0x00;//0 off,other on
			}
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x56;
			if(Rotate == 90)
			{
				Cmd[2] = 0x01;
			}
			else if(Rotate == 180)
			{
				Cmd[2] = 0x02;
			}
			else if(Rotate == 270)
			{
				Cmd[2] = 0x03;
			}
			else
			{
				Cmd[2] = 0x00;
			}
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x61;
			// An Align outside 0 to 2 leaves Cmd[2] holding the rotation byte written just before,
			// so that value goes out as the alignment.
			if(Align == 0)
			{
				Cmd[2] = 0;
			}
			else if(Align == 1)
			{
				Cmd[2] = 1;
			}
			else if(Align == 2)
			{
				Cmd[2] = 2;
			}
			write(Cmd, 0, 3);
			
			// Len comes from a first GBK encoding; the second encoding gives the bytes actually
			// written.
			int Len = 0;
			try {
				Len = Text.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			gbk = new byte[Len];
			
			try {
				gbk = Text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			write(gbk, 0, Len);
			
			Cmd[0] = 0x0d;
			write(Cmd, 0, 1);
			
        	break;
        }
	}
	
	/**
	 * Has no x command and adds a third size step: FontSize above 30 sends AscSize 3 and HzSize
	 * 19. Otherwise the command sequence matches the positioned form.
	 */
	public void note_text(String Text, int Align, int FontSize,boolean Bold, boolean Reverse, boolean UnderLine, boolean DeleteLine, int Rotate,boolean EnlargeWidth,boolean EnlargeHeight)
	{
		byte[] Cmd = new byte[8];
		byte[] gbk = null;
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		byte Type = 0x00;
		
        while(true)
        {
	        if(Bold)
	        {
	        	Type |= 0x08;//high light
	        }
	        if(UnderLine)
	        {
	        	Type |= 0x80;//underline
	        }
	        if(EnlargeHeight)
	        {
	        	Type |= 0x10;//2*height
	        }
	        if(EnlargeWidth)
	        {
	        	Type |= 0x20;//2*width
	        }
			
			byte AscSize,HzSize;
			if(FontSize > 30)
	        {
	        	AscSize = 3;
	        	HzSize = 19;
	        }
	        else if(FontSize > 20)
	        {
	        	AscSize = 0;
	        	HzSize = 16;//24*24
	        }
	        else
	        {
	        	AscSize = 1;
	        	HzSize = 17;//16*16
	        }
	        
	        Cmd[0] = 0x1b;
			Cmd[1] = 0x21;
			Cmd[2] = Type;
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x4d;
			Cmd[2] = AscSize;
			write(Cmd, 0, 3);
			
			Cmd[2] = HzSize;
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1d;
			Cmd[1] = 0x42;
			if(Reverse)
			{
				Cmd[2] = 0x01;//0 off,other on
			}
			else
			{
				Cmd[2] = 0x00;//0 off,other on
			}
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x56;
			if(Rotate == 90)
			{
				Cmd[2] = 0x01;
			}
			else if(Rotate == 180)
			{
				Cmd[2] = 0x02;
			}
			else if(Rotate == 270)
			{
				Cmd[2] = 0x03;
			}
			else
			{
				Cmd[2] = 0x00;
			}
			write(Cmd, 0, 3);
			
			Cmd[0] = 0x1b;
			Cmd[1] = 0x61;
			if(Align == 0)
			{
				Cmd[2] = 0;
			}
			else if(Align == 1)
			{
				Cmd[2] = 1;
			}
			else if(Align == 2)
			{
				Cmd[2] = 2;
			}
			write(Cmd, 0, 3);
			
			int Len = 0;
			try {
				Len = Text.getBytes("GBK").length;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			gbk = new byte[Len];
			
			try {
				gbk = Text.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			write(gbk, 0, Len);
			
			Cmd[0] = 0x0d;
			write(Cmd, 0, 1);
			
        	break;
        }
	}
	
	
	
	/**
	 * Output of esc_code128_auto_encode, which resets both on each call; the barcode senders
	 * append a zero byte and send mBuffer from 0 to mCount.
	 */
	int mCount = 0;
	byte[] mBuffer = new byte[1024];
	
	/**
	 * Prints Text as Code 128 at x. Height is one byte (1-255, per the note below), module width
	 * is fixed at 2, and charsPos selects 2 instead of 0.
	 */
	public void note_barcode_1d(int x,String Text,int Height,boolean charsPos)
	{
		byte[] Cmd = new byte[8];
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x24;
		Cmd[2] = (byte)x;
		Cmd[3] = (byte)(x>>8);
		write(Cmd, 0, 4);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x68;
		Cmd[2] = (byte)Height;//1-255
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x77;
		Cmd[2] = 0x02;//2-4
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x48;
		if(charsPos)
		{
			Cmd[2] = 2;
		}
		else
		{
			Cmd[2] = 0x00;//off
		}
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x6b;
		Cmd[2] = 8;//code128
		write(Cmd, 0, 3);
		// Fills mBuffer with set markers, data and the check character; the zero byte added next
		// closes the data, and a 0x0D follows it.
		esc_code128_auto_encode(Text);
		mBuffer[mCount++] = 0x00;
		write(mBuffer, 0, mCount);
		Cmd[0] = 0x0d;
		write(Cmd, 0, 1);
	}
	
	/**
	 * Same sequence as the positioned form, without the x command.
	 */
	public void note_barcode_1d(String Text,int Height,boolean charsPos)
	{
		byte[] Cmd = new byte[8];
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x68;
		Cmd[2] = (byte)Height;//1-255
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x77;
		Cmd[2] = 0x02;//2-4
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x48;
		if(charsPos)
		{
			Cmd[2] = 2;
		}
		else
		{
			Cmd[2] = 0x00;//off
		}
		write(Cmd, 0, 3);
		
		Cmd[0] = 0x1d;
		Cmd[1] = 0x6b;
		Cmd[2] = 8;//code128
		write(Cmd, 0, 3);
		esc_code128_auto_encode(Text);
		mBuffer[mCount++] = 0x00;
		write(mBuffer, 0, mCount);
		Cmd[0] = 0x0d;
		write(Cmd, 0, 1);
	}
	
	private void esc_code128_auto_encode(String CodeText)
	{
		// Picks a starting code set from the head of the text, then emits the active set's bytes
		// and switches sets with a two-byte 0x7B marker whenever the rest of the text suits
		// another set. The check value is the start value plus each symbol's value times its
		// position from 1, modulo 103. For "1234": start C gives 105, pairs 12×1 and 34×2 add 80,
		// and 185 mod 103 = 82, so mBuffer holds 7B 43 '1' '2' '3' '4' '8' '2'.
		final byte EncodeStartC = 0x69;
		final byte EncodeStartB = 0x68;
		final byte EncodeStartA = 0x67;
		final byte EncodeC      = 0x63;
		final byte EncodeB      = 0x64;
		final byte EncodeA      = 0x65;
		byte EncodeFlag	 = 0;
		int  CheckSum		 = 0;
		int  Index 		 = 1;
		int  CheckId;
		
		mCount  = 0;
		mBuffer = new byte[1024];
		
		// Set A starts only when the first char is below 0x20, because IsDataOfCodeB accepts any
		// other first char. An empty string fails IsDataOfCodeC on length and then makes
		// IsDataOfCodeB throw StringIndexOutOfBoundsException.
		if(IsDataOfCodeC(CodeText))
		{
		    EncodeFlag = EncodeC;
		    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x43;
	        CheckSum += EncodeStartC;
		}
		else if(IsDataOfCodeB(CodeText))
		{
		    EncodeFlag = EncodeB;
		    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x42;
		    CheckSum += EncodeStartB;
		}
		else if(IsDataOfCodeA(CodeText))
		{
		    EncodeFlag = EncodeA;
		    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x41;
		    CheckSum += EncodeStartA;
		}
		
		// each code set advances i itself; a code set switch re-reads the same char
		int i = 0;
		while (i < CodeText.length())
        {
		    // A char above 0x7F stops encoding with no check character; the caller still appends
		    // its zero byte and sends whatever is buffered.
		    if (CodeText.charAt(i) > 0x7F)
		    {
		        return;
		    }

		    switch (EncodeFlag)
		    {
		        case EncodeC:
		            for (; i < CodeText.length(); i+=2)
		            {
		                if ((i + 1) < CodeText.length())
		                {
		                    // Set C takes digits in pairs, each pair worth its two-digit number,
		                    // so "12" adds 12 times its position.
		                    if (IsNumber(CodeText.charAt(i)) && IsNumber(CodeText.charAt(i+1)))
		                    {
		                        mBuffer[mCount++] = (byte)CodeText.charAt(i);
		                        mBuffer[mCount++] = (byte)CodeText.charAt(i+1);
		                        CheckSum += ((CodeText.charAt(i) - 0x30) * 10 + (CodeText.charAt(i + 1) - 0x30)) * Index ++;
		                    }
		                    else //if not double number, excute B or A
		                    {
		                        // On a non-pair, switches to B if the text from here, or after
		                        // this digit, qualifies, otherwise to A; i is not advanced, so the
		                        // new set starts with this char.
		                        if ((IsNumber(CodeText.charAt(i)) && IsDataOfCodeB(CodeText.substring(i+1))) || IsDataOfCodeB(CodeText.substring(i)))
		                        {
		                            EncodeFlag = EncodeB;
		                            mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x42;
		                            // The switch symbol takes a position and is weighted like a
		                            // data symbol.
		                            CheckSum += EncodeB * Index ++;
		                        }
		                        else if ((IsNumber(CodeText.charAt(i)) && IsDataOfCodeA(CodeText.substring(i+1))) || IsDataOfCodeA(CodeText.substring(i)))
		                        {
		                            EncodeFlag = EncodeA;
		                            mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x41;
		                            CheckSum += EncodeA * Index ++;
		                        }
		                        break;
		                    }
		                }
		                else //only one char left, change to B or A
		                {
		                    // A lone final digit cannot form a pair, so it is handed to B or A.
		                    if (IsDataOfCodeB(CodeText.substring(i)))
		                    {
		                        EncodeFlag = EncodeB;
		                        mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x42;
		                        CheckSum += EncodeB * Index ++;
		                    }
		                    else if (IsDataOfCodeA(CodeText.substring(i)))
		                    {
		                        EncodeFlag = EncodeA;
		                        mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x41;
		                        CheckSum += EncodeA * Index ++;
		                    }
		                    break;
		                }
		            }
		            break;
		        case EncodeB:

		            while (i < CodeText.length())
		            {
		                // Four digits in a row make set C cheaper, so B switches there.
		                if (IsDataOfCodeC(CodeText.substring(i))) //change to C when 4 numbers
		                {
		                    EncodeFlag = EncodeC;
		                    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x43;
		                    CheckSum += EncodeC * Index ++;
		                    break;
		                }
		                else if (IsDataOfCodeB(CodeText.substring(i)))
		                {
		                    // 0x7B also opens every set marker, so a literal one is doubled; its
		                    // check value is still 0x7B - 0x20 = 91.
		                    if (CodeText.charAt(i) == 0x7B)
		                    {
		                        mBuffer[mCount++] = 0x7B;
		                        mBuffer[mCount++] = 0x7B;
		                    }
		                    else
		                    {
		                        mBuffer[mCount++] = (byte)CodeText.charAt(i);
		                    }
		                    // A set B value is the char minus 0x20: 'A' counts as 33.
		                    CheckSum += (CodeText.charAt(i) - 0x20) * Index ++;
		                    i ++;
		                     continue;
		                }
		                else
		                {
		                    EncodeFlag = EncodeA;
		                    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x41;
		                    CheckSum += EncodeA * Index ++;
		                    break;
		                }
		            }
		            break;
		        case EncodeA:

		            for (; i < CodeText.length(); ++i)
		            {
		                // Set A gives way to C or B before emitting, so it keeps only chars
		                // neither of them wants at that point.
		                if (IsDataOfCodeC(CodeText.substring(i)))
		                {
		                    EncodeFlag = EncodeC;
		                    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x43;
		                    CheckSum += EncodeC * Index ++;
		                    break;
		                }
		                else if (IsDataOfCodeB(CodeText.substring(i)))
		                {
		                    EncodeFlag = EncodeB;
		                    mBuffer[mCount++] = 0x7b;mBuffer[mCount++] = 0x42;
		                    CheckSum += EncodeB * Index ++;
		                    break;
		                }
		                mBuffer[mCount++] = (byte)CodeText.charAt(i);
		                // Chars 0x20 to 0x5F count as char minus 0x20, and control chars 0x01 to
		                // 0x1F count as char plus 0x40, so 0x0D counts as 77. Other chars are
		                // emitted without adding to the sum.
		                if (CodeText.charAt(i) >= 0x20 && CodeText.charAt(i) <= 0x5F)
		                {
		                    CheckSum += (CodeText.charAt(i) - 0x20) * Index ++;
		                }
		                else if (CodeText.charAt(i) > 0x00 && CodeText.charAt(i) < 0x20)
		                {
		                    CheckSum += (CodeText.charAt(i) + 0x40) * Index ++;
		                }
		            }

		            break;
		        default:
		            break;
		    }
		}
		
		// The check value is written in the set that is active at the end: set C as two digits for
		// 0 to 99, and sets B and A as one byte where the value has a form in that set. Every
		// other value becomes a 0x7B pair. For "A": 104 + 33 = 137, 137 mod 103 = 34, sent as 34 +
		// 0x20 = 0x42, giving 7B 42 41 42.
		CheckId = CheckSum % 103;
	    switch (EncodeFlag)
	    {
	        case EncodeC:
	            if(CheckId >= 0 && CheckId <= 99)
	            {
		            mBuffer[mCount++] = (byte)(CheckId / 10 + 0x30);
		            mBuffer[mCount++] = (byte)(CheckId % 10 + 0x30);
	            }
	            else if (CheckId == 100)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x42;
		        }
		        else if (CheckId == 101)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x41;
		        }
		        else if (CheckId == 102)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x31;
		        }
	            break;
	        case EncodeB:
	        	
		        if (CheckId >= 0 && CheckId < 96)
		        {
		            if (CheckId == 91)
		            {
		                mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x7B;
		            }
		            else
		            {
		                mBuffer[mCount++] = (byte)(CheckId + 0x20);
		            }
		        }
		        else if (CheckId == 96)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x33;
		        }
		        else if (CheckId == 97)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x32;
		        }
		        else if (CheckId == 98)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x53;
		        }
		        else if (CheckId == 99)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x43;
		        }
		        else if (CheckId == 100)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x34;
		        }
		        else if (CheckId == 101)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x41;
		        }
		        else if (CheckId == 102)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x31;
		        }
		        break;
	        case EncodeA:
	        	
		        if (CheckId >= 0 && CheckId < 64)
		        {
		            mBuffer[mCount++] = (byte)(CheckId + 0x20);
		        }
		        else if (CheckId >= 64 && CheckId <= 95)
		        {
		            mBuffer[mCount++] = (byte)(CheckId - 0x40);
		        }
		        else if (CheckId == 96)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x33;
		        }
		        else if (CheckId == 97)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x32;
		        }
		        else if (CheckId == 98)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x53;
		        }
		        else if (CheckId == 99)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x43;
		        }
		        else if (CheckId == 100)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x42;
		        }
		        else if (CheckId == 101)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x34;
		        }
		        else if (CheckId == 102)
		        {
		            mBuffer[mCount++] = 0x7B;mBuffer[mCount++] = 0x31;
		        }
		        break;
	        default:
	            break;
	    }
	}
	
	private boolean IsDataOfCodeC(String CodeText)
	{
		// Needs four leading digits; shorter text is never C, so "12" starts in set B.
		if(CodeText.length() < 4)
		{
		    return false;
		}    
		if (IsNumber(CodeText.charAt(0)) && IsNumber(CodeText.charAt(1)) && IsNumber(CodeText.charAt(2)) && IsNumber(CodeText.charAt(3)))
		{
		    return true;
		}
		    
		return false;
	}
	
	private boolean IsNumber(char data)
	{
	    if (data >= '0' && data <= '9')
	    {
	        return true;
	    }    
	    return false;
	}
	
	private boolean IsDataOfCodeB(String CodeText)
	{
	    // Checks only the first char, so text that starts printable qualifies whatever follows.
	    if (CodeText.charAt(0) < 0x20)
	    {
	        return false;
	    }    
	    return true;
	}
	
	private boolean IsDataOfCodeA(String CodeText)
	{
	    // Checks only the first char, accepting anything up to 0x5F, control chars included.
	    if (CodeText.charAt(0) > 0x5F)
	    {
	        return false;
	    }    
	    return true;
	}

    
	public void note_graphic(int x, int res, Activity activity)
	{
		this.activity = activity;
		// Converts to column bands, then for each 8-row band sends the x position, a 4-byte header
		// with the padded width over 8, the band's mWidth bytes and a 4-byte trailer. Width 100
		// pads to 104, so Cmd[2] is 13; height 20 gives 3 bands of 104 bytes each.
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),res); 
		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight(); 
		
		if(!note_bmp_print_format(bitmap))
			return;
		byte[] Cmd = new byte[580];
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x33;
		Cmd[2] = 0x00;
		write(Cmd, 0, 3);
		
		int ByteHeight = (height-1)/8+1;
		// Width rounded up to a multiple of 8, matching the band stride that note_bmp_print_format
		// uses for data.
		int mWidth = ((width-1)/8+1)*8;
		
		for(int i=0;i<ByteHeight;i++){
			Cmd[0] = 0x1B;
			Cmd[1] = 0x24;
			Cmd[2] = (byte)x;
			Cmd[3] = (byte)(x>>8);
			write(Cmd,0,4);
			
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2A;
			Cmd[2] = (byte)(mWidth/8);
			Cmd[3] = 1;
			write(Cmd,0,4);
			
			
			// Band i is mWidth bytes starting at mWidth*i. Cmd holds 580 bytes: the widest band,
			// 576, and a 4-byte header.
			System.arraycopy(data,mWidth*i,Cmd,0,mWidth);
			write(Cmd,0,mWidth);
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2F;
			Cmd[2] = 0;
			Cmd[3] = 0x0D;
			write(Cmd,0,4);
		}
	}
	
	/**
	 * Unpositioned form: the header and band data go in one write, so data starts at offset 4.
	 */
	public void note_graphic(int res, Activity activity)
	{
		this.activity = activity;
		Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(),res); 
		
		if(!note_bmp_print_format(bitmap))
			return;
		
		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight(); 
		byte[] Cmd = new byte[580];
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x33;
		Cmd[2] = 0x00;
		write(Cmd, 0, 3);
		
		int ByteHeight = (height-1)/8+1;
		int mWidth = ((width-1)/8+1)*8;

		for(int i=0;i<ByteHeight;i++){
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2A;
			Cmd[2] = (byte)(mWidth/8);
			Cmd[3] = 1;
			// Copying at offset 4 keeps the header in front, so mWidth + 4 bytes go out; the
			// widest band, 576, fills all 580 bytes of Cmd.
			System.arraycopy(data,mWidth*i,Cmd,4,mWidth);
			write(Cmd,0,mWidth+4);
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2F;
			Cmd[2] = 0;
			Cmd[3] = 0x0D;
			write(Cmd,0,4);
		}
	}
	
	/**
	 * Same bands as the resource form, with the image decoded from a file.
	 */
	public void note_graphic(int x, String Path)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(Path); 
		
		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight(); 
		
		// The 576-pixel width check happens inside the conversion, so a wider image sends nothing
		// at all.
		if(!note_bmp_print_format(bitmap))
			return;
		
		byte[] Cmd = new byte[580];
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x33;
		Cmd[2] = 0x00;
		write(Cmd, 0, 3);
		
		int ByteHeight = (height-1)/8+1;
		int mWidth = ((width-1)/8+1)*8;
		
		for(int i=0;i<ByteHeight;i++)
		{
			Cmd[0] = 0x1B;
			Cmd[1] = 0x24;
			Cmd[2] = (byte)x;
			Cmd[3] = (byte)(x>>8);
			write(Cmd,0,4);
			
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2A;
			Cmd[2] = (byte)(mWidth/8);
			Cmd[3] = 1;
			write(Cmd,0,4);
			
			
			// The header has already been sent, so the band can overwrite Cmd from offset 0.
			System.arraycopy(data,mWidth*i,Cmd,0,mWidth);
			write(Cmd,0,mWidth);
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2F;
			Cmd[2] = 0;
			Cmd[3] = 0x0D;
			write(Cmd,0,4);
		}
	}
	
	/**
	 * Unpositioned file form: the header and data share one write.
	 */
	public void note_graphic(String Path)
	{
		Bitmap bitmap = BitmapFactory.decodeFile(Path); 

		if(!note_bmp_print_format(bitmap))
			return;
		
		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight(); 
		byte[] Cmd = new byte[580];
		Cmd[0] = 0x1b;
		Cmd[1] = 0x40;
		write(Cmd, 0, 2);
		
		Cmd[0] = 0x1b;
		Cmd[1] = 0x33;
		Cmd[2] = 0x00;
		write(Cmd, 0, 3);
		
		int ByteHeight = (height-1)/8+1;
		int mWidth = ((width-1)/8+1)*8;


		for(int i=0;i<ByteHeight;i++){
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2A;
			Cmd[2] = (byte)(mWidth/8);
			Cmd[3] = 1;
			// Same band layout as the resource form, with header and data sent in one write.
			System.arraycopy(data,mWidth*i,Cmd,4,mWidth);
			write(Cmd,0,mWidth+4);
			Cmd[0] = 0x1D;
			Cmd[1] = 0x2F;
			Cmd[2] = 0;
			Cmd[3] = 0x0D;
			write(Cmd,0,4);
		}
	}
	
	
	public void note_feed()
	{
		byte[] Cmd = new byte[1];
		// Sends the same single byte as note_feed(true).
		Cmd[0] = 0x0C;
        write(Cmd, 0, 1);
	}
	
	public void note_feed(boolean Mark)
	{
		byte[] Cmd = new byte[1];
		if(Mark)
		{
			Cmd[0] = 0x0C;
		}
		else
		{
			// Mark false sends 0x0D, the same byte note_text ends each line with.
			Cmd[0] = 0x0D;
		}
        write(Cmd, 0, 1);
	}
	
	/**
	 * Column-major raster for receipt images: each 8-row band holds one byte per column, with the
	 * top row in bit 7. Pixel (5, 10) goes to byte mWidth + 5, bit 5 (0x20). Images wider than 576
	 * return false, and the caller sends nothing. Unlike the label format, nothing is written to a
	 * file.
	 */
	private boolean note_bmp_print_format(Bitmap bitmap){
		int width=0;
		int height=0;
		width = bitmap.getWidth();   
	    height = bitmap.getHeight();
	    // Data length is mWidth × ByteHeight: a 100×20 image gives 104 × 3 = 312 bytes, and the
	    // padding columns 100 to 103 stay zero.
	    int mWidth = ((width-1)/8+1)*8;
	    int R = 0,G = 0,B = 0,C = 0;
	    int r = 0, g = 0, b = 0;
	    int index=0;
	    if(width > 576){   
    		return false;   
    	}
	    int ByteHeight = (height-1)/8+1;
	    int[] pix = new int[width * height]; 
	    bitmap.getPixels(pix, 0, width, 0, 0, width, height); 
	    // Bits are only ORed in below, so each byte has to start at zero.
	    data = new byte[mWidth*ByteHeight];
	    for(int j = 0; j < data.length; j++){
	    	data[j] = 0;
	    }
	    for (int y = 0; y < height; ++y)
        {
            for (int x = 0; x < width; ++x)
            {
                index = y * width + x;
                r = (pix[index] >> 16) & 0xff;
                g = (pix[index] >> 8) & 0xff;
                b = pix[index] & 0xff;

                R = r * 30;
                G = g * 59;
                B = b * 11;
                // Same 30/59/11 gray weighting and 128 threshold as the label conversion, so an
                // image prints the same pixels in both families.
                C = (R + G + B) / 100;
                if (C < 128)
                {
                    data[(y/8)*mWidth + x] |= (byte)(1 << (7-(y % 8)));
                }
            }
        }
	    return true;
	}
	//note label cmd-----end
}
