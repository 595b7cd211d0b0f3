/*
 * Asks the user to confirm using mobile data, with a "don't remind again" checkbox that starts
 * checked. OK stores true under "ty_usingdataflowtip_ifshow" when the box is checked and returns
 * RESULT_OK. Cancel returns RESULT_CANCELED, and both buttons finish, so a caller started for
 * result learns the choice in onActivityResult.
 */
package com.evnelia.market.activity.warning;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.market.util.CountUtils;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.PreferenceUtil;

public class ActivityWarningDataFlow extends Activity implements
        View.OnClickListener {

    /**
     * Assigned in setupViews and read in onClick, so onClick depends on setupViews having run in
     * onCreate.
     */
    CheckBox checkbox;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalUtil.setStartFromActivity();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_warning);

        setupViews();
    }
    

    private void setupViews() {

    	Log.w("chendy", "ActivityWarningDataFlow setupViews");
        ((TextView) findViewById(R.id.dlg_title)).setText(R.string.ty_use_datatip_title);
        TextView msg = (TextView) findViewById(R.id.dlg_msg);
        
        String msg_str = getString(R.string.ty_use_datatip_msg);
        msg.setText(msg_str);
        
        checkbox = (CheckBox) findViewById(R.id.dlg_checkbox);
        // The listener only logs. The box's state matters only when OK is pressed, where it is
        // read directly.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				Log.w("chendy", "onCheckedChanged isChecked=" + isChecked);
			}
		});
        
        TextView checkInfo = (TextView) findViewById(R.id.dlg_checkbox_info);
        checkInfo.setText(R.string.ty_use_datatip_notalarm);
        checkbox.setVisibility(View.VISIBLE);
        checkInfo.setVisibility(View.VISIBLE);
        // Pre-checked, so pressing OK without touching the box stops future prompts.
        checkbox.setChecked(true);//默认是不再提示

        Button okButton = (Button) findViewById(R.id.dlg_btn_2);
        okButton.setText(R.string.ok);
        Button cancelButton = (Button) findViewById(R.id.dlg_btn_1);
        cancelButton.setText(R.string.cancel);
        
        okButton.requestFocus();
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    protected void onResume() {
        GlobalUtil.setScreenOrientation(this);

        super.onResume();
        CountUtils.onResume(this);
    }

    protected void onPause() {
        super.onPause();
        CountUtils.onPause(this);
    }


    public void onClick(View v) {
    	
        int id = v.getId();
        if (id == R.id.dlg_btn_2) {
        	Log.w("chendy", "ActivityWarningDataFlow onClick " + checkbox.isChecked());
        	// An unchecked box writes nothing, so a true value stored earlier is never set back to
        	// false here.
        	if (checkbox.isChecked()){
        		PreferenceUtil.putBoolean(this, "ty_usingdataflowtip_ifshow", checkbox.isChecked());
        	}
            setResult(Activity.RESULT_OK);
        } else if(id == R.id.dlg_btn_1) {
        	// Leaving with the back key skips both branches, so the caller gets the Activity
        	// default of RESULT_CANCELED.
        	setResult(Activity.RESULT_CANCELED);
        }

        finish();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.w("chendy", "ActivityWarningDataFlow onKeyDown");
        return super.onKeyDown(keyCode, event);
    }
}
