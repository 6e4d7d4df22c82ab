/*
 * Shows goods-source entries in a list, with one row per entry holding the release time, the
 * content, a NEW marker and a blacklist count. Each row's phone button scans the entry content for
 * digit runs and offers them in a picker dialog that starts a call. The same picker leads to a
 * second dialog for reporting a number to the blacklist. That dialog is kept open by toggling the
 * private mShowing field of the dialog's superclass through reflection, while a worker thread
 * checks the two inputs and calls GoodsResourceInfoConn.pullBlackList, and only then restores the
 * field and dismisses. The list passed to setAdapter is shared state that the inner adapter reads
 * on every call.
 */
package com.st.msp.client.viewcontroller.goodsresource;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.ConnResult;
import com.st.msp.client.bean.GoodsResourceInfo;
import com.st.msp.client.conn.ConnUtil;
import com.st.msp.client.conn.GoodsResourceInfoConn;
import com.st.msp.client.util.Constants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * 货源信息列表视图
 */
public class GoodsListView extends ListView{
	
	/**
	 * Set by whichever constructor ran; used to inflate rows and the blacklist form, build both
	 * dialogs, start the call activity and show toasts.
	 */
	private Context context;

	public GoodsListView(Context context,AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public GoodsListView(Context context,AttributeSet attrs) {
		super(context,attrs);
		this.context = context;
	}
	
	public GoodsListView(Context context) {
		super(context);
		this.context = context;
	}
	
    /**
     * Backing data for the adapter. getCount dereferences it, so it must be set before the list
     * asks the adapter for its size.
     */
    private List<GoodsResourceInfo> list;

    /**
     * 设置货源数据并绑定列表适配器
     */
    public void setAdapter(List<GoodsResourceInfo> list)
    {
        // Stored by reference; the adapter reads this same list object for counts and rows.
        this.list = list;
        MyListAdapter adapter = new MyListAdapter();
        // The argument is a BaseAdapter, so this resolves to ListView.setAdapter(ListAdapter) and
        // not back to this List overload.
        this.setAdapter(adapter);
    }

    /**
     * 货源列表适配器
     */
    private class MyListAdapter extends BaseAdapter
    {
        private MyListAdapter()
        {

        }

        public int getCount()
        {
            // The row count is exactly the list size, with no filtering.
            return list.size();
        }

        public Object getItem(int pos)
        {
            // Returns null for every position, so row data is reached only through list.get inside
            // getView.
            return null;
        }

        public long getItemId(int pos)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row layout is inflated on each call, so each row gets its own views and its
            // own button listener bound to this position's entry.
            View view = LayoutInflater.from(context).inflate(R.layout.goods_resource_lines, null);
            TextView goodsContent = (TextView)view.findViewById(R.id.goodsContent);
            TextView newFlag = (TextView)view.findViewById(R.id.newflag);
            ImageButton imageButton = (ImageButton)view.findViewById(R.id.phoneBtn);
            final TextView blackListTextView = (TextView)view.findViewById(R.id.blacklistmsg);

            final GoodsResourceInfo info = list.get(position);
            goodsContent.setText(info.getReleaseTime() + "\n" + info.getContent());
            // Only messageType 1 sets the NEW label; other values leave the label as the layout
            // defines it.
            if (info.getMessageType() == 1)
            {
            	newFlag.setText("NEW");
            }
            // The count is shown only when positive; zero or a negative value leaves the label as
            // the layout defines it.
            if(info.getBlackListTime() > 0)
            {
            	blackListTextView.setText("此人电话被" + info.getBlackListTime() + "人拉黑");
            }
            imageButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                	// Pulls phone numbers out of the free-text content. For example, "tel 12345 x
                	// 99" builds tel as "12345,99,", and the picker then lists "12345" and "99".
                	String content = info.getContent();
                	char[] csChars = content.toCharArray();
                	List<Character> phoneList = new ArrayList<Character>();

                	String[] tels = null;
                	String tel = ""; 
                    // Digits and '-' extend the current run, but only digits are stored, so
                    // "138-0013" is kept as "1380013". Any other character ends the run.
                    for (int i = 0; i < csChars.length; i++) 
                    {
	                	//0-9 或 - 组成的电话号，中间出现的号码需要至少5位数字
                    	if(((csChars[i] >= 48) && (csChars[i] <= 57)) || csChars[i] == '-')
                    	{
	                    	if(csChars[i] != '-')
	                    	{
	                    		phoneList.add(csChars[i]);
	                    	}
	                    	// At the last character the pending run is emitted without the
	                    	// five-digit check, so a short tail such as "99" is kept. Content
	                    	// ending in '-' with no pending digits appends a lone comma.
	                    	if(i == (csChars.length - 1))
	                    	{
	                    		for(int j = 0; j < phoneList.size(); j++)
	                    		{
	                    			tel += phoneList.get(j);
	                    		}
	                    		tel += ",";
	                    	}
                    	}
                    	else
                    	{
	                    	// A run ended by any other character is kept only if it has five or
	                    	// more digits. Hyphens are never counted, so "1-2-3-4" followed by a
	                    	// space is dropped.
	                    	if(phoneList.size() >= 5)
	                    	{
	                    		for(int j = 0; j < phoneList.size(); j++)
	                    		{
	                    			tel += phoneList.get(j);
	                    		}
	                    		tel += ",";
	                    	}
                    		// Clearing on every non-number character means the next run always
                    		// starts empty.
                    		phoneList.clear();
                    	}
                	}
                    // The whole comma-joined string is captured for the blacklist request, so the
                    // report carries every number found in the content.
                    final String bltels = tel;
                    if (tel.length() > 0)
                    {
                    	// split drops trailing empty strings, so "12345,99," gives two items. A
                    	// lone "," gives an empty array, which the check below turns into no
                    	// dialog at all.
                    	tels = tel.split(",");
                    }
                    if ((tels != null) && (tels.length > 0))
                    {
                        final String[] finalTels = tels;
                    	AlertDialog.Builder exitDialog = new AlertDialog.Builder(context);
                        exitDialog.setTitle(context.getString(R.string.choice_phone));
                        // which indexes the same array shown here, so it maps directly onto
                        // finalTels.
                        exitDialog.setItems(tels, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // ACTION_CALL places the call directly rather than opening the
                                // dialer, and it needs the CALL_PHONE permission.
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + finalTels[which]));
                                context.startActivity(intent);
                            }
                        });
                        exitDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        // Opens a second dialog with the goods_resource_blacklist form, in which
                        // the user enters a phone and a reason.
                        exitDialog.setPositiveButton("标黑", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                
                                AlertDialog.Builder blackListDialog = new AlertDialog.Builder(context);
                                blackListDialog.setTitle("标注黑名单");
                                
                                // This view shadows the row view; the worker thread below reads
                                // bl_phone and bl_reason from it.
                                final View view = LayoutInflater.from(context).inflate(R.layout.goods_resource_blacklist, null);
                                blackListDialog.setView(view);
                                
                                blackListDialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        try
                                        {
                                            // Sets mShowing back to true, so the dismiss that
                                            // follows a button click goes through. This matters
                                            // after a confirm click has left it false. Failures
                                            // are only printed.
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, true);
                                        } 
                                        catch (Exception e) 
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                blackListDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() 
                                {
                                    public void onClick(final DialogInterface dialog, int which)
                                    {
                                        // 阻止对话框在校验完成前自动关闭
                                        try
                                        {
                                            // With mShowing false, the built-in dismiss after this
                                            // click treats the dialog as already hidden, so the
                                            // form stays on screen while the worker thread runs.
                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                            field.setAccessible(true);
                                            field.set(dialog, false);
                                        } 
                                        catch (Exception e) 
                                        {
                                            e.printStackTrace();
                                        }
                                        
                                        // Validation and the network request run on a new thread.
                                        // Every toast is posted through
                                        // Constants.getCommonHandler() instead of being shown from
                                        // this thread.
                                        new Thread()
                                        {
                                            public void run()
                                            {
                                                GoodsResourceInfoConn conn = new GoodsResourceInfoConn();
                                                boolean exitFlag = true;

                                                String phone = ((TextView)view.findViewById(R.id.bl_phone)).getText().toString().trim();
                                                String reason = ((TextView)view.findViewById(R.id.bl_reason)).getText().toString().trim();
                                                
                                                // The phone is checked before the reason, so when
                                                // both are empty only the phone message appears.
                                                // Either failure leaves exitFlag false, which skips
                                                // the request and keeps the form open for
                                                // correction.
                                                if(phone.length() <= 0)
                                                {
                                                    exitFlag = false;
                                                    Constants.getCommonHandler().post(new Runnable()
                                                    {
                                                        public void run() 
                                                        {
                                                            Toast toast = Toast.makeText(context, "联系方式不能为空！" ,Toast.LENGTH_SHORT);
                                                            toast.show();
                                                        }
                                                    });
                                                }
                                                else
                                                {
                                                	if(exitFlag == true)
                                                	{
	                                                    if(reason.length() <= 0)
	                                                    {
	                                                        exitFlag = false;
	                                                        Constants.getCommonHandler().post(new Runnable()
	                                                        {
	                                                            public void run() 
	                                                            {
	                                                                Toast toast = Toast.makeText(context, "标黑理由不能为空！" ,Toast.LENGTH_SHORT);
	                                                                toast.show();
	                                                            }
	                                                        });
	                                                    }
	                                                    else
	                                                    {
	                                                        exitFlag = true;
	                                                    }
                                                	}
                                                }
                                                
                                                if(exitFlag == true)
                                                {
                                                    // Sends the typed phone and reason together with all
                                                    // numbers extracted from the entry's content.
                                                    final ConnResult result = conn.pullBlackList(phone, reason, bltels);
                                                    
                                                    StringBuilder message = new StringBuilder();
                                                    // Posts a success toast. It is handed to
                                                    // ConnUtil.dealConnResult along with the result and
                                                    // a message builder.
                                                    Runnable successRunnable = new Runnable()
                                                    {
                                                        public void run() 
                                                        {
                                                            Constants.getCommonHandler().post(new Runnable()
                                                            {
                                                                public void run() 
                                                                {
                                                                    Toast toast = Toast.makeText(context, "标黑成功！" ,Toast.LENGTH_SHORT);
                                                                    toast.show();
                                                                }
                                                            });
                                                        }
                                                    };
                                                    final boolean dealOk = ConnUtil.dealConnResult(context, successRunnable, result, message);
                                                    // On failure the toast text is the result object,
                                                    // which is cast to String here.
                                                    if (!dealOk)
                                                    {
                                                        Constants.getCommonHandler().post(new Runnable()
                                                        {
                                                            public void run()
                                                            {
                                                                Toast toast = Toast.makeText(context, (String)result.getResultObject(), Toast.LENGTH_SHORT);
                                                                toast.show();
                                                            }
                                                        });
                                                    }
                                                    
                                                    if ((exitFlag == true) && (dealOk == true))
                                                    {
                                                        try
                                                        {
                                                            // mShowing must be restored to true first; otherwise
                                                            // dismiss still sees the dialog as hidden and leaves
                                                            // it on screen.
                                                            Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
                                                            field.setAccessible(true);
                                                            field.set(dialog, true);
                                                        } 
                                                        catch (Exception e) 
                                                        {
                                                            e.printStackTrace();
                                                        }
                                                        
                                                        dialog.dismiss();
                                                    }
                                                }
                                            }
                                        }.start();
                                    }
                                });
                                blackListDialog.show();
                            }
                        });
                        exitDialog.show();
                    }
                }
            });

            return view;
        }
    }
}
