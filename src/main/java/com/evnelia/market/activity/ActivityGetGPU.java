/*
 * Detects the device's GPU family by briefly showing a GLSurfaceView whose renderer reads the
 * GL_RENDERER string as soon as its surface is created. The string is mapped to one of the GT_
 * codes and stored in preferences under gpu_type. The renderer callback runs on the GL thread, so
 * it posts MSG_GET_GPU_INFO to mHandler, and the activity finishes on the main thread.
 */
package com.evnelia.market.activity;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.evnelia.market.util.PreferenceUtil;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 手机GPU类型
 */
public class ActivityGetGPU extends Activity {
	public final static int GT_EMPTY = 0;
	public final static int GT_ADRENO = 1;
	public final static int GT_TEGRA = 2;
	public final static int GT_PVRTC = 3;
	public final static int GT_ETC = 4;

	public static final int MSG_GET_GPU_INFO = 0x90;
	public static final String GPU_TYPE = "gpu_type";
	Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_GET_GPU_INFO:
					finish();
					break;
				}
			};
		};
		GLSurfaceView glSurfaceView = new GLSurfaceView(this);
		glSurfaceView.setRenderer(new MyRenderer());
		setContentView(glSurfaceView);
	}

	class MyRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			String renderer = gl.glGetString(GL10.GL_RENDERER);
			int type = getGpuType(renderer);
			PreferenceUtil.putInt(ActivityGetGPU.this, GPU_TYPE, type);
			mHandler.sendEmptyMessage(MSG_GET_GPU_INFO);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {

		}

		@Override
		public void onDrawFrame(GL10 gl) {

		}
	}

	/**
	 * Matches substrings of the upper-cased renderer string in a fixed order: NVIDIA gives TEGRA,
	 * POWERVR gives PVRTC, ADRENO gives ADRENO, any other non-empty string gives ETC, and an empty
	 * string gives EMPTY. For example, "Adreno (TM) 530" upper-cases to a string containing
	 * ADRENO, so the result is GT_ADRENO.
	 */
	private int getGpuType(String renderer) {
		int type = GT_EMPTY;
		String mIUpper = renderer.toUpperCase();
		if (mIUpper.contains("NVIDIA")) {
			type = GT_TEGRA;
		} else if (mIUpper.contains("POWERVR")) {
			type = GT_PVRTC;
		} else if (mIUpper.contains("ADRENO")) {
			type = GT_ADRENO;
		} else if (mIUpper != null && mIUpper.length() > 0) {
			type = GT_ETC;
		}
		return type;
	}
}
