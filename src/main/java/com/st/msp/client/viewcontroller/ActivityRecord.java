/*
 * Plain mutable record of an activity class name, a tab index and a manual-goto flag that starts
 * false, with NOT_TAB_HOST available as a -1 tab index.
 */
package com.st.msp.client.viewcontroller;

public class ActivityRecord {

	public static final int NOT_TAB_HOST = -1;
	private String className;
	private int tabIndex;
	private boolean isManualGoto = false;

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public int getTabIndex() {
		return tabIndex;
	}

	public void setTabIndex(int tabIndex) {
		this.tabIndex = tabIndex;
	}

	public boolean isManualGoto() {
		return isManualGoto;
	}

	public void setManualGoto(boolean isManualGoto) {
		this.isManualGoto = isManualGoto;
	}
	
}
