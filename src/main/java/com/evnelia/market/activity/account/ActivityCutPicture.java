/*
 * Lets the user drag and pinch a picture inside a fixed frame, crops the part under the frame, and
 * uploads it as the account's head picture. The bitmap comes from the launching Intent, either a
 * camera result Bundle or a file path. It is prescaled so its shorter side just covers the frame,
 * then placed over the frame by adjustImageLocation. Touch events edit the shared matrix; the
 * confirm button measures how much of the frame the image covers and then either snaps the image
 * back or posts the covered rectangle to UIHandler for cropping. The crop becomes two square PNGs
 * sent through HttpService, whose reply comes back on NetHandler and is passed on to UIHandler,
 * which finishes with RESULT_OK; the back button finishes with RESULT_CANCELED.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.model.account.UpPictureResultInfo;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.Base64;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.view.PictureFrameView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**完成图片的剪切工作，
 * 使用setResultOk告知调用者，成功，
 * 使用setResultCancelled告知调用者，失败
 */
public class ActivityCutPicture extends Activity {
	
	private static final String TAG = ActivityCutPicture.class.getSimpleName();
	//---------intent extras-------------
	/**
	 * key:imageSource.<br>
	 * value:参照此对象的静态变量
	 * */
	public static final String imageSource = "imagesource";
	/**图片源数据来自于内存*/
	public static final int imageSource_memory = 201;
	/**图片源数据来自于磁盘文件*/
	public static final int imageSource_diskfile = 202;
	/**
	 * key:imagePath.<br>
	 * value:图片文件所在路径
	 * */
	public static final String imagePath = "imagepath";
	/**The camera's result Bundle, its Bitmap under "data".*/
	public static final String bitmapData = "bitmapdata";
	
	/**
	 * Edge lengths in pixels of the two square PNGs made from each crop; the crop is stretched to
	 * these squares whatever its aspect ratio.
	 */
	private static final int PNG_SIZE_SMALL = 48;
	private static final int PNG_SIZE_BIG = 180;
	
	/**
	 * Gesture state kept in mode: DRAG after the first finger goes down, ZOOM after a second
	 * finger lands more than 10 px away, NONE after any finger lifts.
	 */
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	
	private PictureFrameView frameView;
	private View head_line;
	private ImageView image;
	private int mode = NONE;
	/**
	 * matrix is what the ImageView shows; savedMatrix snapshots it when a gesture starts so each
	 * move is applied to that snapshot instead of piling up on the previous move.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// 两点的距离  
	private float oldDist;  
	// 两点的中点  
	private PointF start = new PointF();  
	private PointF mid = new PointF();
	private final float DEFAULT_TEXTSIZE_SP = 24;//按钮文字大小
	private final int BUTTON_WIDTH = 244;
	/**
	 * Width and height of the prescaled bitmap, filled by setDstValuesForBitMap; getCutStatus and
	 * adjustImageLocation read them as the image's unzoomed size.
	 */
	private int[] dstImageValues = new int[2];
	private final int DEST_WIDTH_INDEX = 0;
	private final int DEST_HEIGHT_INDEX = 1;
	/**
	 * Width divided by height of the source bitmap, set in setDstValuesForBitMap;
	 * adjustImageLocation uses it to choose which side to centre.
	 */
	private float SCALE;
	/**
	 * Home position of the image, captured from the ImageView on the first adjustImageLocation
	 * call and replaced by each later call.
	 */
	private Matrix src_matrix = null;
	/**
	 * Smallest share of the frame area the image must cover for a cut to go ahead.
	 */
	private float STANDARD_RATIO = 0.5f;
	/**
	 * Overlap rectangle filled by getRatioFromRect only when the ratio is at least STANDARD_RATIO
	 * and below 1; left and top are a position, right and bottom hold width and height.
	 */
	private RectF rect_coincide = new RectF();
	private Bitmap bitmapDst = null;
	
	private Button btn_cut;
	
