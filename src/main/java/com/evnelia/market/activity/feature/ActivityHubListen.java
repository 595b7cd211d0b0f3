/*
 * Waits on the phone's loopback for one PC-suite connection and answers it with device status.
 * onCreate binds a ServerSocket on port 22222 and starts RepackTestTask, which accepts a single
 * client, reads an Integer version and, for version 1, hands both streams to PhoneInfo1.
 * PhoneInfo1 reads a second Integer, writes a JSON string built from device IDs and storage sizes,
 * and posts that second Integer to mHubListenHandler, which shows it in the text view on the main
 * thread. A USB mass-storage disconnect finishes the activity, and onDestroy closes the server
 * socket.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.view.Window;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.log.JsonLog;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.DeviceUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class ActivityHubListen extends Activity
{
    private final String TAG = "yyh_hub_client";
    Context mContext;
	private final int PHONE_PORT = 22222;
	private final int MSG_SET_CONTENT = 101;
	private TextView mContentView = null;
	
	private ServerSocket server = null;
	
	/**
	 * Handler for one client protocol version: it receives the open streams after the dispatch
	 * version has been read, and returns whether the exchange finished without an exception.
	 */
	public interface PhoneInfo
	{
	    public boolean exchangeInfo(ObjectInputStream ois,ObjectOutputStream oos);
	}
	
	public class PhoneInfo1 implements PhoneInfo
	{
	    public final String TAG = "PhoneInfo1";

        public boolean exchangeInfo(ObjectInputStream ois, ObjectOutputStream oos)
        {
            boolean ret = true;

            try
            {
                // This is a second Integer from the client, read after the dispatch version and
                // only echoed to the screen, so the client must send two Integers before it gets
                // the reply.
                Integer ver = (Integer) ois.readObject();
                Log.d(TAG, "Version:PhoneInfo1 Start to exchange.");
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("imei", DeviceUtil.getIMEI(mContext));
                map.put("imsi", DeviceUtil.getIMSI(mContext));
                // total_size and sd_total_size carry the same external-storage value.
                map.put("total_size",getSdTotalSize());
                map.put("sd_available_size", getSdAvalableSize());   
                map.put("sd_total_size", getSdTotalSize());
                map.put("nada_available_size", getNadaAvailableSize());
                map.put("nada_total_size", getNadaTotalSize());
                String json = JsonLog.getDeviceStatus(map, ActivityHubListen.this);
                Log.d(TAG, "Send json="+json);
                oos.writeObject(json);
                
                // The exchange runs on the AsyncTask's worker thread, so the text view is updated
                // by posting to the handler created on the main thread instead of touching the
                // view here.
                Message msg = Message.obtain();
                msg.what = MSG_SET_CONTENT;
                msg.obj = ver.toString();
                mHubListenHandler.sendMessage(msg);
                
                Log.d(TAG, "Exchange finished");
            }
            catch(Exception e)
            {
                // Any failure, such as a non-Integer object or a closed stream, makes the method
                // return false.
                e.printStackTrace();
                ret = false;
            }
            return ret;
        }
	}
	
	Handler mHubListenHandler = new Handler()
	{
        public void handleMessage(Message msg)
        {
            switch(msg.what)
            {
                case MSG_SET_CONTENT :
                {
                    String content = (String)msg.obj;
                    mContentView.setText(content);
                    GlobalUtil.longToast(ActivityHubListen.this, R.string.hub_listen);
                    break;
                }
            }
        }
    };
    
    /**
     * Serves one client: accept blocks until a PC connects, and once that exchange ends the task
     * returns, so later connections are never accepted.
     */
    private class RepackTestTask extends AsyncTask 
	{
		protected Object doInBackground(Object... params) 
		{
			try
			{
				Socket client = server.accept();
				// A read that blocks for more than 10000 ms throws SocketTimeoutException, which
				// the catch below logs.
				client.setSoTimeout(10000);
				Log.d(TAG, "Get a connection from "+client.getRemoteSocketAddress().toString());
				// Constructing this stream blocks until the client's serialization header arrives;
				// only then is the output stream, and its header, created.
				ObjectInputStream ois = new ObjectInputStream(client.getInputStream())
				{
				    @Override
				    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
				    {
				        String name = desc.getName();
				        // Only Integer and its superclass Number may be resolved; Number must be
				        // allowed because a serialized Integer's descriptor chain includes it. Any
				        // other class throws InvalidClassException before an object is built.
				        if(!"java.lang.Integer".equals(name) && !"java.lang.Number".equals(name))
				        {
				            throw new InvalidClassException(name, "Unexpected class");
				        }
				        return super.resolveClass(desc);
				    }
				};
				ObjectOutputStream oos = new ObjectOutputStream(client.getOutputStream());
				
				Integer ver = (Integer) ois.readObject();
				// Unboxing compares by value; a version other than 1 gets no reply and the
				// connection is closed.
				if(ver == 1)
				{
				    PhoneInfo pInfo = new PhoneInfo1();
				    pInfo.exchangeInfo(ois, oos);
				}
				else
				{
				    Log.e(TAG, "This version pcsuite is not supported");
				}
				Log.d(TAG, "Finish exchange");
				ois.close();
				oos.close();
				client.close();
		    }
			catch(Exception e)
			{
				// This also catches the SocketException that accept throws when onDestroy closes
				// the server before any client connects.
				Log.e(TAG, e.getMessage());
			}
			
			return null;
		}
		protected void onProgressUpdate(Object... values) 
		{
			super.onProgressUpdate(values);
		}
	}
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        GlobalUtil.setStartFromActivity();
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_hub_listen);
        mContext = this;
        
        mContentView = (TextView)findViewById(R.id.hub_listen_content);
        
        registerIntentReceivers();
		
		// Backlog is 50; if binding fails, for example because the port is in use, the method
		// returns before starting the task, so nothing listens.
		try 
		{
			// The PC suite reaches this port through the USB link's forward to the phone's loopback.
			server = new ServerSocket(PHONE_PORT, 50, InetAddress.getByName("127.0.0.1"));
		} 
		catch (IOException e) {
			e.printStackTrace();
			return;
		}
		new RepackTestTask().execute();
    }
    
    @Override    
    protected void onResume() 
    {
    	GlobalUtil.setScreenOrientation(this);
        super.onResume();
        CountUtils.onResume(this);
    }

    public void onPause()
    {
        super.onPause();
        CountUtils.onPause(this);
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        unregisterIntentReceivers();
        
		// Closing the server unblocks a pending accept in RepackTestTask with an exception.
		if(server != null && !server.isClosed())
		{
			try
			{
				server.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
    }
    
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
        public void onReceive(Context context, Intent intent)
        {			
			// A disconnect finishes the activity, which leads to onDestroy closing the listener; a
			// connect is only logged.
			if(intent.getAction().equals(Intent.ACTION_UMS_DISCONNECTED))
			{
			    Log.d(TAG, "usb is disconnected...");
                finish();
            }
			else if(intent.getAction().equals(Intent.ACTION_UMS_CONNECTED))
			{
				Log.d(TAG, "usb is connected...");
			}
		}
	};
	
    private void registerIntentReceivers()
	{
        IntentFilter filter = new IntentFilter(Intent.ACTION_UMS_CONNECTED);
        filter.addAction(Intent.ACTION_UMS_DISCONNECTED);
        registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterIntentReceivers()
	{
        try
		{
            // Throwable is caught because unregistering a receiver that is not registered throws
            // IllegalArgumentException.
            unregisterReceiver(mBroadcastReceiver);
        } 
		catch (Throwable e)
		{
			e.printStackTrace();
        }
    }
    
    public long getSdAvalableSize() {
        String sdcard = Environment.getExternalStorageDirectory().getPath(); 
        File file = new File(sdcard);
        StatFs statFs = new StatFs(file.getPath());
        // The cast to long comes before the multiplication so large volumes do not overflow int:
        // 4096-byte blocks times 1,000,000 blocks is 4,096,000,000, above the int maximum of
        // 2,147,483,647.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }
     
    public long getSdTotalSize() {
        String sdcard = Environment.getExternalStorageDirectory().getPath(); 
        File file = new File(sdcard);
        StatFs statFs = new StatFs(file.getPath());
        // Uses the total block count instead of the available count.
        return (long) statFs.getBlockSize() * statFs.getBlockCount();
    }
      
    /**
     * Same block arithmetic as the external-storage methods, applied to the file system holding
     * the data directory.
     */
    public long getNadaAvailableSize() {
        String nadacard = Environment.getDataDirectory().getPath(); 
        File file = new File(nadacard);
        StatFs statFs = new StatFs(file.getPath());
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }
     
    public long getNadaTotalSize() {
        String nadacard = Environment.getDataDirectory().getPath(); 
        File file = new File(nadacard);
        StatFs statFs = new StatFs(file.getPath());
        return (long) statFs.getBlockSize() * statFs.getBlockCount();
    }
}
