/*
 * Runs a small loopback TCP server while this screen is shown: it takes one framed JSON command
 * from a host linked over USB and sends back a framed JSON result. Each resume or new intent opens
 * the shared static ServerSocket if needed and starts a ServerSocketTask, which blocks in accept
 * on a background thread. An accepted socket goes to ProcessConnectionTask; a failure or timeout
 * reopens the socket if needed and restarts the wait. processConnection reads an 8-byte header,
 * then the payload, checks its CRC32, dispatches through processCommand and writes back a header
 * plus the reply. A USB-disconnect broadcast finishes the activity, and onDestroy closes the
 * socket and cancels the accept task.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class ActivityMiniServer extends Activity {
	private final String TAG = "mini_server";
	
	/**
	 * Applied to both accept and each client's reads, so an idle listener wakes every 10 seconds
	 * and re-arms itself through ServerSocketTask.onPostExecute.
	 */
	private final int SOCKET_TIME_OUT = 10000;
	private final int APP_SERVER_PORT = 35038;
	
	/**
	 * Static so it is shared across instances; setupSocketServer reuses it for as long as it stays
	 * open.
	 */
	private static ServerSocket mServerSocket = null;
	private ServerSocketTask mServerTask;
	
	private Context mContext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		/**
		 * Set start type (External/Normal)
		 */		
        GlobalUtil.setStartFromActivity();

		setContentView(R.layout.activity_mini_server);
		mContext = this;
		registerIntentReceivers();
	}
	
    @Override  
    protected void onResume() {
    	/**
    	 * Set the screen direction when enter a new activity.
    	 */
    	GlobalUtil.setScreenOrientation(this);    	
    	super.onResume();
    	
    	CountUtils.onResume(this);
    	
		setupSocketServer();
		setupSocketConnection();
    }

	@Override
	public void onPause() {
		super.onPause();
		CountUtils.onPause(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		setupSocketServer();
		setupSocketConnection();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

    	unregisterIntentReceivers();
		
		if (mServerSocket != null && !mServerSocket.isClosed()) { 
			try {
				mServerSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
	}
	
	/**
	 * On UMS_DISCONNECTED the activity finishes and any pending accept task is cancelled;
	 * UMS_CONNECTED is only logged.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("android.intent.action.UMS_DISCONNECTED")){
		        Log.d(TAG, "usb is disconnected...");
		        finish();
		        if(mServerTask != null)
		        	mServerTask.cancel(true);
			}
			else if(intent.getAction().equals("android.intent.action.UMS_CONNECTED")){
				Log.d(TAG, "usb is connected...");
			}
		}
	};
	
	private void registerIntentReceivers() {  
        IntentFilter filter = new IntentFilter("android.intent.action.UMS_CONNECTED");  
        filter.addAction("android.intent.action.UMS_DISCONNECTED");
        registerReceiver(mBroadcastReceiver, filter);

	}
	
	/**
	 * Catches Throwable so that a receiver which is not registered cannot make onDestroy throw.
	 */
	private void unregisterIntentReceivers() {
			try {
				unregisterReceiver(mBroadcastReceiver);
			}catch (Throwable e) {
				e.printStackTrace();
			}
	}
	
	private void setupSocketServer() {
		if(mServerSocket != null && !mServerSocket.isClosed()) {
			return;
		}
		
		try {
			// The PC reaches this port through the USB link's forward to the phone's loopback.
			mServerSocket = new ServerSocket(APP_SERVER_PORT, 50, InetAddress.getByName("127.0.0.1"));
			// Set timeout, for onPostExecute(result) to be called
			mServerSocket.setSoTimeout(SOCKET_TIME_OUT);
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * Only one ServerSocketTask reference is kept, so the previous task is cancelled before the
	 * new one is started.
	 */
	private void setupSocketConnection() {
		if (mServerTask != null) {
			mServerTask.cancel(true);
		}
		// trigger an async task to wait for connection
		mServerTask = new ServerSocketTask();
		mServerTask.execute();
	}

	private class ServerSocketTask extends AsyncTask<Void, Void, Boolean> {
		private Socket client = null;
		
		@Override
		protected Boolean doInBackground(Void... params) {
			if (mServerSocket != null && !mServerSocket.isClosed()) {
				try {
					Log.d(TAG, "start getting a connection");
					client = mServerSocket.accept();
					Log.d(TAG, "Get a connection from "+client.getRemoteSocketAddress().toString());
					return false;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error != null && !error.booleanValue()) {
				new ProcessConnectionTask().execute(client);
			} else {
				setupSocketServer();
				if (mServerSocket != null && !mServerSocket.isClosed()) {
					setupSocketConnection();
				} 
			} 
			
		}
	}
	
	private class ProcessConnectionTask extends AsyncTask<Socket, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Socket... params) {
			if (params != null && params.length >0) {
				Socket client = params[0];
				
				try {
					boolean error = processConnection(client);
					return error;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Boolean error) {
			if (error != null) {
				error.booleanValue();
			} 
			
		}
	}
	
	/**
	 * Request framing is two big-endian ints (payload length, then CRC32 of the payload) followed
	 * by the UTF-8 JSON payload. For {"type":"version"}, 18 bytes, the header starts 00 00 00 12.
	 * Returns true only when the stream ends early or the length is negative. A CRC mismatch or a
	 * null command result closes the socket and returns false. Every path closes both streams and
	 * the socket.
	 */
	private boolean processConnection(Socket client) throws IOException {
		byte[] block;
		int blockSize;
		int blockCrc;
		byte[] header = new byte[8];
		InputStream is = client.getInputStream();
		OutputStream os = client.getOutputStream();
		int ret;
		boolean error = false;
		int len = 0;
		client.setSoTimeout(SOCKET_TIME_OUT);
		
		// read header firstly
		while(len != header.length) {
			// read may deliver fewer bytes than asked, so the loop builds up the count until all 8
			// header bytes are in.
			ret = is.read(header, len, header.length-len);
			if(ret==-1){
				error = true;
				break;
			}
			len += ret;
		}
		if(error){
			Log.e(TAG, "Error in read socket.");
			is.close();
			os.close();
			client.close();
			return error;
		}

		// process header
		Log.d(TAG, "read header finish, header: "+header.toString());
		ByteArrayInputStream bais = new ByteArrayInputStream(header);
		DataInputStream dis = new DataInputStream(bais);
		// DataInputStream reads big-endian, matching the DataOutputStream used for the reply.
		blockSize = dis.readInt();
		blockCrc = dis.readInt();

		if (blockSize < 0) {
			Log.e(TAG, "Error in read socket.");
			is.close();
			os.close();
			client.close();
			return true;
		}

		// read data, growing the buffer only as bytes arrive
		ByteArrayOutputStream blockStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		len = 0;
		while (len!=blockSize) {
			// Each read is capped by the bytes still owed. For a blockSize of 20000 the reads ask
			// for 8192, 8192 and then 3616.
			ret = is.read(buffer, 0, Math.min(buffer.length, blockSize-len));
			if(ret==-1){
				error = true;
				break;
			}
			blockStream.write(buffer, 0, ret);
			len += ret;
		}
		block = blockStream.toByteArray();
		if(error){
			Log.e(TAG, "Error in read socket.");
			is.close();
			os.close();
			client.close();
			return error;
		}

		// check crc32
		Log.d(TAG, "read block finish, block: "+block.toString());
		CRC32 crc = new CRC32();
		crc.update(block);
		// getValue holds the unsigned 32-bit CRC in a long; the int cast keeps its low 32 bits, so
		// it compares bit-for-bit with the signed header int.
		if (blockCrc != (int) crc.getValue()) {
			Log.e(TAG, "Block CRC32 error! Connection break.");
			is.close();
			os.close();
			client.close();
			return error;
		}

		// process command in block data
		Log.d(TAG, "crc validation finish");
		String jsonContent;
		String result;
		jsonContent = new String(block, "UTF-8");
		Log.d(TAG, "pc command jsonContent: "+jsonContent);
		result = processCommand(jsonContent);
		Log.d(TAG, "process command result: "+result);
		if (result == null) {
			Log.e(TAG, "Error processCommand return value.");
			is.close();
			os.close();
			client.close();
			return error;
		}

		// return result to socket
		byte[] resultBytes;
		resultBytes = result.getBytes("UTF-8");
		// The same CRC32 object is reused, so it is reset before it is fed the reply bytes.
		crc.reset();
		crc.update(resultBytes);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(baos);
	    // The reply header copies the request layout: a length int, then the CRC of resultBytes,
	    // written ahead of the payload.
	    dos.writeInt(result.length());
	    dos.writeInt((int)crc.getValue());
	    
	    os.write(baos.toByteArray());
	    os.write(resultBytes);
	
	    // done.
	    Log.d(TAG, "processCommand finish, close client.");
	    is.close();
	    os.close();
		client.close();

	    return error;
	}
	
	/**
	 * Dispatches on the "type" field. Malformed JSON, a missing key or an unknown type yields
	 * null, and the caller then closes the connection without a reply.
	 */
	private String processCommand(String jsonContent) {
		JSONObject jsonObj;
		String type;
		
		try {
			jsonObj = new JSONObject(jsonContent);
			type = jsonObj.getString("type");
			
			if (type.equals("version")) {
				return version();
			}
			else if (type.equals("setWallpaper")) {
				return setWallpaper(jsonObj.getString("filename"));
			}
			else if (type.equals("setLiveWallpaper")) {
				return setLiveWallpaper();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	private String version() { 
		return new String("{\"version\":1}");
	}
	
	/**
	 * Reports {"result":1} after setBitmap returns and {"result":0} if it throws IOException. The
	 * file path comes straight from the host's command.
	 */
	private String setWallpaper(String filename) {
		WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);  
		Bitmap bitmap = BitmapFactory.decodeFile(filename);
		try {
			wallpaperManager.setBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
			return new String("{\"result\":0}");
		}
		return new String("{\"result\":1}");
	}
	
	/**
	 * Only launches the system live-wallpaper chooser and does not wait for the user's choice, so
	 * the reported result is 1 in every case.
	 */
	private String setLiveWallpaper() {
		Intent i = new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);   
		startActivity(i);
		return new String("{\"result\":1}");
	}
}