	/**
	 * UIHandler codes; a successful cut runs CUTIMAGE, then CUTIMAGE_SUCCESS, then UPLOAD_SUCCESS
	 * or UPLOAD_ERROR.
	 */
	final int MSG_WHAT_SHOW_CANNOTCUT = 100;
	final int MSG_WHAT_ADJUSTLOCATION = 101;
	final int MSG_WHAT_CUTIMAGE = 102;
	final int MSG_WHAT_CUTIMAGE_SUCCESS = 103;
	final int MSG_WHAT_UPLOAD_SUCCESS = 104;
	final int MSG_WHAT_UPLOAD_ERROR = 105;
	final int MSG_WHAT_SHOW_INDICATOR = 106;
	/**
	 * Tags the upload request so processHttpResponse can ignore replies carrying another id.
	 */
	private final int HTTP_NOTIFY_ID = 1010;
	private final int DIALOG_ID_UPLOADPIC = 1001; //进度对话框的id
	
	
	Handler UIHandler;
	Handler NetHandler;
	
	HttpService httpService;
	
	/**
	 * Coverage check result: PERFECT at a ratio of 1 or more, NOTPERFECT from STANDARD_RATIO up to
	 * 1, NONE below that.
	 */
	enum ImageStatus{
		NONE,//图像不符合规定
		PERFECT,//图像完美符合规定
		NOTPERFECT;//图像基本符合规定
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 不显示程序的标题栏  
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 不显示系统的标题栏  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//强制竖屏
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// combineView must come before addAction and adjustImageLocation, since it creates image,
		// btn_cut and frameView and fills dstImageValues through preScaleBitmap.
		setContentView(R.layout.activity_cut_picture);
		initUIHandler();
		initNetHandlerAndHttpService();
		combineView();
		addAction();
		// The first call also captures the ImageView's current matrix as src_matrix.
		adjustImageLocation(image);//第一次调用，确保不出现不符合的现象
	}
	
