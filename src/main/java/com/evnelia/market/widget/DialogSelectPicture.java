/*
 * Presents a two-choice dialog with a pictures entry and a capture entry, each a TextView driven
 * by raw touch events rather than click listeners. Pressing an entry turns its text white. Lifting
 * the finger turns it black, runs the matching OnButtonSelected callback if one was set, and
 * dismisses the dialog. onCreate binds the views, sets both to the released look and then installs
 * the touch listeners. Callbacks can be set at any time before the finger lifts.
 */
package com.evnelia.market.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;

public class DialogSelectPicture extends Dialog {
    
    private final int DEFAULT_SMALL_PIC_LEFT = 40;
    
    TextView tv_pictures;
    TextView tv_capture;
    Resources res;
    OnButtonSelected button1Selected;
    OnButtonSelected button2Selected;
    
    /**
     * Bounds passed to the pressed camera drawable in onCaptureTvTouchDown.
     */
    Rect bound = new Rect();

    public DialogSelectPicture(Context context, int theme) {
        super(context, theme);
    }

    public DialogSelectPicture(Context context) {
        // Only this constructor enables cancel on outside touch; the theme constructor leaves the
        // Dialog default.
        this(context, R.style.head_picture_dlg_style);
        setCanceledOnTouchOutside(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.tips_select_headpicture);
        tv_capture = (TextView) findViewById(R.id.picupload_tv_from_capture);
        tv_pictures = (TextView) findViewById(R.id.picupload_tv_from_pictures);
        res = getContext().getResources();
        
        // Puts both entries in the released, black-text state before any touch arrives.
        onPicturesTvTouchUp();
        onCaptureTvTouchUp();
        
        addAction();

    }

    private void addAction() {
        tv_pictures.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP from a
                // second finger also match these cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    onPicturesTvTouchDown();
                    break;
                }
                
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    onPicturesTvTouchUp();
                    
                    // The callback is optional; with none set, lifting the finger just restores
                    // the colour and dismisses.
                    if (button1Selected != null)
                        button1Selected.onSelected();
                    
                    dismiss();
                    break;
                }
                    
                }
                // Returning true consumes every event, including DOWN, which lets this listener
                // keep receiving the later UP of the same gesture.
                return true;
            }
        });
        
        tv_capture.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN: {
                    onCaptureTvTouchDown();
                    break;
                }
                
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP: {
                    onCaptureTvTouchUp();
                    
                    if (button2Selected != null)
                        button2Selected.onSelected();
                    
                    dismiss();
                    break;
                }
                    
                }
                return true;
            }
        });
    }
    
    private void onPicturesTvTouchDown() {
        tv_pictures.setTextColor(Color.WHITE);
    }
    
    private void onPicturesTvTouchUp() {
        tv_pictures.setTextColor(Color.BLACK);
    }
    
    private void onCaptureTvTouchDown() {
        tv_capture.setTextColor(Color.WHITE);                    
        
        //当按下拍照时改变拍照图标
        Drawable camera = getContext().getResources().getDrawable(R.drawable.picupload_camerapress);
        // A Drawable given to setCompoundDrawables must already have bounds, because that method
        // does not size it.
        camera.setBounds(bound);
        tv_capture.setCompoundDrawables(camera, null, null, null);
    }
    
    private void onCaptureTvTouchUp() {
        tv_capture.setTextColor(Color.BLACK);
    }

    public void setButton1Selected(OnButtonSelected button1Selected) {
        this.button1Selected = button1Selected;
    }

    public void setButton2Selected(OnButtonSelected button2Selected) {
        this.button2Selected = button2Selected;
    }

    /**
     * A callback with no arguments; which entry fired is known only from which setter registered
     * it.
     */
    public interface OnButtonSelected {
        void onSelected();
    }


}
