/*
 * Draws a square crop frame for the picture-cutting screen: a white outline with everything around
 * it dimmed by translucent black. The constructor reads the screen size from the hosting
 * ActivityCutPicture, picks the side margin and fixes the frame rectangle. onDraw paints from that
 * rectangle, and getAbsFrameBounds returns a shifted copy of it.
 */
package com.evnelia.market.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import com.evnelia.market.activity.account.ActivityCutPicture;
import com.evnelia.market.util.GlobalUtil;

public final class PictureFrameView extends View {

	private int color_gray = Color.BLACK;
	private int color_while = Color.WHITE;

	private RectF bound;

	private final int ALPHA_INVISIABLE_AREA = 76;

	private int MARGIN_TO_TOP = 35;// 顶部到正方形上方的距离

	private float MARGIN_TO_BOTTOM;// 下方空白区域的高度

	private int SPACE_TO_RIGHTANDLEFT = 50;// 中间的正方形与左右两侧的距离

	DisplayMetrics dm = new DisplayMetrics();// 屏幕数据

	private float DEFAULT_WIDTH = 180;// 要返回的头像文件的默认分辨率

	public PictureFrameView(Context context) {
		super(context);
		((ActivityCutPicture) getContext()).getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		MARGIN_TO_BOTTOM = dm.heightPixels / 5;
		initFrameSpaceToLR();

		float start_x = SPACE_TO_RIGHTANDLEFT;
		float length = dm.widthPixels - 2 * start_x;
		float start_y = (dm.heightPixels - MARGIN_TO_BOTTOM - length) / 2;
		// The right and bottom fields of bound hold the side length, not edges, and the drawing
		// code adds them to left and top. Example: an 800-pixel height gives MARGIN_TO_BOTTOM 160;
		// with length 380, start_y is (800-160-380)/2 = 130.
		bound = new RectF(start_x, start_y, length, length);
		setPadding(0, 0, 0, 0);
	}

	protected void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setColor(color_while);

		drawWhileFrame(canvas, paint);

		paint.setColor(color_gray);
		paint.setAlpha(ALPHA_INVISIABLE_AREA);
		drawInvisiableArea(canvas, paint);
		super.onDraw(canvas);
	}

	// 与手机的 宽高保持一致
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// One pixel wider than the screen and full screen height, ignoring the parent's measure
		// specs.
		setMeasuredDimension(dm.widthPixels + 1, dm.heightPixels);
	}

	/**
	 * 初始化 正方形与屏幕左右两边保持合适的距离，太大或者太小都不适合
	 */
	private void initFrameSpaceToLR() {
		if (dm.widthPixels > 0) {

			// Example: a width of 600 gives DEFAULT_WIDTH 360 and a margin of (600-360)/2 = 120. A
			// width of 720 sets DEFAULT_WIDTH to 370 and the margin to 175.
			if (dm.widthPixels <= 481) {
				// 宽度一般是 480，这里需要更紧凑一点
				SPACE_TO_RIGHTANDLEFT = 50;
			} else if (dm.widthPixels <= 601) {
				// 600*1024 ， 600 * 800
				SPACE_TO_RIGHTANDLEFT = (int) (dm.widthPixels - (DEFAULT_WIDTH = dm.widthPixels * 3 / 5)) / 2;

			} else {
				// 需要适应宽度达到 720 的手机，达到统一的一致性
				// DisplayMetrics 这个类确定分辨率不一定是这么准
				SPACE_TO_RIGHTANDLEFT = (int) (dm.widthPixels - (DEFAULT_WIDTH = 370)) / 2;
			}

		}
	}

	/**
	 * 画裁剪框
	 * 
	 * @param canvas
	 * @param paint
	 */
	private void drawWhileFrame(Canvas canvas, Paint paint) {
		canvas.drawLine(bound.left, bound.top, bound.left + bound.right,
				bound.top, paint);
		canvas.drawLine(bound.left, bound.top + bound.bottom, bound.left
				+ bound.right, bound.top + bound.bottom, paint);
		canvas.drawLine(bound.left, bound.top, bound.left, bound.top
				+ bound.bottom, paint);
		canvas.drawLine(bound.left + bound.right, bound.top, bound.left
				+ bound.right, bound.top + bound.bottom + 1, paint);
	}

	/**
	 * 画裁剪框之外的 不可见区域
	 * 
	 * @param canvas
	 * @param paint
	 */
	private void drawInvisiableArea(Canvas canvas, Paint paint) {
		if (bound == null) {
			throw new IllegalArgumentException(" bound is null");
		}

		// The four rectangles cover the areas above, below, left and right of the frame, leaving a
		// one-pixel gap so the white outline is not dimmed.
		RectF r1 = new RectF(0, 0, dm.widthPixels, bound.top - 1);
		canvas.drawRect(r1, paint);

		r1 = new RectF(0, bound.top + bound.bottom + 1, dm.widthPixels,
				dm.heightPixels);
		canvas.drawRect(r1, paint);

		r1 = new RectF(0, bound.top - 1, bound.left - 1, bound.top
				+ bound.bottom + 1);
		canvas.drawRect(r1, paint);

		r1 = new RectF(bound.left + bound.right + 1, bound.top - 1,
				dm.widthPixels, bound.top + bound.bottom + 1);
		canvas.drawRect(r1, paint);
	}

	/**
	 * 用于获取头像的大小，已经经过了margin_top的调整的 RectF
	 * 
	 * @return
	 */
	public RectF getAbsFrameBounds(Context context) {
		if (bound == null) {
			throw new IllegalAccessError("frame bound is null");
		}
		RectF r1 = new RectF(bound);
		// 注意这里是 toppx;
		r1.top += GlobalUtil.changeDIPtoPXdefaultly(context, MARGIN_TO_TOP);
		return r1;
	}

	public PictureFrameView setSpaceToLeftOrRight(int space) {
		// Negative values are ignored. The frame is computed in the constructor, so a value set
		// here does not change it.
		if (space >= 0) {
			SPACE_TO_RIGHTANDLEFT = space;
		}
		return this;
	}

}