	@Override
	protected void onResume() {
		if(getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		recycleBitMap(bitmapDst);
		recycleBytes(bigimagebytes);
		recycleBytes(smallimagebytes);
		super.onDestroy();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case DIALOG_ID_UPLOADPIC:
			ProgressDialog dialog1 = new ProgressDialog(this);
			dialog = dialog1;
			dialog1.setTitle(null);
			dialog1.setMessage(getString(R.string.tips_uploading_image));
			dialog1.setIndeterminate(true);
			dialog1.setCancelable(true);
			dialog1.setOnCancelListener(null);
			dialog1.setCanceledOnTouchOutside(false);
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	
	private void initUIHandler(){
		// A Handler made with no Looper binds to the creating thread, here the main thread, so
		// cropping, dialogs, toasts and finish all run there even when posted from network
		// callbacks.
		UIHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_WHAT_SHOW_CANNOTCUT:
					GlobalUtil.longToast(ActivityCutPicture.this, R.string.tips_cannot_cutimage);
					break;
				case MSG_WHAT_ADJUSTLOCATION:
					adjustImageLocation(image);
					break;
				case MSG_WHAT_CUTIMAGE:
					// obj is either the frame bounds or rect_coincide; in both, right and bottom
					// carry width and height.
					RectF bound = (RectF)msg.obj;
					cutImage(bound);
					break;
				case MSG_WHAT_CUTIMAGE_SUCCESS:
					showDialog(DIALOG_ID_UPLOADPIC);
					startUploadHeadPicture();
					break;
				case MSG_WHAT_UPLOAD_SUCCESS:
					// removeDialog drops the dialog instance, so the next showDialog builds a
					// fresh one through onCreateDialog.
					removeDialog(DIALOG_ID_UPLOADPIC);
					GlobalUtil.shortToast(ActivityCutPicture.this, R.string.tips_uploadimage_success);
					setResult(RESULT_OK);
					ActivityCutPicture.this.finish();
					break;
	 			case MSG_WHAT_UPLOAD_ERROR:
					// On error the screen stays open, so the user can press the button again to
					// retry.
					removeDialog(DIALOG_ID_UPLOADPIC);
					GlobalUtil.shortToast(ActivityCutPicture.this, R.string.account_network_error);
					break;
                default:
                	break;
				}
			}
		};
	}
	
	private void addAction(){
		
		btn_cut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cutImage();
			}
		});
		
		image.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView)v;
				// ACTION_MASK strips the pointer index bits so second-finger POINTER_DOWN and
				// POINTER_UP match these cases.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {  
                // 主点按下  
                case MotionEvent.ACTION_DOWN:  
                    // Records the matrix and the touch point; drag moves are measured from this
                    // point.
                    savedMatrix.set(matrix);  
                    start.set(event.getX(), event.getY());  
                    mode = DRAG;  
                    break; 
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP: 
                	// Lifting any finger ends the gesture, and the remaining finger moves nothing
                	// until a new ACTION_DOWN. No limits apply while moving; coverage is checked
                	// only when the button is pressed.
                	mode = NONE;
                	break;
                // 副点按下  
                case MotionEvent.ACTION_POINTER_DOWN:  
                    oldDist = spacing(event);  
                    // 如果连续两点距离大于10，则判定为多点模式  
                    if (oldDist > 10f) {  
                        savedMatrix.set(matrix);  
                        midPoint(mid, event);  
                        mode = ZOOM;  
                    }  
                    break;  
                case MotionEvent.ACTION_MOVE:  
                    if (mode == DRAG) { // 图片拖动  
                        // The move is applied to the snapshot each time, so it is absolute: a
                        // start at (100,200) and a finger at (130,180) translate the snapshot by
                        // (30,-20).
                        matrix.set(savedMatrix);  
                        matrix.postTranslate(event.getX() - start.x, event.getY()  
                                - start.y);  
                    } else if (mode == ZOOM) { // 图片放大  
                        float newDist = spacing(event);  
                        if (newDist > 10f) {  
                            matrix.set(savedMatrix);  
                            // Scale is relative to the distance at second-finger down: 200 px
                            // growing to 300 px scales the snapshot by 1.5 around the midpoint.
                            float scale = newDist / oldDist;  
                            matrix.postScale(scale, scale, mid.x, mid.y);  
                        }  
                    }  
                    break;  
                }  
				// Returning true claims the whole touch stream, so the MOVE and UP events keep
				// arriving.
				view.setImageMatrix(matrix);
				return true;
			}
			// 触碰两点间距离  
		    private float spacing(MotionEvent event) {  
		        // Only reached with at least two pointers down, during POINTER_DOWN or ZOOM mode.
		        float x = event.getX(0) - event.getX(1);  
		        float y = event.getY(0) - event.getY(1);  
		        return FloatMath.sqrt(x * x + y * y);  
		    }  
		  
		    // 取手势中心点  
		    private void midPoint(PointF point, MotionEvent event) {  
		        float x = event.getX(0) + event.getX(1);  
		        float y = event.getY(0) + event.getY(1);  
		        point.set(x / 2, y / 2);  
		    } 
		});
	}
	
	private void combineView(){
		// Views are stacked in the container: the full-screen matrix ImageView at the bottom, a
		// column with the header and the frame overlay above it, and the confirm bar on top.
		FrameLayout container = (FrameLayout)findViewById(R.id.container);
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
    	//初始化image
    	image = new ImageView(this);
    	image.setScaleType(ImageView.ScaleType.MATRIX);
    	container.addView(image, params);
    	
    	//初始化包含图像蒙板、运算区域及确定区域的LinearLayout
    	LinearLayout linearLayout = new LinearLayout(this);
    	linearLayout.setOrientation(LinearLayout.VERTICAL);//设置为竖直方向
    	LinearLayout.LayoutParams l_lp = new LinearLayout.LayoutParams(-1, -1);
    	container.addView(linearLayout, l_lp);
    	
    	
    	//初始化head_line
    	head_line = getLayoutInflater().inflate(R.layout.header_layout, linearLayout);
    	//初始化头像
    	LinearLayout.LayoutParams l_lp1 = new LinearLayout.LayoutParams(-1, -1);
    	// The frame view fills the rest of the column; its getAbsFrameBounds rect drives sizing,
    	// placing and cutting.
    	frameView = new PictureFrameView(this);
    	linearLayout.addView(frameView, l_lp1);
    	
    	//初始化确定框
    	LinearLayout layout_sure = new LinearLayout(this);
    	layout_sure.setGravity(Gravity.CENTER);
    	layout_sure.setBackgroundDrawable(getResources().getDrawable(R.drawable.picupload_querenceng));
    	FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(-1, -2);
    	params1.gravity = Gravity.BOTTOM;
    	container.addView(layout_sure, params1);
    	container.bringChildToFront(layout_sure);
    	
    	//初始化按钮
    	btn_cut = new Button(this);
    	btn_cut.setText(R.string.btn_text_sure);
    	btn_cut.setTextSize(DEFAULT_TEXTSIZE_SP);//sp
    	btn_cut.setTextColor(Color.WHITE);
    	btn_cut.setGravity(Gravity.CENTER);
    	LinearLayout.LayoutParams l_lp2 = new LinearLayout.LayoutParams(BUTTON_WIDTH, -2);
    	l_lp2.topMargin = 0;
    	layout_sure.addView(btn_cut, l_lp2);
    	
    	inflateView();
    	
    	//设置image的bitmap
    	Bitmap bitmap = getBitmapFromIntent(getIntent());
		if(!isBitmapNull(bitmap)){
			preScaleBitmap(bitmap, image);
		}
	}
	
	private void inflateView(){
		TextView tv_title = (TextView)findViewById(R.id.header_title_tv);
    	tv_title.setText(this.getResources().getString(R.string.head_line_title));
    	tv_title.setVisibility(View.VISIBLE);
    	
    	RelativeLayout header_left_btn = (RelativeLayout)findViewById(R.id.header_left_btn);
    	header_left_btn.setVisibility(View.VISIBLE);
    	header_left_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stopMySelf();				
			}
		});
	}
	
	/**
	 * Besides testing, it ends the activity as cancelled when the bitmap is null.
	 */
	private boolean isBitmapNull(Bitmap bitmap){
		boolean flag = false;
		if(bitmap == null){
			showBitmapIllegal();
			stopMySelf();
			flag = true;
		}
		return flag;
	}
	
	private void stopMySelf(){
		setResult(RESULT_CANCELED);
		ActivityCutPicture.this.finish();
	}
	
	private void showBitmapIllegal(){
		GlobalUtil.shortToast(this, R.string.tips_img_null);
	}

	private Bitmap getBitmapFromIntent(Intent src){
		Bitmap bitmap = null;
		try{
			int imgSource = src.getIntExtra(imageSource, imageSource_memory);
			
			if(imgSource == imageSource_memory){
				 // The camera's Bundle holds its Bitmap under "data"; a missing Bundle throws and
				 // ends in the catch below.
				 bitmap = (Bitmap)src.getBundleExtra(bitmapData).get("data");
			}else{
				String path = src.getStringExtra(imagePath);
				File file = new File(path);
				
				//下面这段代码是对图像的大小进行控制，防止ＯＯＭ，最主要因素
				BitmapFactory.Options o = new BitmapFactory.Options();
				// Reads only the image's dimensions into o, so the full-size pixels are never
				// loaded.
				o.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(file);
				try {
					BitmapFactory.decodeStream(in, null, o);
				} finally {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				RectF bound = frameView.getAbsFrameBounds(this);
				int scale = 1;
				// Halves each side when the file is wider than four frame widths: with bound.right
				// at 600, a 3000 px wide file decodes at 1500 px.
				if (o.outWidth > bound.right*4){
					scale = 2;
				}
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(path, options);
			}
		}catch(Exception e){
			// 读取失败时返回null
		}
		
		return bitmap;
	}
	
	private byte[] smallimagebytes;
	private byte[] getSmallPngData(Bitmap bitmap){
		if(bitmap == null) throw new IllegalArgumentException("bitmap is null in class "+getClass().getName());
		return getDataFromSizedBitmap(PNG_SIZE_SMALL, bitmap);
	}
	
	private byte[] bigimagebytes;
	private byte[] getBigPngData(Bitmap bitmap){
		if(bitmap == null) throw new IllegalArgumentException("bitmap is null in class "+getClass().getName());
		return getDataFromSizedBitmap(PNG_SIZE_BIG, bitmap);
	}
	
	/**
	 * Stretches the crop to a size by size square and PNG-encodes it; child is recycled once its
	 * bytes are in os.
	 */
	private byte[] getDataFromSizedBitmap(int size, Bitmap bitmap){
		Bitmap child = Bitmap.createScaledBitmap(bitmap, size, size, true);
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		child.compress(Bitmap.CompressFormat.PNG, 100, os);
		recycleBitMap(child);
		byte[] data = os.toByteArray();
		
		if(os != null){
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * Swaps the source for a copy sized by dstImageValues and recycles the source when a new
	 * bitmap was made.
	 */
	private void preScaleBitmap(Bitmap _bitmap, ImageView image){
		if(_bitmap == null || image == null){
			Log.e("error", "bitmap is null");
		}else{
			setDstValuesForBitMap(_bitmap);
			Bitmap bitMap = Bitmap.createScaledBitmap(_bitmap, dstImageValues[DEST_WIDTH_INDEX], dstImageValues[DEST_HEIGHT_INDEX], true);
			if (bitMap != _bitmap)
				recycleBitMap(_bitmap);
			image.setImageBitmap(bitMap);
		}
	}
	
	/**
	 * The shorter side becomes the frame side plus 2 and the longer side scales with it. With
	 * bound.right and bound.bottom 600 and an 800x400 source, SCALE is 2, so the height is 602 and
	 * the width is (int)(800*602/400+2) = 1206; a square source gives 602x602.
	 */
	private void setDstValuesForBitMap(Bitmap _bitmap){
		if(_bitmap == null)
			throw new IllegalArgumentException("bitmap argument is null");
		
		RectF bound = frameView.getAbsFrameBounds(this);//获得剩余矩形
		int src_width = _bitmap.getWidth();
		int src_height = _bitmap.getHeight();
		int dest_width;
		int dest_height;
		
		SCALE = (float)src_width /(float) src_height;
		if(SCALE == 1.0f){
			dest_width = (int)(bound.right + 2);//排除白边的线宽，向上取整
			dest_height = (int)(bound.bottom + 2);//排除白边的线宽，向上取整
		}else if(SCALE > 1){//此时要调整宽度
			dest_height = (int)(bound.bottom + 2);//排除白边的线宽，向上取整
			dest_width = (int)(src_width * ((float)dest_height / (float)src_height) + 2);//向上取整
		}else{//if(SCALE < 1)
			dest_width = (int)(bound.right + 2);//排除白边的线宽，向上取整
			dest_height = (int)(src_height * ((float)dest_width / (float)src_width) + 2);
		}
		dstImageValues[DEST_WIDTH_INDEX] = dest_width;
		dstImageValues[DEST_HEIGHT_INDEX] = dest_height;
	}
	
	/**
	 * setTranslate replaces the whole of _matrix with a pure translation, so snapping back also
	 * undoes any zoom. For the 1206x602 image and a frame at left 60 and top 200, space is 606 and
	 * the translation is (60-303, 199), which centres the width over the frame.
	 */
	private void adjustImageLocation(ImageView imageView){
		if(src_matrix == null){
			src_matrix = new Matrix();
			src_matrix.set(imageView.getImageMatrix());
		}
		Matrix _matrix = new Matrix();
		_matrix.set(src_matrix);
		RectF bound = frameView.getAbsFrameBounds(this);
		float space;
		if(SCALE == 1.0f){
			//默认的改变大小 且/2
			//而最终的框的位置比和图片比，各差1
			_matrix.setTranslate(bound.left - 1, bound.top - 1);
		}else if(SCALE > 1){//此时要调整宽度
			space = dstImageValues[DEST_WIDTH_INDEX] - bound.right;
			_matrix.setTranslate(bound.left - space/2, bound.top - 1);
		}else if(SCALE < 1){
			space = dstImageValues[DEST_HEIGHT_INDEX] - bound.bottom;
			_matrix.setTranslate(bound.left - 1, bound.top - space/2);
		}
		src_matrix.set(_matrix);
		matrix.set(src_matrix);
		image.setImageMatrix(src_matrix);
	}
	
	/**
	 * Matrix values 0, 4, 2 and 5 are x scale, y scale, x shift and y shift, so the rect holds the
	 * on-screen position in left/top and the scaled size in right/bottom. Continuing the example,
	 * (-243,199) with size 1206x602 over a 600x600 frame gives ratio 1, so the result is PERFECT.
	 */
	private ImageStatus getCutStatus(){
		float[] imageValues = new float[10];
		image.getImageMatrix().getValues(imageValues);
		RectF self_img_bound = new RectF();
		self_img_bound.left = imageValues[2];//x
		self_img_bound.top = imageValues[5];//y
		self_img_bound.right = dstImageValues[DEST_WIDTH_INDEX]*imageValues[0];
		self_img_bound.bottom = dstImageValues[DEST_HEIGHT_INDEX]*imageValues[4];
		
		RectF bound = frameView.getAbsFrameBounds(this);//获得剩余矩形
		float ratio = this.getRatioFromRect(bound, self_img_bound, rect_coincide);
		ImageStatus flag;
		if(ratio >= 1.0f){
			flag = ImageStatus.PERFECT;
		}else if(ratio < 1.0f && ratio >= STANDARD_RATIO){
			flag = ImageStatus.NOTPERFECT;
		}else{
			flag = ImageStatus.NONE;
		}
		return flag;
	}
	
	/**
	 * NONE posts the snap-back first and the toast 50 ms later, so the image is back in place by
	 * the time the message shows.
	 */
	private void cutImage(){
		ImageStatus flag = getCutStatus();
		switch(flag){
		case NONE:
			UIHandler.sendEmptyMessage(MSG_WHAT_ADJUSTLOCATION);
			UIHandler.sendEmptyMessageDelayed(MSG_WHAT_SHOW_CANNOTCUT, 50);
			break;
		case PERFECT:
			// PERFECT crops the whole frame, while NOTPERFECT crops the shared rect_coincide that
			// getCutStatus has just filled.
			UIHandler.sendMessage(Message.obtain(UIHandler, MSG_WHAT_CUTIMAGE, frameView.getAbsFrameBounds(this)));//传递一个矩形
			break;
		case NOTPERFECT:
			UIHandler.sendMessage(Message.obtain(UIHandler, MSG_WHAT_CUTIMAGE, rect_coincide));//传递rect_coincide
			break;
		}
	}
	
	/**
	 * Crops from the view's drawing cache, that is, the pixels as shown, so drag and zoom are
	 * already applied. The rect (360,200,300,600) cuts 300x600 starting at (360,200), and both
	 * PNGs then squash that to squares.
	 */
	private void cutImage(RectF bound){
		float cut_x = bound.left;
		float cut_y = bound.top;
		float cut_width = bound.right;
		float cut_height = bound.bottom;
		
		image.setDrawingCacheEnabled(true);
		final Bitmap bitmap = image.getDrawingCache();
		bitmapDst = Bitmap.createBitmap(bitmap, (int)cut_x, (int)cut_y, (int)cut_width, (int)cut_height);
		image.setDrawingCacheEnabled(false);
		
		smallimagebytes = getSmallPngData(bitmapDst);
		bigimagebytes = getBigPngData(bitmapDst);
		// Only the two byte arrays outlive this step; they are what startUploadHeadPicture sends.
		recycleBitMap(bitmapDst);
		
		UIHandler.sendEmptyMessageDelayed(MSG_WHAT_CUTIMAGE_SUCCESS, 20);
	}
	
	/**
	 * Per axis, the overlap is the two lengths added minus the span of their union, floored at 0,
	 * and the ratio divides the overlap area by the frame area. A 600x600 frame at (60,200) and a
	 * 600x600 image at (360,200) give an overlap of 300x600 and a ratio of 0.5, so coin becomes
	 * (360,200,300,600).
	 */
	private float getRatioFromRect(RectF bound, RectF _bound, RectF coin){
		float area_frame = bound.right * bound.bottom;//总面积
		float f = _bound.right * _bound.bottom;
		//求和
		float startX = Math.min(bound.left, _bound.left);
		float endX = Math.max((bound.left + bound.right), (_bound.left + _bound.right));
		float _width = Math.max(0f, (bound.right + _bound.right) - (endX - startX));
		float startY = Math.min(bound.top, _bound.top);
		float endY = Math.max((bound.top + bound.bottom), (_bound.top + _bound.bottom));
		float _height = Math.max(0f, (bound.bottom + _bound.bottom) - (endY - startY));
		float area_inhert = _width*_height;//公共区域
		float ratio = area_inhert / area_frame;
		
		//计算此公共区域
		if(ratio >= STANDARD_RATIO && ratio < 1.0f){
			coin.left = Math.max(bound.left, _bound.left);
			coin.top = Math.max(bound.top, _bound.top);
			coin.right = _width;
			coin.bottom = _height;
		}
		return ratio;
	}
	
	/**
	 * Skips null and already recycled bitmaps, so the second recycle of bitmapDst in onDestroy
	 * does nothing more.
	 */
	private void recycleBitMap(Bitmap bitmap){
		if(bitmap != null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}
	
	void outputValue(float[] values, String tag){
		Log.i(tag, values[2]+" "+values[5]);
	}
	
	/**
	 * The service reports a reply with what 1 and an error with what 0; any other what is ignored.
	 */
	private void initNetHandlerAndHttpService(){
		httpService = HttpService.getInstance(this);
		NetHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 1://请求成功
					processHttpResponse(msg);
					break;
				case 0://请求出错
					processHttpError(msg);
					break;
				}
			}
		};
	}
	
	/**
	 * Parses the JSON reply of our request; resultid 1 stores the small and large picture URLs on
	 * the Account and reports success, and anything else reports an upload error.
	 */
	protected void processHttpResponse(Message msg){
		HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
		if (qr != null && qr.requestId == HTTP_NOTIFY_ID)
		{
			UpPictureResultInfo uptResultInfo = JsonUtils.getUpPicResultInfoFromJsonStr((String) qr.result);
			if(uptResultInfo != null && uptResultInfo.getResultid() == 1)//修改头像成功
			{
				String url_s_png = uptResultInfo.getSmall_picture_url();
				String url_l_png = uptResultInfo.getPicture_url();
				
				Account acc = Account.getInstance(ActivityCutPicture.this);
				acc.putValueToAvatarUrl(url_s_png, url_l_png);
				
				((MarketApplication)getApplicationContext()).getImageDownloader();
				
				UIHandler.sendEmptyMessage(MSG_WHAT_UPLOAD_SUCCESS);
			}else{//上传失败
				UIHandler.sendEmptyMessage(MSG_WHAT_UPLOAD_ERROR);
			}
		}
	}
	
	/**
	 * Every error from the service is shown as a network error, with the screen left open.
	 */
	protected void processHttpError(Message msg){
		UIHandler.sendEmptyMessage(MSG_WHAT_UPLOAD_ERROR);
	}
	
	/**
	 * Needs a non-empty ticket and both PNG arrays; otherwise it only logs and sends nothing, and
	 * an empty Base64 result also stops the request.
	 */
	private void startUploadHeadPicture(){
		String ticket = Account.getInstance(ActivityCutPicture.this).getAccountInfo().ticket;
		if(!TextUtils.isEmpty(ticket) && smallimagebytes!= null && bigimagebytes != null){
			String smallB64 = Base64.encodeToString(smallimagebytes, false);
			String bigB64 = Base64.encodeToString(bigimagebytes, false);
			if(TextUtils.isEmpty(smallB64) || TextUtils.isEmpty(bigB64)) return;
			httpService.uploadHeadPicture(ticket, smallB64, bigB64, HTTP_NOTIFY_ID, NetHandler);
		}else{
			Log.e(TAG, "some needed param is null in method startUploadHeadPicture");
		}
	}
	
	private void recycleBytes(byte[] bytes){
	}
}
