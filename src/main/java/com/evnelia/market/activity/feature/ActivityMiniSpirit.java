/*
 * Reads the device's GPU strings and then starts MiniSpiritService with them. onCreate shows a
 * throwaway GLSurfaceView, and its renderer queries vendor, version, renderer and extensions on
 * the GL thread. It then posts to mHandler, which on the UI thread swaps in an empty layout,
 * starts the service, registers a disconnect receiver and finishes. The receiver stops the service
 * and cancels its notification on power or USB-storage disconnect or on the custom shutdown
 * action, and onDestroy unregisters it.
 */
package com.evnelia.market.activity.feature;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.AsyncTaskNotifier;
import com.evnelia.market.service.MiniSpiritService;
import com.evnelia.market.util.GlobalUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 虚拟宠物的activity
 */
public class ActivityMiniSpirit extends Activity implements View.OnClickListener {
	private final static String TAG = "ActivityMiniSpirit";

	/**
	 * Only used as the message sent from the GL thread; handleMessage ignores msg.what, so any
	 * message triggers the switch-over.
	 */
	private static final int CHANGE_CONTENT_VIEW = 1011;// 修改activiy内容

	public static final String GPU_INFO_KEY = "GPU_INFO_KEY";
	/**
	 * Written by initGpuInfo on the GL thread and read by startSpirit on the UI thread; slots are
	 * vendor, version, renderer, extensions.
	 */
	public String[] gpuInfoArray = null;

	private Handler mHandler;

	private AsyncTaskNotifier notifier;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Oncreate");
		GlobalUtil.setStartFromActivity();
		notifier = AsyncTaskNotifier.getInstance(this);
		// A fresh instance always has this field null, so the GPU probe runs on every creation.
		if (gpuInfoArray == null || gpuInfoArray.length == 0) {
			GLSurfaceView surfaceView = new GLSurfaceView(this);
			surfaceView.setRenderer(new GpuRenderer());
			setContentView(surfaceView);
			// Created on the main thread, so handleMessage runs there even though the message is
			// sent from the renderer's GL thread; view swap, service start and finish must happen
			// on the UI thread.
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					initMiniSpiritView();
					startSpirit();
					ActivityMiniSpirit.this.finish();
				};
			};

		}
	}

	/**
	 * 启动sprit
	 */
	private void startSpirit() {
		try {
			// 显示启动虚拟宠物的消息
			notifier.showMiniServiceStartNotification();
			Intent intent = new Intent(this, MiniSpiritService.class);
			// Entries may be null if a glGetString call threw before filling them.
			intent.putExtra(GPU_INFO_KEY, gpuInfoArray);
			startService(intent);
			Log.d(TAG, "startSpirit");
			IntentFilter filters = new IntentFilter(
					Intent.ACTION_POWER_DISCONNECTED);
			filters.addAction(Intent.ACTION_UMS_DISCONNECTED);
			filters.addAction("ACTION_SHUT_DOWN_MINI_ACTIVITY");
			registerReceiver(receiver, filters);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 停止Sprit
	 */
	private void stopSpirit() {
		// Failures are swallowed so that finish() below is always reached.
		try {
			Log.d(TAG, "stopSpirit");
			Intent removeIntent = new Intent(this, MiniSpiritService.class);
			stopService(removeIntent);
			notifier.cancelNotification(AsyncTaskNotifier.NOTIFY_ID_MINI_SERVICE_START);
		} catch (Exception e) {
		}

		finish();
	}

	/**
	 * 初始化view
	 */
	private void initMiniSpiritView() {
		setContentView(R.layout.nothing);
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onResume() {
		notifier.showMiniServiceStartNotification();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestroy");
		try {
			// Guarded because unregisterReceiver throws IllegalArgumentException when startSpirit
			// failed before registerReceiver or never ran.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// A repeat count of 0 reacts only to the first press of a held key; the key still goes
			// to super, which by default finishes the activity.
			if (event.getRepeatCount() == 0) {
				notifier.showMiniServiceStartNotification();
				GlobalUtil.backToMain(this, "Notification", -9999,
						"MiniSpirit");
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if (Intent.ACTION_POWER_DISCONNECTED.equals(action)
					|| Intent.ACTION_UMS_DISCONNECTED.equals(action)
					|| "ACTION_SHUT_DOWN_MINI_ACTIVITY".equals(action)) {
				stopSpirit();
			}

		}
	};

	/**
	 * 获取gpu相关硬件信息
	 */
	private void initGpuInfo(GL10 gl) {
		// Allocated before the queries, so a failing call leaves the remaining slots null instead
		// of leaving the array null.
		gpuInfoArray = new String[4];
		try {
			String vendor = gl.glGetString(GL10.GL_VENDOR);
			String version = gl.glGetString(GL10.GL_VERSION);
			String render = gl.glGetString(GL10.GL_RENDERER);
			String extens = gl.glGetString(GL10.GL_EXTENSIONS);
			gpuInfoArray[0] = vendor;
			gpuInfoArray[1] = version;
			gpuInfoArray[2] = render;
			gpuInfoArray[3] = extens;
		} catch (Exception e) {
		}

	}

	/**
	 * 读取GPU信息后通知切换内容的渲染器
	 */
	class GpuRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {

		}

		@Override
		public void onDrawFrame(GL10 gl) {

		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			// Runs on the GL thread with the context current, which glGetString needs.
			initGpuInfo(gl);
			mHandler.sendEmptyMessage(CHANGE_CONTENT_VIEW);
		}

	}
}
