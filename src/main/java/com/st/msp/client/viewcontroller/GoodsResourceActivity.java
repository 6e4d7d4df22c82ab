/*
 * Searches goods listings between a start place and an end place. On creation it shows a warning
 * built from the launching intent's msg extra. It also fills a grid with remembered routes from
 * GoodsResourceLineRecord and fetches total and same-day listing counts on a worker thread. The
 * add button queries listings for the typed route using the record's refresh time, then opens
 * LineActivity with the results. If the route is new, it is appended to the record and the grid is
 * redrawn. Routes are kept as two parallel comma-joined strings, one for start places and one for
 * end places, and index i in each names one route.
 */
package com.st.msp.client.viewcontroller;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.GoodsResourceInfo;
import com.st.msp.client.bean.TextInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.GoodsResourceInfoConn;
import com.st.msp.client.record.GoodsResourceLineRecord;
import com.st.msp.client.util.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsResourceActivity extends Activity {
	private GridView grid = null;
	private EditText st = null;
	private EditText end = null;
	private Button btn = null;
	private ImageButton changeBtn = null; //起始地对换
	private GoodsResourceLineRecord goodsResourceLineRecord = null;
	private ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.goods_resource_main);
		CommonWidgetInit.setCommonTitle(this, getString(R.string.goods_resource));
		CommonWidgetInit.setCommonTitleBackBtVisibility(this,View.VISIBLE);
		btn = (Button) this.findViewById(R.id.line_add);
		grid = (GridView)this.findViewById(R.id.lines);
		changeBtn = (ImageButton) findViewById(R.id.changeStartEnd);
		st = (EditText) this.findViewById(R.id.startPlace);
		end = (EditText) this.findViewById(R.id.endPlace);
		// The launching intent must carry extras, or getExtras returns null and this line throws.
		// A missing msg string is concatenated as the text "null".
		String msg=getIntent().getExtras().getString("msg");
		TextView warnMsg=(TextView)findViewById(R.id.goods_resource_warnMsg);
		 warnMsg.setText(getString(R.string.goods_resource_message1)+msg+"\n");
		goodsResourceLineRecord = new GoodsResourceLineRecord(this);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		initLines();
		
	    // The counts request runs off the UI thread, and its view changes are posted to the common
	    // handler.
	    new Thread(){
	    	public void run() {
	    		GoodsResourceInfoConn conn=new GoodsResourceInfoConn();
	    		final ConnResult result=conn.querySourceofGoodsNum();
	    		Runnable successRunnable = new Runnable() {
	    			public void run() {
		    			final TextInfo textInfo =(TextInfo)result.getResultObject();
		    			
		    			Constants.getCommonHandler().post(new Runnable() {
		    				@Override
		    				public void run() {
		    					LinearLayout lay=(LinearLayout)findViewById(R.id.goodssource_list);
		    					LinearLayout goodsResource=(LinearLayout)LayoutInflater.from(GoodsResourceActivity.this).inflate(R.layout.goods_resource_firstpage, null);
		    					TextView txt=(TextView)goodsResource.findViewById(R.id.goodsResource);
	  						// The returned text is split on '-'. For example, "120-8" shows 120
	  						// total and 8 for today, in bold red via Html.fromHtml. Text without a
	  						// hyphen throws on index 1.
	  						String newMessageInfo="总货源数："+"<font color='red'><b>"+textInfo.getText().split("-")[0]+"</b></font>"+"条  当天货源数：<font color='red'><b>"+textInfo.getText().split("-")[1]+"</b></font>"+"条 ";
		    				txt.setText(Html.fromHtml(newMessageInfo));
		    					// Each successful response appends one inflated block to
		    					// goodssource_list.
		    					lay.addView(goodsResource);  
		    				}
		    			});
	    			}
	    		};
	    		ConnUtil.dealConnResult(GoodsResourceActivity.this, successRunnable, result, new StringBuilder());
	    	}
	    }.start();
		initListeners();
	}
	
	

	/**初始化路径列表数据**/
	private void initLines(){
		// Rebuilds the grid from the stored record. Both strings are split on commas and paired by
		// index, so the end list must have at least as many entries as the start list.
		String startPlaceStr = goodsResourceLineRecord.getStartPlace();
		String endPlaceStr = goodsResourceLineRecord.getEndPlace();
		String startPlaces[] = startPlaceStr.split(",");
		String endPlaces[] =endPlaceStr.split(",");
		// split never returns null. It returns an empty array only when the string consists solely
		// of commas, and in that case nothing is drawn.
		if(startPlaces!=null&&startPlaces.length>0)
		{
			// When both first entries are blank, there are no saved routes. removePlace is called
			// with empty strings, and the grid is left unchanged.
			if(startPlaces[0].trim().length()==0&&endPlaces[0].trim().length()==0)
			{
				goodsResourceLineRecord.removePlace("", "");
			}
			else
			{
				List<Map<String,Object>> items = new ArrayList<Map<String,Object>>();
				//检测多余的路径数据
				if(startPlaces.length>6){
					String startP="";
					String endP="";
					for(int i=startPlaces.length-6;i<startPlaces.length;i++){
						// A comma precedes every kept entry except the first, which restores the
						// same comma-joined format.
						if(i>startPlaces.length-6){
							startP+=",";
							endP+=",";
						}
						startP+=startPlaces[i];
						endP+=endPlaces[i];
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("startPlace", startPlaces[i]);
						map.put("endPlace", endPlaces[i]);
						items.add(map);
					}
					goodsResourceLineRecord.setStartPlace(startP);
					goodsResourceLineRecord.setEndPlace(endP);
				}else{
					for(int i=0;i<startPlaces.length;i++){
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("startPlace", startPlaces[i]);
						map.put("endPlace", endPlaces[i]);
						items.add(map);
					}
				}
				// The map keys startPlace and endPlace bind to the two text views of each grid
				// cell.
				SimpleAdapter adapt=new SimpleAdapter(this,items,R.layout.goods_resource_lines_item,new String[]{"startPlace","endPlace"},new int[]{R.id.line_startPlace,R.id.line_endPlace});
				grid.setAdapter(adapt);
			}
		}
	}

	private void initListeners(){
		EditText startText = (EditText) findViewById(R.id.startPlace);
		EditText endText = (EditText) findViewById(R.id.endPlace);
		// Both fields share one listener that hides the hint while the field has focus and
		// restores it on blur.
		startText.setOnFocusChangeListener(mOnFocusChangeListener);
		endText.setOnFocusChangeListener(mOnFocusChangeListener);
		
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText startText = (EditText) findViewById(R.id.startPlace);
				EditText endText = (EditText) findViewById(R.id.endPlace);
				// Both texts are read before either is written, so the swap loses neither value.
				String startPlace = startText.getText().toString();
				String endPlace = endText.getText().toString();
				startText.setText(endPlace);
				endText.setText(startPlace);
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				EditText startText = (EditText) findViewById(R.id.startPlace);
				EditText endText = (EditText) findViewById(R.id.endPlace);
				final String startPlace =startText.getText().toString();
				final String endPlace = endText.getText().toString();
				// A search needs at least one non-empty place, and two equal places are rejected
				// below.
				if((startPlace!=null&&startPlace.length()>0)||(endPlace!=null&&endPlace.length()>0))
				{
					if(startPlace!=null&&startPlace.equals(endPlace))
					{
						Toast.makeText(GoodsResourceActivity.this, getString(R.string.startPlace_and_endPlace_cannot_be_same), Toast.LENGTH_SHORT).show();
					}
					else
					{
						progressDialog.show();
						new Thread() {
							public void run() {
								GoodsResourceInfoConn conn = new GoodsResourceInfoConn();
								// A separate record instance is created here only to read the
								// refresh time sent with the query.
								final ConnResult result = conn.queryHisSourceofGoods(startPlace,endPlace,new GoodsResourceLineRecord(GoodsResourceActivity.this).getRefleshTime());
								final StringBuilder message = new StringBuilder();
								Runnable successRunnable = new Runnable() {
									public void run() {
										@SuppressWarnings("unchecked")
										final List<GoodsResourceInfo> goodsList = (List<GoodsResourceInfo>)result.getResultObject();
										Constants.getCommonHandler().post(new Runnable() {
											public void run() {
												if(goodsList!=null&&goodsList.size()>0)
												{
													// The largest listing id is saved as the record's
													// idflag. For example, ids 5, 12 and 9 store 12. If
													// no id is above zero, 0 is stored.
													int maxId=0;
													for(int i=0;i<goodsList.size();i++){
														if(goodsList.get(i).getId()>maxId){
															maxId=goodsList.get(i).getId();
														}
													}
													goodsResourceLineRecord.setIdflag(maxId);
													Intent intent = new Intent(GoodsResourceActivity.this,LineActivity.class);
													Bundle data = new Bundle();
													// The whole result list becomes the single element
													// of an outer list stored under goodsList.
													ArrayList ls=new ArrayList();
													ls.add(goodsList);
													data.putString("startPlace", startPlace);
													data.putString("endPlace", endPlace);
													data.putInt("result", result.getResultCode());
													data.putParcelableArrayList("goodsList", ls);
													intent.putExtras(data);
													startActivity(intent);
												}
												else
												{
													message.append(getString(R.string.result_list_is_null));
												}
											}
										});
										
									}
								};
								// On a non-empty result, the success runnable posts the
								// LineActivity launch; on an empty list, it appends the
								// empty-result text to message from the handler.
								ConnUtil.dealConnResult(GoodsResourceActivity.this, successRunnable, result, message);
								Constants.getCommonHandler().post(new Runnable() {
									@Override
									public void run() {
										//更新记录路径
										String startPlaceRecord = goodsResourceLineRecord.getStartPlace();
										String endPlaceRecord = goodsResourceLineRecord.getEndPlace();
										String startPlaces[] = startPlaceRecord.split(",");
										String endPlaces[] =endPlaceRecord.split(",");
										// A route counts as stored only when both trimmed places
										// match at the same index. For example, stored "a,b" and
										// "c,d" with search b to d matches at index 1.
										boolean hasFlag = false;
										for(int i=0;i<startPlaces.length;i++)
										{
											if(startPlace.trim().equals(startPlaces[i].trim())&&endPlace.trim().equals(endPlaces[i].trim()))
											{
												hasFlag=true;
												break;
											}
										}
										if(!hasFlag)
										{
											// If nothing is stored yet, the route becomes the
											// first entry. Otherwise each side is appended after a
											// comma. An empty place is stored as one space because
											// split drops trailing empty strings, and a lost entry
											// would misalign the two lists.
											if(startPlaceRecord.trim().length()<=0&&endPlaceRecord.trim().length()<=0)
											{
												goodsResourceLineRecord.setStartPlace(startPlace);
												goodsResourceLineRecord.setEndPlace(endPlace);
											}
											else
											{
												if(startPlace!=null&&startPlace.length()>0)
												{
													goodsResourceLineRecord.setStartPlace(goodsResourceLineRecord.getStartPlace()+","+startPlace);
												}
												else
												{
													goodsResourceLineRecord.setStartPlace(goodsResourceLineRecord.getStartPlace()+","+" ");
												}
												if(endPlace!=null&&endPlace.length()>0)
												{
													goodsResourceLineRecord.setEndPlace(goodsResourceLineRecord.getEndPlace()+","+endPlace);
												}
												else
												{
													goodsResourceLineRecord.setEndPlace(goodsResourceLineRecord.getEndPlace()+","+" ");
												}
											}
											
										}
										// Redrawing also trims the record back to its last six
										// routes.
										initLines();
										// Any text in message shows a toast and opens LineActivity
										// with only the route and the result code, without
										// goodsList.
										if(message.length()>0)
										{
											Toast.makeText(GoodsResourceActivity.this, message.toString(), Toast.LENGTH_SHORT).show();
											Intent intent = new Intent(GoodsResourceActivity.this, LineActivity.class);
											Bundle data = new Bundle();
											data.putString("startPlace",startPlace);
											data.putString("endPlace", endPlace);
											data.putInt("result", result.getResultCode());
											intent.putExtras(data);
											startActivity(intent);
										}
									}
								});
								
								// Cancels the dialog right after posting, without waiting for the
								// posted UI work to run.
								progressDialog.cancel();
							}
						}.start();
					}
				}
				else
				{
					Toast.makeText(GoodsResourceActivity.this, getString(R.string.startPlace_and_endPlace_cannot_be_null), Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// SimpleAdapter reports an item's position as its id. This picks the same route
				// the grid shows, as long as the record still matches the grid, which initLines
				// keeps in step.
				int index = (int)id;
				String startPlaceStr = goodsResourceLineRecord.getStartPlace();
				String endPlaceStr = goodsResourceLineRecord.getEndPlace();
				System.out.println("startPlaceStr:"+startPlaceStr);
				System.out.println("endPlaceStr:"+endPlaceStr);
				String startPlaces[] = startPlaceStr.split(",");
				String endPlaces[] =endPlaceStr.split(",");
				
				EditText startText = (EditText) findViewById(R.id.startPlace);
				EditText endText = (EditText) findViewById(R.id.endPlace);
				startText.setText(startPlaces[index]);
				endText.setText(endPlaces[index]);
			}
		});
		
	}
	private View.OnFocusChangeListener mOnFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Restoring from the tag on blur assumes the field gained focus first. Reading the
			// hint on focus requires the hint to be non-null.
			EditText textView = (EditText)v;
			if(hasFocus){//这里表示获取焦点了
				String text = textView.getHint().toString();
				textView.setTag(text);//存进Tag，失去焦点时恢复
				textView.setHint("");//设为空白，不含任何文字hint
			}else{//这里表示失去焦点了
				String text = textView.getTag().toString();//通过getTag()获取到之前存进去的数据
				textView.setHint(text);
			}
		}
	};
	
}
