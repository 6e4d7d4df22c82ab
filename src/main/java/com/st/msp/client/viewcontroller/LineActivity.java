/*
 * Shows goods listings for one route passed in the launching intent and keeps polling a server for
 * newer ones while auto-receive is on. onCreate picks one of three layouts from the intent's
 * result code and may start an UpdateThread. Each poller loops until stopFlag is set or a newer
 * poller replaces it in updateThread; it puts fresh listings first, moves the record's id flag to
 * the largest id seen and plays a sound. The settings dialog pauses polling, checks and stores the
 * refresh window and interval, then either reloads the whole list through ChangeListThread or
 * resumes polling. Worker threads make list and view changes only by posting them through the
 * handler from Constants.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.GoodsResourceInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.GoodsResourceInfoConn;
import com.st.msp.client.record.GoodsResourceLineRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.goodsresource.GoodsListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LineActivity extends Activity{
	
	/**
	 * Rebound each time a layout is inflated into the changeplace container, since the old list
	 * view leaves with the old layout.
	 */
	private GoodsListView listView;
	/**
	 * Newest first: each poll puts freshly received listings ahead of the ones already held.
	 */
	private List<GoodsResourceInfo> goodsList;
	private ProgressDialog progressDialog;
	private String startPlace;
	private String endPlace;
	/**
	 * Holds the id flag, the refresh window in minutes and the poll interval in seconds that the
	 * queries and the settings dialog read and write.
	 */
	private GoodsResourceLineRecord goodsResourceLineRecord;
	/**
	 * Tells a poller whether the no-goods layout must be swapped for the list layout before new
	 * listings are shown.
	 */
	private boolean haveGoodsResources = false;
	/**
	 * Shared stop signal: true pauses every poller at its next loop check; it is set when settings
	 * open, when auto-receive is turned off and in onDestroy.
	 */
	private boolean stopFlag = false;
	/**
	 * The one poller allowed to run; older threads see they are no longer current and leave their
	 * loop.
	 */
	private volatile UpdateThread updateThread;
	
	private SoundPool sp;  
	/**
	 * Sound id returned by SoundPool.load, played when a poll brings new listings.
	 */
	private int voiceId;  
	
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.goods_resource_infos);
        CommonWidgetInit.setCommonTitle(this, "货源信息");
        CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.VISIBLE);
        
        goodsList = new ArrayList<GoodsResourceInfo>();
        
        Bundle b = this.getIntent().getExtras();  //得到传过来的bundle 
        List<GoodsResourceInfo> gris  = null;
        
		// The list travels as the first element of a parcelable array list; if that array is
		// missing or empty, gris stays null and goodsList stays empty.
		ArrayList goodsPal = b.getParcelableArrayList("goodsList");
		if(goodsPal != null && goodsPal.size() > 0){
			gris = (List<GoodsResourceInfo>)goodsPal.get(0);
			goodsList.addAll(gris);
		}
		
		goodsResourceLineRecord = new GoodsResourceLineRecord(LineActivity.this);
		
		this.startPlace = b.getString("startPlace");
		this.endPlace = b.getString("endPlace");
        
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		
		try {  
			// A load failure is only printed, which leaves the screen without its notification
			// sound.
			AssetFileDescriptor afd = this.getAssets().openFd("4314.wav");
			sp = new SoundPool(3, AudioManager.STREAM_SYSTEM, 5);
			voiceId = sp.load(afd,0); 
			afd.close();
		}catch (Exception e) {  
			e.printStackTrace();  
		}
        
		int resultcode = b.getInt("result"); 
        
		// Code 1 shows the list layout; with code 2 the no-goods layout appears but the passed
		// listings are still shown, each with message type 0. Any other code shows a message
		// layout and starts no poller.
		if(resultcode == 1){
			initHaveGoodsResourceViews();
			listView.setAdapter(gris);
			new UpdateThread().start();
		}else if(resultcode == 2){
			initNoGoodsResourceViews();
			// Message type 0 clears a listing's new marker, the same reset pollers apply to held
			// listings before adding a fresh batch.
			for(int i = 0; i < gris.size(); i++){
				gris.get(i).setMessageType(0);
			}
			listView.setAdapter(gris);
			new UpdateThread().start();
		}else{
			LinearLayout line = (LinearLayout) findViewById(R.id.changeplace);
			LinearLayout msgLine = (LinearLayout)LayoutInflater.from(LineActivity.this).inflate(
					R.layout.his_nothave_goods_resources_msginfo, null);
			line.removeAllViews();
			line.addView(msgLine);
		}
		
        
		initListener();
        
    }

    //有货源布局

	private void initHaveGoodsResourceViews() {
		// Recorded so a poller swaps layouts only while the no-goods layout is showing.
		haveGoodsResources = true;
		LinearLayout changePlace = (LinearLayout) findViewById(R.id.changeplace);
		LinearLayout havegoodsResource = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.have_goods_resource, null);
		// Clearing the container drops whichever layout was there, so the list view found below is
		// the one now on screen.
		changePlace.removeAllViews();
        changePlace.addView(havegoodsResource);
		listView = (GoodsListView) havegoodsResource.findViewById(R.id.activity_good);
		listView.setCacheColorHint(Color.TRANSPARENT);
	}
	
	//无货源布局

	private void initNoGoodsResourceViews() {
		haveGoodsResources = false;
		LinearLayout changePlace = (LinearLayout) findViewById(R.id.changeplace);
		LinearLayout nothavegoodsResource = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.nothave_goods_resources, null);
		changePlace.removeAllViews();
        changePlace.addView(nothavegoodsResource);
		listView = (GoodsListView) nothavegoodsResource.findViewById(R.id.activity_good);
		TextView text = (TextView) nothavegoodsResource.findViewById(R.id.noticeplace);
		// The notice takes a quarter of the display height, e.g. 480 pixels on a display 1920
		// pixels high.
		int h = this.getWindowManager().getDefaultDisplay().getHeight()*1/4;
		text.setHeight(h);
		
		Date date = new Date(); 
		Calendar cal = Calendar.getInstance(); 
		cal.setTime(date); 
		
		// On Saturday or Sunday the notice says there are no listings at the weekend; on other
		// days it quotes the stored refresh window in minutes.
		if ((cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) || 
		  (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)) { 
		    text.setText("今天是周末，没有货源信息哟！"); 
		} else { 
			GoodsResourceLineRecord r = new GoodsResourceLineRecord(LineActivity.this);
			text.setText("亲，近" + r.getRefleshTime() + "分钟内无货源信息。请不要离开，如有新货源会马上通知您！"); 
		}
		
		listView.setCacheColorHint(Color.TRANSPARENT);
	}
	
	private void initListener(){
		
		// The refresh button's label doubles as the auto-receive state: while it reads the start
		// label, auto-receive is off and no poller should resume.
		final Button btn = (Button) findViewById(R.id.goods_refresh);
		Button setBtn = (Button)findViewById(R.id.goods_set);
		setBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				
				// Polling is paused while the settings dialog is open. Cancel or a valid OK
				// resumes it when auto-receive is on (a changed refresh time through the reload).
				stopFlag = true;
				
				AlertDialog.Builder exitDialog=new AlertDialog.Builder(LineActivity.this);
				exitDialog.setTitle("接收设置");
				TableLayout view = (TableLayout) getLayoutInflater().inflate(
						R.layout.goods_resource_set, null);
				final EditText refleshtime = (EditText) view.findViewById(R.id.reflesh_time);
				final EditText reflesh = (EditText) view.findViewById(R.id.reflesh);
				refleshtime.setText(""  + goodsResourceLineRecord.getRefleshTime());
				reflesh.setText(""  + goodsResourceLineRecord.getReflesh());
				exitDialog.setView(view);
				exitDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						//先阻止对话框自动关闭，再验证输入
						try {
							  // Clearing the dialog's private mShowing flag, found by reflection
							  // on its superclass, keeps the dialog open after this click so bad
							  // input can be corrected; if the field cannot be reached, the error
							  // is only printed.
							  Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							  field.setAccessible(true);
							  // 将mShowing变量设为false，对话框不会随按钮点击关闭
							  field.set(dialog, false);
						} catch (Exception e) {
							e.printStackTrace();
					    }
						String rt = refleshtime.getText().toString();
						String ref = reflesh.getText().toString();
						StringBuffer sb = new StringBuffer();
						boolean rtFlag = false;
						boolean refFlag = false;
						boolean changeFlag = false;
						// The refresh window must be one to nine digits and no more than 30, so 0
						// through 30 pass; the nine-digit limit keeps parseInt in int range, so 45
						// and 1234567890 are both rejected.
						if(rt == null || rt.trim().length() == 0){
							sb.append("刷新时间请填写30以内的数字，建议为10分钟" + "\n");
						}else if(!rt.matches("\\d{1,9}") || Integer.parseInt(rt) > 30){
							sb.append("刷新时间请填写30以内的数字，建议为10分钟" + "\n");
						}else{
							rtFlag = true;
							// Only a changed window needs a full reload, since the queries use the
							// window.
							if(Integer.parseInt(rt) != goodsResourceLineRecord.getRefleshTime()){
								changeFlag = true;
							}
							
						}
						// The poll interval must be 10 through 120 seconds; each failed field adds
						// one line to the toast.
						if(ref == null || ref.trim().length() == 0){
							sb.append("刷新频率请填写10-120以内的数字，建议为10秒" + "\n");
						}else if(!ref.matches("\\d{1,9}") || (Integer.parseInt(ref) > 120) || (Integer.parseInt(ref) < 10)){
							sb.append("刷新频率请填写10-120以内的数字，建议为10秒" + "\n");
						}else{
							refFlag = true;
						}
						
						// On bad input mShowing stays false, so the dialog stays open and stopFlag
						// stays true until OK succeeds or Cancel is pressed.
						if((!rtFlag) || (!refFlag)){
							Toast.makeText(LineActivity.this, 
									sb.toString(), Toast.LENGTH_SHORT).show();
						}else{
							// Restoring mShowing lets the dialog close after this click; both
							// values are stored before any thread started below reads them.
							try {
								  Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								  field.setAccessible(true);
								  // 将mShowing变量恢复为true，使对话框可以关闭
								  field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							goodsResourceLineRecord.setRefleshTime(Integer.parseInt(rt));
							goodsResourceLineRecord.setReflesh(Integer.parseInt(ref));
							
						}
						// changeFlag is set only when the window was valid, so with a valid
						// interval a changed window reloads through ChangeListThread, which
						// decides about resuming itself; an unchanged window resumes polling only
						// if auto-receive is on.
						if(changeFlag && refFlag){
							new ChangeListThread().start();
						}else if(rtFlag && refFlag && !"开始自动接收货源".equals(btn.getText())){
							// As after Cancel, polling goes on while auto-receive is on.
							stopFlag = false;
							new UpdateThread().start();
						}
					}
					
				});
				exitDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// mShowing is restored in case an earlier invalid OK left it false, so
						// that dismiss can close the dialog.
						try {
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							// 将mShowing变量恢复为true，使对话框可以关闭
							field.set(dialog, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
						// Cancel keeps polling paused only while auto-receive is off; otherwise a
						// new poller starts and replaces any earlier one.
						if("开始自动接收货源".equals(((Button) findViewById(R.id.goods_refresh)).getText())){
							stopFlag = true;
						}else{
							stopFlag = false;
							new UpdateThread().start();
						}
					}
					
				});
				exitDialog.create();
				exitDialog.show();
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Starting clears stopFlag and launches a poller; stopping sets stopFlag, so the
				// running poller ends only when it next checks, up to one interval later.
				if ("开始自动接收货源".equals(btn
						.getText())) {
					stopFlag = false;
					btn.setText("关闭自动接收货源");
					new UpdateThread().start();
				} else {
					stopFlag = true;
					btn.setText("开始自动接收货源");
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		// A poller that is sleeping leaves its loop as soon as it wakes and sees the flag.
		stopFlag = true;
		if(sp != null){
			sp.release();
		}
		super.onDestroy();
	}

	
	
	
	/**
	 * Background poller that repeats the new-listings query every interval while it stays current
	 * and unstopped.
	 */
	private class UpdateThread extends Thread{  
		/**
		 * Registering in the constructor, before start, makes this thread current at once, so a
		 * replaced poller exits even if it wakes before this one runs.
		 */
		UpdateThread(){
			// The newest poller replaces any earlier one, which ends when it next checks.
			updateThread = this;
		}
        @Override  
        public void run() {  
			while(!stopFlag && updateThread == this){
				final GoodsResourceInfoConn conn = new GoodsResourceInfoConn();
				// Asks for listings newer than the stored id flag within the refresh window; the
				// query runs on this worker thread.
				final ConnResult result = conn.queryNewSourceofGoods(
						goodsResourceLineRecord.getIdflag(), startPlace, endPlace, 
						goodsResourceLineRecord.getRefleshTime());
				final StringBuilder message = new StringBuilder();
				
				// 成功执行之后
				Runnable successRunnable = new Runnable() {
					public void run() {
						final List<GoodsResourceInfo> goodsLs = (List<GoodsResourceInfo>) result
								.getResultObject();
						Constants.getCommonHandler().post(new Runnable() {
	
							public void run() {
								if (goodsLs != null && goodsLs.size() > 0) {
									// Earlier listings lose their new marker before the fresh ones
									// are placed in front of them.
									for(int i = 0; i < goodsList.size(); i++){
										goodsList.get(i).setMessageType(0);
									}
	
								    // The largest id becomes the next query's id flag: ids 15, 22
								    // and 18 give 22. Starting at 0 means a batch of only
								    // non-positive ids sets the flag to 0.
								    int maxId = 0;
									
									for(int i = 0; i < goodsLs.size(); i++){
										if(goodsLs.get(i).getId() > maxId){
											maxId = goodsLs.get(i).getId();
										}
									}
									goodsResourceLineRecord.setIdflag(maxId);
									
									// Appending the held list to the fresh one puts new listings
									// first: fresh [A, B] and held [C] give [A, B, C].
									goodsLs.addAll(goodsList);
									goodsList = goodsLs;
									if(!haveGoodsResources){
										initHaveGoodsResourceViews();
									}
									listView.setAdapter(goodsList);
									sp.play(voiceId, 1, 1, 1, 0 ,1);// 播放新货源提示音
	
								} else {
									// An empty or null batch adds the empty-result text to the
									// shared message and leaves the list untouched.
									message.append(getString(R.string.result_list_is_zero));
								}
							}
						});
					}
				};
				ConnUtil.dealConnResult(LineActivity.this, successRunnable, result,
						message); 
				
				try {
					// The interval is stored in seconds, so 10 through 120 becomes 10,000 to
					// 120,000 ms; an interrupt is only printed, and the loop then checks its
					// conditions again.
					sleep(goodsResourceLineRecord.getReflesh()*1000);
					// 每隔reflesh秒刷新一次
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}  
    
        }  
	}  
	
	/**
	 * One-shot reload after the refresh window changes: it replaces the whole list instead of
	 * adding to it, and picks the layout from the result code.
	 */
	private class ChangeListThread extends Thread{  
        @Override  
        public void run() {  
        	final GoodsResourceInfoConn conn = new GoodsResourceInfoConn();
			final ConnResult result = conn.queryHisSourceofGoods(startPlace,
					endPlace, goodsResourceLineRecord.getRefleshTime());
			final StringBuilder message = new StringBuilder();
			
			// 成功执行之后
			Runnable successRunnable = new Runnable() {
				public void run() {
					final List<GoodsResourceInfo> goodsLs = (List<GoodsResourceInfo>) result
							.getResultObject();
					Constants.getCommonHandler().post(new Runnable() {

						public void run() {
							if (goodsLs != null && goodsLs.size() > 0) {

							    int maxId = 0;
								
								for(int i = 0; i < goodsLs.size(); i++){
									if(goodsLs.get(i).getId() > maxId){
										maxId = goodsLs.get(i).getId();
									}
								}
								// As in the poller, the largest id becomes the id flag, so later
								// polls ask only for listings after the reloaded ones.
								goodsResourceLineRecord.setIdflag(maxId);
								
								goodsList = goodsLs;
								// Result code 1 shows the list layout; any other code shows the
								// no-goods notice along with the returned listings.
								if (result.getResultCode() == 1) {
									initHaveGoodsResourceViews();
									listView.setAdapter(goodsList);
								} else {
									initNoGoodsResourceViews();
									listView.setAdapter(goodsList);
								}

							} else {
								message.append(getString(R.string.result_list_is_zero));
							}
						}
					});
				}
			};
			// When dealConnResult reports failure, the container is replaced by the message layout
			// saying the route has no listings.
			boolean r = ConnUtil.dealConnResult(LineActivity.this, successRunnable, result,
					message); 
			if(!r){
				Constants.getCommonHandler().post(new Runnable() {
					public void run() {
						LinearLayout line = (LinearLayout) findViewById(R.id.changeplace);
						LinearLayout msgLine = (LinearLayout)LayoutInflater.from(LineActivity.this).inflate(
								R.layout.his_nothave_goods_resources_msginfo, null);
						line.removeAllViews();
						line.addView(msgLine);
					}
				});
			}
				
			// Resuming depends on the refresh button label, as after Cancel; the new poller may
			// start before the posted list update has run.
			if("开始自动接收货源".equals(((Button) findViewById(R.id.goods_refresh)).getText())){
				stopFlag = true;
			}else{
				stopFlag = false;
				new UpdateThread().start();
			}
        }  
	}  
	
}
