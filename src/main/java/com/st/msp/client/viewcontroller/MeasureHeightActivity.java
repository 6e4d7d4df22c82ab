/*
 * Shows a full-screen camera preview and turns the orientation sensor's tilt into a ground
 * distance and then an object height, using the user's stored height. The field distanceMode
 * drives the flow. In mode 1 the distance shows in a toast, and the lock button moves to mode 2,
 * where height comes from the change in angle. The save button sets mode 3 for one sensor event,
 * which writes the height into the first free preference slot, "1" or "2". Mode 4 takes a one-time
 * calibration offset. SharedPreferences hold the user height, the offset, the show-heights flag
 * and both saved heights, and comparing the two heights gives a pass or no-pass label.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Measures distance and height with the camera preview and the orientation sensor.
 * SensorEvent.values[1] is the tilt used for the measurement.
 */

public class MeasureHeightActivity extends Activity implements SurfaceHolder.Callback, 
SensorEventListener, View.OnClickListener{


    //横向是 x轴  , 纵向是y轴   Y轴方向
    private float y = 0;
    //distance of the screen to object
    private float mDistance;
    //height of the user
    private float mSelfHeight = (float) 6.5;
    //measurement mode: 1 distance, 2 height locked, 3 save height, 4 calibration
    private int distanceMode = 1;
    /**
     * Preference key for the user's height, read with a default of 1.7 in onCreate and makeDialog.
     */
    private static final String HUMANHEIGHT = "humanHeight";
    private Camera myCamera;
    //预览
    private SurfaceHolder mySurfaceHolder;
    private SurfaceView mySurfaceView;
    //锁定按钮
    private Button mLockButtomBtn, mSettingBtn, mHelpBtn;
    private Button saveHeight,cancelHeight;
    private ImageView imageViewDel1,imageViewDel2;
    //保存的高度和比较结果
    private TextView textSaveHeight1,textSaveHeight2,textSaveHeight3;
    //saved settings and heights
    private SharedPreferences mSharedPref;
    //EditText to input human height
    private EditText mInputHeightET;
    private TextView mInputTv;
    //show the distance information
    private Toast mToast;
    private Toast oToast;
    AlertDialog.Builder settingBuilder = null;
    AlertDialog.Builder helpBuilder = null;
    
    private Button mCalibrationBtn; //水平校准
    private Button mRecoveryBtn;//水平还原
    private Button mViewHeightBtn;//是否显示高度
    private LinearLayout linearSaveHeight,linearSaveHeight1,linearSaveHeight2;
    private Button helpCloseBtn;
    private int ifViewHeight = 0;//0 不显示  1显示
    /**
     * Mode in force before calibration was chosen; the next sensor event in mode 4 restores it.
     */
    private int tempDistanceMode = 0;
    private AlertDialog ad = null;
    private TextView textHelp;
    private boolean tempMode;
    
    NumberFormat formater=DecimalFormat.getInstance(Locale.US);
    
    private SensorManager sensorMgr;
	private Sensor sensor;
	/**
	 * Last absolute tilt seen in mode 1, so it stays frozen at the value from the moment the lock
	 * button was pressed.
	 */
	private float angleDis = 0;//距离求角度
	private float angleHeight = 0; //高度角度
	/**
	 * Set by every sensor event; the timer in onCreate checks it once, 3 seconds after start.
	 */
	boolean ifSupportGravity = false; //是否支持测高功能
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Removes the listener registered in onCreate, so sensor events stop reaching this
    	// activity.
    	sensorMgr.unregisterListener(this);
		System.out.println("Destroy");
    }
    
	
	/**
	 * Inflates the help layout again on each call and rebinds its buttons. The toggle label set
	 * here must match the exact strings that onClick compares for R.id.viewHeight. The dialog is
	 * kept in ad so that helpClose can cancel it.
	 */
	private void makeHelpDialog(){
		LayoutInflater oInflater = LayoutInflater.from(this);
		View view = oInflater.inflate(R.layout.measure_help, null);
		mCalibrationBtn = (Button) view.findViewById(R.id.calibration);
		mCalibrationBtn.setOnClickListener(this);
		mRecoveryBtn = (Button) view.findViewById(R.id.recovery);
		mRecoveryBtn.setOnClickListener(this);
		mViewHeightBtn = (Button) view.findViewById(R.id.viewHeight);
		mViewHeightBtn.setOnClickListener(this);
		if(ifViewHeight == 0)
		{
			mViewHeightBtn.setText("显示高度");			
		}else
		{
			mViewHeightBtn.setText("隐藏高度");	
		}
		
		helpCloseBtn = (Button) view.findViewById(R.id.helpClose);
		helpCloseBtn.setOnClickListener(this);
		textHelp = (TextView) view.findViewById(R.id.helpContent);
		textHelp.setText(R.string.helpcontent);
		helpBuilder.setView(view);
		ad = helpBuilder.create();
		WindowManager.LayoutParams params = ad.getWindow().getAttributes();
		params.gravity = Gravity.TOP;
		ad.getWindow().setAttributes(params);
		ad.show();
	}
    
	/**
	 * The same builder is reused on every call, and setView replaces the earlier view. The field
	 * is prefilled with the stored height and the cursor is placed at its end.
	 */
	private void makeDialog(){
		mToast.cancel();
		LayoutInflater oInflater = LayoutInflater.from(this);
		View view = oInflater.inflate(R.layout.inputheight, null);
		settingBuilder.setTitle(R.string.setting);
		//initView
		mInputHeightET = (EditText) view.findViewById(R.id.heightEdit);
		mInputTv = (TextView) view.findViewById(R.id.inputTv);
		mInputHeightET.setText(""+mSharedPref.getFloat(HUMANHEIGHT, (float) 1.7));
		mInputTv.setText(R.string.input_human_height);
		
		//Selection
		mInputHeightET.setSelection(mInputHeightET.getText().toString().length());
		
		settingBuilder.setView(view);
		settingBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() { 
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	String str = mInputHeightET.getText().toString();
	        	SharedPreferences.Editor editor = mSharedPref.edit();
	        	
	        	// Blank input changes nothing. A valid number is stored and also unlocks: the mode
	        	// goes back to 1, the lock button shows again and the save panel is hidden.
	        	if(str != null && str.trim().length() > 0){
	        		double temp;
	        		try {
	        			temp = Double.valueOf(str);
	        		} catch (NumberFormatException e) {
	        			// Not a number, such as a lone decimal point: the stored height stays, as for blank input.
	        			return;
	        		}
	        		// Rounded to two decimals before storing, e.g. 1.756 becomes 1.76.
	        		mSelfHeight = setFormat(temp);
		        	editor.putFloat(HUMANHEIGHT, mSelfHeight);
		        	distanceMode = 1;
		        	mLockButtomBtn.setText(R.string.lockbuttom);
		        	mLockButtomBtn.setVisibility(View.VISIBLE);
		        	linearSaveHeight.setVisibility(View.INVISIBLE);
	        	}
	        	editor.commit();
	        }
	    });
		settingBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		     }
		});
		settingBuilder.show();		
	}
	

	/**
	 * Removes key "1" or "2" when it exists; any other number matches no loop pass and removes
	 * nothing.
	 */
	private void delSharedPreferByNum(int delNum)
	{
		 
		 SharedPreferences.Editor editor = mSharedPref.edit();
		 for(int i=1; i<=2; i++)
		 {
			 if(i==delNum && mSharedPref.contains(""+delNum))
			 {
				 editor.remove(""+delNum);
				 editor.commit();
			 }
		 }
	}
	
 /** Called when the activity is first created. */  
    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        getWindow().setFlags(  WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN); 
        // requestWindowFeature has to run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
        setContentView(R.layout.measure_height);  

        mSharedPref = getSharedPreferences("heightPrefer",MODE_PRIVATE);
        mSelfHeight = mSharedPref.getFloat(HUMANHEIGHT, (float) 1.7);
        ifViewHeight = mSharedPref.getInt("viewHeight", 0);//查看显示高度，默认不显示0
        //init the SurfaceView
        mySurfaceView = (SurfaceView) findViewById(R.id.mySurfaceView);  
        mySurfaceHolder = mySurfaceView.getHolder(); 
        // The push-buffer type is needed for camera preview on older Android releases.
        mySurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);  
        mySurfaceHolder.setKeepScreenOn(true);
        ////插入监听事件，如果没有打开，就不能正常运行 
       	mySurfaceHolder.addCallback(this);  
       	
       	//init the orientation sensor
 		sensorMgr=(SensorManager)getSystemService(SENSOR_SERVICE);
 		sensor=sensorMgr.getDefaultSensor(Sensor.TYPE_ORIENTATION);// sensor type orientation
 		// Each event recomputes the distance or height, so the fastest rate keeps the readout
 		// current.
 		sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

       	mLockButtomBtn = (Button) findViewById(R.id.lockbuttombtn);
        mLockButtomBtn.setOnClickListener(this);
        
        mSettingBtn = (Button) findViewById(R.id.settingbtn);
        mSettingBtn.setOnClickListener(this);
        
        mHelpBtn = (Button) findViewById(R.id.helpbtn);
        mHelpBtn.setOnClickListener(this);
        
        // A single toast is reused through setText from sensor events, so readings replace each
        // other instead of queueing.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mToast.show();
        //水平校准用
        oToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        
        linearSaveHeight1 = (LinearLayout) findViewById(R.id.linearSaveHeight1);
        linearSaveHeight2 = (LinearLayout) findViewById(R.id.linearSaveHeight2);
        linearSaveHeight = (LinearLayout) findViewById(R.id.linearSaveHeight);
        textSaveHeight1 = (TextView) findViewById(R.id.textSaveHeight1);
        textSaveHeight2 = (TextView) findViewById(R.id.textSaveHeight2);
        textSaveHeight3 = (TextView) findViewById(R.id.textSaveHeight3);
        imageViewDel1 = (ImageView) findViewById(R.id.imageViewDel1);
        imageViewDel2 = (ImageView) findViewById(R.id.imageViewDel2);
        imageViewDel1.setOnClickListener(this);
        imageViewDel2.setOnClickListener(this);
        
        saveHeight = (Button) findViewById(R.id.saveHeight);
        saveHeight.setOnClickListener(this);
        
        cancelHeight = (Button) findViewById(R.id.cancelHeight);
        cancelHeight.setOnClickListener(this);

        settingBuilder = new AlertDialog.Builder(this);
        helpBuilder = new AlertDialog.Builder(this);
        
        refreshSaveData();
        
		System.out.println("onCreate");
        
        // Fixes saved heights to two decimals, e.g. 1.6 becomes "1.60", in the form parseFloat reads back.
        formater.setMaximumFractionDigits(2);
        formater.setMinimumFractionDigits(2);
        formater.setGroupingUsed(false);
        
        // On first run no height is stored yet, so the input dialog opens at once.
        if(!mSharedPref.contains(HUMANHEIGHT))
        {
        	makeDialog();
        }
        
        //判断是否支持重力感应,如果3秒后还是没有调用
        new Timer().schedule(new TimerTask(){

			public void run() {
				if(!ifSupportGravity){
					mToast.setText("当前的手机不支持测高功能!");
					mToast.show();
				}
			}
        }, 3000);

        
    }
    //刷新保存数据
    private void refreshSaveData()
    {
         for(int i=1; i<=2; i++)
         {
        	 if(mSharedPref.contains(""+i))
        	 {

        		 String str=mSharedPref.getString(""+i, ""); 
        		 
        		 if(1 == i)
        		 {
        			 linearSaveHeight1.setVisibility(View.VISIBLE);
        			 if(this.ifViewHeight == 1)
        			 {
        				 textSaveHeight1.setText("货物高度:"+str+"米");
        			 }else
        			 {
        				 textSaveHeight1.setText("货物高度");
        			 }
        			 
        		 }else if(2 == i )
        		 {        			 
        			 linearSaveHeight2.setVisibility(View.VISIBLE); 
        			 if(this.ifViewHeight == 1)
        			 {
        				 textSaveHeight2.setText("比较高度:"+str+"米");
        			 }else
        			 {
        				  textSaveHeight2.setText("比较高度");
        			 }
        		 }
        	 }
         }
         
       	 if(mSharedPref.contains("1") && mSharedPref.contains("2"))
       	 {
			 // The slots hold strings written by formater, e.g. "2.35", which parseFloat reads
			 // back.
			 float heightObject = Float.parseFloat(mSharedPref.getString("1", "0"));
			 float heightVehicle = Float.parseFloat(mSharedPref.getString("2", "0"));			 		 
			 if(heightObject > heightVehicle)
			 {
				 textSaveHeight3.setText("可以通过");				 
			 }else
			 {
				 textSaveHeight3.setText("不能通过");
			 }
			 
			 textSaveHeight3.setVisibility(View.VISIBLE);
       	 }else{
       		textSaveHeight3.setVisibility(View.INVISIBLE); 
       	 }
    }

    
	/**
	 * The back key press finishes the activity and returns false; other keys get the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
	    	finish();
	    } else {
	        result = super.onKeyDown(keyCode, event);
	    }
	    return result;

	}

	/**
	 * Rounds half-up to two places through BigDecimal, e.g. 3.14159 gives 3.14 and 2.5 stays 2.5.
	 */
	private float setFormat(double distance) {
		return (float)(new BigDecimal(distance).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue());
	}
	
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.calibration:
			// The offset is not taken here; the next sensor event takes it in mode 4.
			tempDistanceMode = distanceMode;
			distanceMode = 4;
			break;
			
		case R.id.recovery:
			// Once the key is removed, onSensorChanged reads the offset as its default, 0.
			if(mSharedPref.contains("calibration"))
			{
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.remove("calibration");
				editor.commit();
				oToast.setText("还原成功!");
				oToast.show();
				
			}
			break;
			
		case R.id.viewHeight:
			
			
			// The button's label decides which way to toggle. The new state is stored, and the
			// rows are redrawn to show or hide values.
			if("显示高度".equals(mViewHeightBtn.getText()))
			{
				this.ifViewHeight = 1;
				mViewHeightBtn.setText("隐藏高度");
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putInt("viewHeight", 1);
				editor.commit();
			}else if("隐藏高度".equals(mViewHeightBtn.getText()))
			{
				this.ifViewHeight = 0;
				mViewHeightBtn.setText("显示高度");
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putInt("viewHeight", 0);
				editor.commit();
			}
			
			refreshSaveData();
			break;
			
		case R.id.helpClose:
            if(ad != null){
            	ad.cancel();
            }
			break;
		case R.id.settingbtn:
			makeDialog();
			break;
		
		case R.id.lockbuttombtn:
			
            // Locking works only from mode 1. After it, mDistance and angleDis stop updating and
            // keep their last values.
            if(distanceMode == 1){
                distanceMode = 2;
                mLockButtomBtn.setVisibility(View.INVISIBLE);
                linearSaveHeight.setVisibility(View.VISIBLE);
            }
            
			break;
			
		case R.id.helpbtn:
			makeHelpDialog();//变为ad对话框处理。
			break;
			
			
		case R.id.imageViewDel1:
			linearSaveHeight1.setVisibility(View.INVISIBLE);
			// The loop that saves checks slot 1 first, so the next saved height fills this slot
			// again.
			delSharedPreferByNum(1);
			textSaveHeight3.setVisibility(View.INVISIBLE);
            break;
            
		case R.id.imageViewDel2:
			linearSaveHeight2.setVisibility(View.INVISIBLE);
		    delSharedPreferByNum(2);
			textSaveHeight3.setVisibility(View.INVISIBLE);
		    break;
			
		case R.id.saveHeight:
			// Only flags the save; the next sensor event works out and stores the height.
			if(distanceMode == 2){
                distanceMode = 3;
			}
			break;
			
		case R.id.cancelHeight:
			
			// Returns to live distance mode; any heights already saved stay.
			if(distanceMode == 2){
			    distanceMode = 1;
			    mLockButtomBtn.setVisibility(View.VISIBLE);
			    linearSaveHeight.setVisibility(View.INVISIBLE);
			}
			
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	public void onSensorChanged(SensorEvent arg0) {
		
		// Calibration offset added to the raw pitch, 0 when none is stored.
		float temp = mSharedPref.getFloat("calibration", 0);
		ifSupportGravity = true;
		// E.g. values[1] = -40 with offset 2 gives y = -38, so absY = 38.
		y = arg0.values[1]+temp;//y方向

		float absY = Math.abs(y);
		if(distanceMode == 1) {
			//非锁定状态
			mDistance = setFormat((mSelfHeight-0.1)*Math.tan(Math.PI*absY/180));
			
			mToast.setText(getString(R.string.distanceis) + mDistance + getString(R.string.m));
			
			// The toast shows only while this window has focus, so it does not cover the dialogs.
			if(hasWindowFocus()){
				mToast.show();
			}
			angleDis = absY; //水平连线的角度
		}else if(distanceMode == 2 || distanceMode == 3){
			//锁定状态
			if(hasWindowFocus()){
				mToast.cancel();
			}
			angleHeight = absY;
			// Straight-line distance from the eye to the spot on the ground, e.g. √(1.6² + 1.6²) ≈
			// 2.263 when mDistance is 1.6.
			double lhd = Math.sqrt(Math.pow(mSelfHeight-0.1, 2) + Math.pow(mDistance, 2));//目标高度1的直线距离
			
			double height = 0;
			
			//判断是否存在高度，
            float angle = 180 - angleHeight;
            // Law of sines over the triangle of eye, base and top. If angleHeight is near 0° or
            // 180°, the divisor is near zero and height stays 0. E.g. angleDis 45 and angleHeight
            // 90 give 2.263 × sin 45° / sin 90° ≈ 1.60.
            if(Math.abs(Math.sin(Math.PI*angle/180)) > 0.00000001 ){
				height = lhd*Math.sin(Math.PI*(angleHeight-angleDis)/180)/Math.sin(Math.PI*angle/180);
            }

            if(distanceMode == 3)
            {
            	// Dropping back to mode 2 here means one tap saves exactly one height.
            	distanceMode = 2;//复原,下次存储第二个货车高度
            	
                // E.g. 1.6 becomes "1.60".
                String temp1 = formater.format(height);
            	//存储高度信息
                for(int i=1; i<=2; i++)
            	{
           		 
           	        if(mSharedPref.contains(""+i))
           	        {
           	        	continue;
           	        }else{
           	        	SharedPreferences.Editor editor = mSharedPref.edit();
           	    		editor.putString(""+i, temp1);
           	        	editor.commit();
           	        	
           	  			 if(1 == i)
           	  			 {
           	   			     linearSaveHeight1.setVisibility(View.VISIBLE);
           	   			     if(this.ifViewHeight == 1)
           	   			     {
                				 this.textSaveHeight1.setText("货物高度:"+temp1+"米");
           	   			     }else
           	   			     {
           	   			    	 this.textSaveHeight1.setText("货物高度");
           	   			     }
           	   			 }else if(2 == i )
           	   			 {        			 
           	   				 linearSaveHeight2.setVisibility(View.VISIBLE);        			 
           	   				 if(this.ifViewHeight == 1)
           	   				 {
                   				 textSaveHeight2.setText("比较高度:"+temp1+"米");
           	   				 }else
           	   				 {
           	   					 textSaveHeight2.setText("比较高度");
           	   				 }
           	   			 }
           	   			 
           	        	 break;
           	        }
            	}
                
                
                // Same comparison as in refreshSaveData, run again because a slot may have just
                // been filled.
                if(mSharedPref.contains("1") && mSharedPref.contains("2"))
                {
        			 float heightObject = Float.parseFloat(mSharedPref.getString("1", "0"));
        			 float heightVehicle = Float.parseFloat(mSharedPref.getString("2", "0"));			 		 
        			 if(heightObject > heightVehicle)
        			 {
        				 textSaveHeight3.setText("可以通过");				 
        			 }else
        			 {
        				 textSaveHeight3.setText("不能通过");
        			 }        			 
        			 textSaveHeight3.setVisibility(View.VISIBLE);
                       
        		 }else{
        			 textSaveHeight3.setVisibility(View.INVISIBLE);
        		 }
                 
            }
		}else if(distanceMode == 4)
		{     //校准水平角度
			// The earlier mode comes back on this same event, so calibration never lasts past one
			// event.
			distanceMode = tempDistanceMode;//复原前面状态（距离模式或者高度模式）
			// Stores the negated pitch, so the current pose reads 0 from now on. E.g. values[1] =
			// 3.5 stores -3.5.
			float temp1 = -arg0.values[1];//旋转角度取反
			if(!mSharedPref.contains("calibration"))
			{
				 SharedPreferences.Editor editor = mSharedPref.edit();
  		    	 editor.putFloat("calibration", temp1);    		    	
  		    	 editor.commit();
			}else
			{
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.remove("calibration");
	    	    editor.putFloat("calibration", temp1);
	    	    editor.commit();
			}
            oToast.setText("水平校准成功!");
            oToast.show();
		}
		
	}

	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {

	}

	public void surfaceCreated(SurfaceHolder holder) {

		 //是创建相机对象并开启预览功能的好地方
        try {
        	// 摄像头图像旋转90度
            myCamera = Camera.open();
            Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay(); 
            myCamera.getParameters().setPreviewSize(display.getWidth(), display.getHeight());
            myCamera.setDisplayOrientation(90);
            myCamera.setPreviewDisplay(holder);
            myCamera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
		
	}

	
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (myCamera != null) {
            // Clears the callback, stops and releases the camera for other users, then sets the
            // field to null so a repeat call does nothing.
            myCamera.setPreviewCallback(null);
            myCamera.stopPreview();
            myCamera.release();
            myCamera = null;
        }
	}
}
