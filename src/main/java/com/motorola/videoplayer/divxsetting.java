/*
 * Shows a DivX registration or deregistration screen chosen by the status that
 * DivxLib.isDeviceActived returns. onCreate builds one of three screens. Each builder records the
 * current screen in divx_setting_status and wires its buttons to onClick. onClick either finishes
 * or steps from the activated screen to the deregistration screen, and from there to the
 * registration screen. onRestart queries the status again and switches to the activated screen
 * when the status is 0 and that screen is not showing.
 */
package com.motorola.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.arcsoft.DivxLib.DivxLib;

import java.util.Locale;

public class divxsetting extends Activity implements View.OnClickListener{
	private static final String TAG = "divxsetting_player";
	private static final int NEVER_REGI_UI = 0;
	private static final int ACTI_REGI_UI = 1;
	private static final int NOACTI_REGI_UI = 2;

	private Button btn_deregi_1st_ok;
	private Button btn_deregi_1st_cancel;
	private Button btn_deregi_2nd_ok;
	private Button btn_deregi_2nd_cancel;
	private Button btn_regi_acti_ok;

	private DivxLib dvxlib;
	
	/**
	 * Read only by onRestart, to avoid rebuilding the activated screen when it is already showing.
	 */
	private int divx_setting_status = NEVER_REGI_UI;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Log.d(TAG,"divxsetting:OnCreate");
		
		dvxlib = new DivxLib();
		
		 Log.d(TAG,"divxsetting:OnCreate callDivxLib");
		
		 int ret_value=dvxlib.isDeviceActived();
		 
		 Log.d(TAG,"divxsetting:OnCreate isDeviceActived");
		 
		 // A status of 5 shows the registration screen, 0 the activated screen, and any other
		 // value the deregistration screen.
		 if(ret_value==5)
		 {
			 never_registered_ui();
		 }
		 else if(ret_value==0)
		 {
			 activated_status_ui();
		 }
		 else
		 {
			 notactivated_status_ui() ;
		 }
	}
	protected void onDestroy() {
		super.onDestroy();
		
		Log.d(TAG,"divxsetting:onDestroy");
	};

	protected void onPause() {
		super.onPause();
		Log.d(TAG,"divxsetting:onPause");
	};
	
	protected void onStop() {
		super.onStop();
		
		Log.d(TAG,"divxsetting:onStop");
	};
	
	protected void onRestart() {
		super.onRestart();
		 // Uses the instance created in onCreate; onRestart runs only after onStop, so onCreate
		 // has already run.
		 int ret_value=dvxlib.isDeviceActived();
		 if(ret_value==0&&divx_setting_status!=ACTI_REGI_UI)
		 {
			 activated_status_ui();
		 }
	};
	
	private void never_registered_ui()
	{
		// The Korean locale gets its own layout; the activated screen has only one layout.
		if(Locale.getDefault().equals(Locale.KOREA)){
			setContentView(R.layout.divx_setting_kor);
		}else{
			setContentView(R.layout.divx_setting);
		}
		
		StringBuffer regcode = new StringBuffer();
		divx_setting_status = NEVER_REGI_UI;
		btn_regi_acti_ok = (Button)findViewById(R.id.btn_ok);
		btn_regi_acti_ok.setOnClickListener(this);
		
		TextView  regi_code = (TextView)findViewById(R.id.regi_code_xxx);
		// The code arrives in the buffer, which gets a leading space before display; on a nonzero
		// result the error code is shown instead.
		int rtCode = dvxlib.GetRegisterCode(regcode);
		if (rtCode == 0)
		{
			regcode.insert(0,' ');
			regi_code.setText(regcode);
		}
		else
		{
			regcode.insert(0,' ');
			regi_code.setText("Register failed, errorCode=" + rtCode);
		}
	}
	private void activated_status_ui()
	{
		setContentView(R.layout.divx_deregi_1st);
		
		divx_setting_status = ACTI_REGI_UI;
		btn_deregi_1st_ok = (Button)findViewById(R.id.btn_ok_1st_deregi);
		btn_deregi_1st_ok.setOnClickListener(this);
		
		btn_deregi_1st_cancel = (Button)findViewById(R.id.btn_cancel_1st_deregi);
		btn_deregi_1st_cancel.setOnClickListener(this);
	}
	private void notactivated_status_ui()
	{
		if(Locale.getDefault().equals(Locale.KOREA)){
			setContentView(R.layout.divx_deregi_2nd_kor);
		}else{
			setContentView(R.layout.divx_deregi_2nd);
		}
		
		StringBuffer deregcode = new StringBuffer();
		divx_setting_status = NOACTI_REGI_UI;
		btn_deregi_2nd_ok = (Button)findViewById(R.id.btn_ok_2nd_deregi);
		btn_deregi_2nd_ok.setOnClickListener(this);
		btn_deregi_2nd_cancel = (Button)findViewById(R.id.btn_cancel_2nd_deregi);
		btn_deregi_2nd_cancel.setOnClickListener(this);
		
		TextView  regi_code = (TextView)findViewById(R.id.deregi_code_xxx);
		
		int ret_value = dvxlib.isDeviceActived();
		// A deregistration code is fetched only for status 0 or 2; any other status shows a fixed
		// message.
		if( ret_value == 0 || ret_value == 2 ){
			int rtCode = dvxlib.GetDeRegisterCode(deregcode);
		       
			if (rtCode == 0)
			{
				deregcode.insert(0,' ');
				regi_code.setText(deregcode);
			}
			else
			{
				deregcode.insert(0,' ');
				regi_code.setText("Deregister failed, errorCode=" + rtCode);
			}
		}else{
			regi_code.setText("Device had not Actived!");
		}
	}
	
	/**
	 * Buttons are matched by identity; buttons of screens not yet built are null and cannot match
	 * a clicked view.
	 */
	public void onClick(View v) {
		if(v==btn_regi_acti_ok){
			finish();
		}else if(v==btn_deregi_1st_ok){
			notactivated_status_ui();
		}else if(v==btn_deregi_2nd_ok){
			never_registered_ui();
		}else if(v==btn_deregi_1st_cancel){
			finish();
		}else if(v==btn_deregi_2nd_cancel){
			finish();
		}
	}
}
