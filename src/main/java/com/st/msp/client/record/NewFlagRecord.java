/*
 * Stores a boolean flag that defaults to true and a comma-separated list of message ids in a
 * private preferences file. setMsgOldflag appends an id only if it is absent and keeps the list at
 * no more than 50 ids by dropping the oldest.
 */
package com.st.msp.client.record;

import android.content.Context;
import android.content.SharedPreferences;

public class NewFlagRecord {
	private SharedPreferences.Editor editor;
	private SharedPreferences sp;
	
	private static final String RECORD_NAME = "NewFlagRecord";
	private static final String GRFLAG = "grflag";
	private static final String MSGOLDIDS = "msgOldIds";

	public NewFlagRecord(Context context) {
		sp = context.getSharedPreferences(RECORD_NAME,Context.MODE_PRIVATE);
		editor = sp.edit();
	}
	
	public boolean getGrflag() {
		return sp.getBoolean(GRFLAG, true);
	}

	public void setGrflag(boolean grflag) {
		editor.putBoolean(GRFLAG, grflag);
		editor.commit();
	}

	public String getMsgOldIds() {
		return sp.getString(MSGOLDIDS, "");
	}
	
	public void setMsgOldflag(int msgOldId) {
		String []ids = getMsgOldIds().split(",");
		String oldIds = "";
		for(int i=0;i<ids.length;i++){
			// Each non-blank entry is parsed, so a non-numeric entry throws NumberFormatException.
			if(ids[i].trim().length()>0&&Integer.parseInt(ids[i].trim())==msgOldId){
				return;
			}
		}
		// Runs one step past the end so the last pass appends the new id; e.g. "1,2" plus 3 gives
		// "1,2,3", and an empty list plus 3 gives "3".
		for(int i=0;i<=ids.length;i++){
			if(ids.length>=50&&i==0){
				continue;// 已满50个时去掉最早的一个
			}
			if(oldIds.length()>0){
				oldIds += ",";
			}
			if(i==ids.length){
				oldIds += msgOldId;
			}else{
				oldIds += ids[i];
			}
		}
		
		editor.putString(MSGOLDIDS, oldIds);
		editor.commit();
	}
}
