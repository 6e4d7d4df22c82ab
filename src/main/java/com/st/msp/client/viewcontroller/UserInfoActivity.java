/*
 * Shows the home screen after sign-in: a greeting, a panel chosen by the current user's type, and
 * a list of the latest announcements grouped by message type. Network calls run on background
 * threads. Each call's result goes through ConnUtil.dealConnResult, and the view updates are then
 * posted to the shared handler from Constants. The announcement lists are rebuilt on each load and
 * copied into a fresh adapter, which also marks unread, recent items as new. Pressing back twice
 * in a row finishes all tracked activities, logs out and ends the process.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.AnnouncementContent;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.TruckInfo;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.conn.AnnouncementConn;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.TruckInfoConn;
import com.st.msp.client.conn.UserInfoConn;
import com.st.msp.client.record.NewFlagRecord;
import com.st.msp.client.util.Constants;
import com.st.msp.client.util.Tools;
import com.st.msp.client.viewcontroller.announcement.AnnouncementDetailActivity;
import com.st.msp.client.viewcontroller.announcement.AnnouncementListActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoActivity extends Activity {

	private static final String TAG = "UserInfoActivity";
	
	private Context context;
	
	/**
	 * Set only when the fleet owner's truck count loads; while false, onResume builds the
	 * user-type panel again.
	 */
	private boolean loadUserInfoSuccess;
	
	private static final int DEFAULT_POINT_BACKKEY_COUNT = 0;

	/**
	 * Back presses since the last resume; 1 shows a warning, 2 or more exits.
	 */
	private int pointBackKeyCount;
	
	/**
	 * One entry per group: the first announcement seen of each message type, whose type labels the
	 * group header.
	 */
	private List<AnnouncementContent> announcementTitleData;
	/**
	 * Parallel to announcementTitleData: index i holds every announcement of that group's type, in
	 * the order the server returned them.
	 */
	private List<List<AnnouncementContent>> announcementData;

	private ExpandableListView announcement_expandable_listview;
	
	private TextView load_announcement_info;
	
	private Button refrush_announcement;
	
	/**
	 * Guards announcementLoad so a second call made while a request is running starts no second
	 * thread; cleared in the posted UI step.
	 */
	private boolean announcementLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registers this activity so the exit path can finish it with finishAll.
		MyActivityManager.getSingleTon().addActivity(this);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.user_info);
		
		loadUserInfoSuccess = false;
		
		context = this;
		
		CommonWidgetInit.setCommonTitleBackBtVisibility(this, View.GONE);
		
		announcementLoading = false;
		
		// Starts the first announcement load, which sets announcementLoading; the announcementLoad
		// call in the first onResume then returns at once.
		announcementInit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Resetting here means the two presses needed to exit must come within one visit to this
		// screen.
		pointBackKeyCount = DEFAULT_POINT_BACKKEY_COUNT;
		
		// Called before the greeting reads Constants.CurrentUser, which checkUserTypeAndShow also
		// switches on.
		Constants.getUserType(this);
		
		userInfoViewInit();
		
		// An office user never sets loadUserInfoSuccess, so that panel's listeners are set up
		// again on each resume.
		if(!loadUserInfoSuccess) {
			checkUserTypeAndShow();
		}
		
		announcementLoad();
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pointBackKeyCount++;
			switch (pointBackKeyCount) {
			case 1:
				Toast.makeText(this,getString(R.string.another_point_backkey_will_exit_app),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				// Activities are finished first, then logout and System.exit(0) run on a new
				// thread, off the thread handling the key.
				MyActivityManager.getSingleTon().finishAll();
				new Thread() {
					public void run() {
						UserInfoConn.logout();
						System.exit(0);
					}
				}.start();

				break;
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	private void userInfoViewInit() {
		TextView userInfoView = (TextView)findViewById(R.id.user_info);
		userInfoView.setText("您好："+Constants.CurrentUser.getUserChineseName()+"，欢迎您回来！");
	}
	
	private void checkUserTypeAndShow() {
		// Any other user type shows neither panel.
		switch(Constants.CurrentUser.getUserType()) {
		case UserInfo.FLEET_OWNER:
			FleetOwnerViewInit();
			break;
		case UserInfo.OFFICE_USER:
			OfficeUserViewInit();
			break;
		}
	}
	private void FleetOwnerViewInit(){
		View parentView = findViewById(R.id.fleet_owner);
		parentView.setVisibility(View.VISIBLE);
		
		final TextView infoView = (TextView)parentView.findViewById(R.id.info);
		// The truck list is fetched off the UI thread, and the info text is updated only in the
		// posted runnable.
		new Thread() {
			@Override
			public void run() {
				TruckInfoConn trackInfoConn = new TruckInfoConn();
				final ConnResult connResult = trackInfoConn.getFleetOwnerTruckList();
				
				final StringBuilder message = new StringBuilder();
				// Builds the success text from the truck list: with 3 trucks, message becomes
				// "您当前有在网车辆3辆".
				Runnable successRunnable = new Runnable(){

					@Override
					public void run() {
						@SuppressWarnings("unchecked")
						List<TruckInfo> trackList = (List<TruckInfo>)connResult.getResultObject();
						
						message.append("您当前有在网车辆").append(trackList.size()).append("辆");
						
					}
					
				};
				// On failure, message keeps whatever dealConnResult left in it, and that text is
				// toasted below.
				final boolean isSuccess = ConnUtil.dealConnResult(UserInfoActivity.this, successRunnable, connResult, message);
				Constants.getCommonHandler().post(new Runnable() {
					
					@Override
					public void run() {
						if(!isSuccess) {
							Toast.makeText(UserInfoActivity.this, message.toString(), Toast.LENGTH_SHORT).show();
							infoView.setText(getString(R.string.load_error));
							// Tapping the error text calls FleetOwnerViewInit again, which starts
							// a new fetch and also sets the button listener again.
							infoView.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									infoView.setText(getString(R.string.getting));
									FleetOwnerViewInit();
								}
							});
						} else {
							infoView.setText(message.toString());
							loadUserInfoSuccess = true;
						}
					}
				});
			}
		}.start();
		
		
		Button get_fleet_list_bt = (Button)parentView.findViewById(R.id.get_fleet_list);
		get_fleet_list_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this,MainActivity.class);
				// REORDER_TO_FRONT brings a running MainActivity forward rather than stacking a
				// new one; the INDEX extra tells it which screen to open.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(MainActivity.INDEX, MainActivity.TRACKSLIST_ACTIVITY);
				UserInfoActivity.this.startActivity(intent);
			}
		});
		
	}
	
	/**
	 * Each button opens MainActivity with a different INDEX value; nothing here is loaded from the
	 * network.
	 */
	private void OfficeUserViewInit(){
		View parentView = findViewById(R.id.office_user);
		parentView.setVisibility(View.VISIBLE);
		
		Button search_truck_bt = (Button)parentView.findViewById(R.id.search_truck);
		search_truck_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(MainActivity.INDEX, MainActivity.SEARCH_ACTIVITY);
				UserInfoActivity.this.startActivity(intent);
			}
		});
		
		Button check_equipment_online_bt = (Button)parentView.findViewById(R.id.check_equipment);
		check_equipment_online_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(MainActivity.INDEX, MainActivity.EQUIPMENTCHECK_ACTIVITY);
				UserInfoActivity.this.startActivity(intent);
			}
		});
		
		Button track_truck_bt = (Button)parentView.findViewById(R.id.track_truck);
		track_truck_bt.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this,MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(MainActivity.INDEX, MainActivity.TRACK_TRUCK_ACTIVITY);
				UserInfoActivity.this.startActivity(intent);
			}
		});
	}
	
	private void announcementInit(){
		announcementData = new ArrayList<List<AnnouncementContent>>();
		announcementTitleData = new ArrayList<AnnouncementContent>();
		announcement_expandable_listview = (ExpandableListView)findViewById(R.id.announcement_expandable_listview);
		load_announcement_info = (TextView)findViewById(R.id.load_announcement_info);
		refrush_announcement = (Button)findViewById(R.id.refrush_announcement);
		refrush_announcement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				announcementLoad();
			}
		});
		
		// Loading starts before the child click listener is attached.
		announcementLoad();
		//进入程序设置新公告的记录值
		//初始化记录文件对象
		final NewFlagRecord nfr = new NewFlagRecord(this);	
		// Opening a child records its id as read; its new mark stays on screen until a later load
		// rebuilds the lists.
		OnChildClickListener onChildClickListener= new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Read from the shown adapter, as a running load refills the activity's lists.
				int msgId = ((AnnouncementContent)parent.getExpandableListAdapter().getChild(groupPosition, childPosition)).getMessageId();
				//进入消息细节将对应的消息加入到旧消息中
				nfr.setMsgOldflag(msgId);
				AnnouncementDetailActivity.goToAnnouncementDetailActivity(context, msgId);
				return false;
			}
		};
		
		announcement_expandable_listview.setOnChildClickListener(onChildClickListener);
	}
	
	private void announcementLoad(){
		// A call made while loading is ignored, so a tap on refresh during a request does nothing.
		if(!announcementLoading){
			announcementLoading = true;
			
			// Loading text and a hidden refresh button appear only when nothing has been shown
			// yet; a reload keeps the old list visible.
			if(announcementData.size()==0){
				load_announcement_info.setText(R.string.loading_announcement);
				refrush_announcement.setVisibility(View.GONE);
			}
			
			new Thread() {
				public void run() {
					final StringBuilder message = new StringBuilder();
					final ConnResult finalResult = AnnouncementConn.getLatestMessages(); 
					Runnable successRunnable = new Runnable(){
	
						@SuppressWarnings("unchecked")
						@Override
						public void run() {
							List<AnnouncementContent> resultList = (List<AnnouncementContent>)finalResult.getResultObject();
							
							// An empty result returns before the lists are cleared, so the posted
							// step builds the adapter from the previous data.
							if(resultList.size()==0){
								return;
							}
							
							//设置新公告标记
							NewFlagRecord record = new NewFlagRecord(UserInfoActivity.this);
							// Read ids are stored as one comma-separated string: "12,,7" gives the
							// keys "12" and "7", and blank pieces are skipped.
							String[] oldIds = record.getMsgOldIds().split(",");
							Map<String, Integer> idMap = new HashMap<String, Integer>();
							for(int i=0;i<oldIds.length;i++){
								if(oldIds[i]!=null && oldIds[i].trim().length()>0){
									// Integer.parseInt throws on any piece that is not a whole
									// number.
									idMap.put(oldIds[i], Integer.parseInt(oldIds[i]));
								}
							}
							//----------------------------为了解决刷新时重复数据的问题----------------------------------
							announcementTitleData.clear();
							announcementData.clear();
							//-------------------------------------------------------------------------------------
							Map<String,Integer> map = new HashMap<String, Integer>(); 
							for(AnnouncementContent announcementContent:resultList) {
								// The date check reads the title's last 11 characters; a shorter
								// title has no date and is not marked new.
								String title = announcementContent.getTitle();
								//标题末尾日期在给定月份范围内且未读过的为新公告
								if(title.length() >= 11 && Tools.inTheGivenMonth(title.substring(title.length()-11),2)&& !idMap.containsKey(""+announcementContent.getMessageId())){
									//标记新消息
									announcementContent.setNewFlag(true);
									
								}
								
								// Groups by message type in first-seen order: types A, B, A give
								// titles [A1, B2] and groups [[A1, A3], [B2]].
								Integer index = map.get(announcementContent.getMessageType());
								List<AnnouncementContent> group = null;
								// A new type gets the next group index and a fresh list, so the
								// old lists an adapter still holds are never changed.
								if(index==null) {
									index = announcementTitleData.size();
									
									announcementTitleData.add(announcementContent);
									
									group = new ArrayList<AnnouncementContent>();
									
									announcementData.add(group);
									
									map.put(announcementContent.getMessageType(), index);
								} else {
									group = announcementData.get(index);
								}

								group.add(announcementContent);
							}
							
						}
		        		
		        	};
		        	final boolean isSuccess = ConnUtil.dealConnResult(UserInfoActivity.this, successRunnable, finalResult, message);
		        	
					// Runs after every request, successful or not, so announcementLoading is
					// always cleared.
					Constants.getCommonHandler().post(new Runnable() {
						public void run() {
							if(isSuccess){
								//初始化公告显示信息
								AnnouncementAdapter adapter = new AnnouncementAdapter(announcementTitleData,announcementData);
								
								// A fresh adapter copies the current lists, so the next load can
								// clear and refill them while this one is shown.
								announcement_expandable_listview.setAdapter(adapter);
								
								// Every group is expanded, so all titles show without a tap.
								for(int i=0;i<announcementTitleData.size();i++) {
									announcement_expandable_listview.expandGroup(i);
								}
								
								announcement_expandable_listview.setVisibility(View.VISIBLE);
							}else {
								// On failure with data already shown, the old list stays and no
								// error text appears.
								if(announcementData.size()==0){
									announcement_expandable_listview.setVisibility(View.GONE);
									load_announcement_info.setText(R.string.announcement_load_error);
									refrush_announcement.setVisibility(View.VISIBLE);
								}
							}
							
							announcementLoading = false;
						}
					});
				}
			}.start();
		}
	}
	
	/**
	 * Backs the announcement list: groups are message types and children are the announcements of
	 * that type.
	 */
	private class AnnouncementAdapter extends BaseExpandableListAdapter {
		private List<AnnouncementContent> announcementTitleData = new ArrayList<AnnouncementContent>();
		private List<List<AnnouncementContent>> announcementData;
		
		public AnnouncementAdapter(List<AnnouncementContent> announcementTitleData,
				List<List<AnnouncementContent>> announcementData) {
			// Copies the outer lists, so the activity's later clear and refill leave this
			// adapter's groups in place.
			this.announcementTitleData.addAll(announcementTitleData);
			this.announcementData = new ArrayList<List<AnnouncementContent>>();
			this.announcementData.addAll(announcementData);
			
		}
		
		public int getGroupCount() {
			return announcementTitleData.size();
		}
		
		public int getChildrenCount(int groupPosition) {
			return announcementData.get(groupPosition).size();
		}
		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}
	
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return announcementData.get(groupPosition).get(childPosition);
		}
	
		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}
	
		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}
	
		@Override
		public boolean hasStableIds() {
			return false;
		}
	
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView,final ViewGroup parent) {
			if(convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.announcement_groups_item, null);
			}
			
			final AnnouncementContent announcementContent = announcementTitleData.get(groupPosition);
			
			TextView title = (TextView)convertView.findViewById(R.id.title);
			// The group header shows the message type, taken from the group's first announcement.
			title.setText(announcementContent.getMessageType());
			
			TextView see_more = (TextView)convertView.findViewById(R.id.see_more);
			see_more.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Passes the group's message type to the full list screen under the key
					// "messageType".
					Intent intent = new Intent(context,AnnouncementListActivity.class);
					intent.putExtra("messageType", announcementContent.getMessageType());
					
					UserInfoActivity.this.startActivity(intent);
				}
			});
			
			return convertView;
		}
	
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, 
				final ViewGroup parent) {
	
			// A recycled row is reused as is; both text fields are set below, whatever it held
			// before.
			if(convertView == null)
				convertView = LayoutInflater.from(context).inflate(
						R.layout.announcement_childs_item, null);
			
			final AnnouncementContent announcementContent = announcementData.get(groupPosition).get(childPosition);

			TextView title = (TextView)convertView.findViewById(R.id.title);
			TextView titleNewFlag = (TextView)convertView.findViewById(R.id.newmsgflag);
			// Shows a bold red "新" on items marked new during the last load.
			if(announcementContent.isNewFlag()) {
				titleNewFlag.setText(Html.fromHtml("<font color='red'><b>新</b></font>"));
			} else {
				//复用的视图可能还带着上一条的新标记
				titleNewFlag.setText("");
			}
			title.setText(announcementContent.getTitle());
			
			return convertView;
			
		}
	
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	
	}

}
