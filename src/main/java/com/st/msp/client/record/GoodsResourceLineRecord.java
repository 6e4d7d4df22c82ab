/*
 * Persists goods-resource line settings in a private SharedPreferences file: an npo flag, two
 * refresh integers that default to 10, an integer id that defaults to 0, and start and end places
 * kept as two parallel comma-separated strings. Every setter writes through the one editor made in
 * the constructor and commits at once. removePlace relies on the two place strings staying
 * index-aligned, so entry i of the start list pairs with entry i of the end list.
 */
package com.st.msp.client.record;

import android.content.Context;
import android.content.SharedPreferences;

public class GoodsResourceLineRecord {

	private SharedPreferences.Editor editor;
	private SharedPreferences sp;

	private static final String RECORD_NAME = "GoodsResourceLineRecord";

	private static final String NPOFLAG = "npoflag";
	private static final String REFLESHTIME = "refleshTime";
	private static final String REFLESH = "reflesh";
	private static final String STARTPLACE = "startPlace";
	private static final String ENDPLACE = "endPlace";
	/**
	 * Used only as an in-memory marker inside removePlace, so an entry whose stored text equals
	 * this value is dropped as well.
	 */
	private static final String DELFLAG = "delflag";// 删除标志
	private static final String IDFLAG = "idflag";

	public GoodsResourceLineRecord(Context context) {
		sp = context.getSharedPreferences(RECORD_NAME, Context.MODE_PRIVATE);
		editor = sp.edit();
	}

	public boolean getNpoFlag() {
		return sp.getBoolean(NPOFLAG, false);
	}

	public void setNpoFlag(boolean npoFlag) {
		editor.putBoolean(NPOFLAG, npoFlag);
		editor.commit();
	}

	public int getRefleshTime() {
		return sp.getInt(REFLESHTIME, 10);
	}

	public void setRefleshTime(int refleshTime) {
		editor.putInt(REFLESHTIME, refleshTime);
		editor.commit();
	}

	public int getReflesh() {
		return sp.getInt(REFLESH, 10);
	}

	public void setReflesh(int reflesh) {
		editor.putInt(REFLESH, reflesh);
		editor.commit();
	}

	public String getStartPlace() {
		return sp.getString(STARTPLACE, "");
	}

	public void setStartPlace(String startPlace) {
		editor.putString(STARTPLACE, startPlace);
		editor.commit();
	}

	public String getEndPlace() {
		return sp.getString(ENDPLACE, "");
	}

	public void setIdflag(int id) {
		editor.putInt(IDFLAG, id);
		editor.commit();
	}

	public int getIdflag() {
		return sp.getInt(IDFLAG, 0);
	}
	
	public void setEndPlace(String endPlace) {
		editor.putString(ENDPLACE, endPlace);
		editor.commit();
	}

	/**
	 * Removes every pair whose start and end both match; e.g. start "A,B,A" and end "X,Y,X",
	 * removing (A,X), leaves "B" and "Y". The end list must have at least as many entries as the
	 * start list.
	 */
	public void removePlace(String startPlace, String endPlace) {
		String[] startPlaces = getStartPlace().split(",");
		String[] endPlaces = getEndPlace().split(",");
		
		// First pass only marks matches, so the arrays keep their length and indexes stay paired.
		for(int i=0;i<startPlaces.length;i++){
			if(startPlaces[i].equals(startPlace)&&(endPlaces[i].equals(endPlace))){
				startPlaces[i] = DELFLAG;
				endPlaces[i]=DELFLAG;
			}
		}
		
		StringBuffer startSb = new StringBuffer();
		StringBuffer endSb = new StringBuffer();
		// Second pass rebuilds both strings from unmarked entries; an empty stored string splits
		// into one empty entry and is written back empty.
		for (int i = 0; i < startPlaces.length; i++) {
			if(DELFLAG.equals(startPlaces[i])||DELFLAG.equals(endPlaces[i])){
				
			}else{
				// 只在保留的路径之间加分隔符
				if (startSb.length() > 0 || endSb.length() > 0){
					startSb.append(",");
					endSb.append(",");
				}
				startSb.append(startPlaces[i]);
				endSb.append(endPlaces[i]);
			}
		}
		// Both strings go into one commit so they stay aligned on disk.
		editor.putString(STARTPLACE, startSb.toString());
		editor.putString(ENDPLACE, endSb.toString());
		editor.commit();
	}
}
