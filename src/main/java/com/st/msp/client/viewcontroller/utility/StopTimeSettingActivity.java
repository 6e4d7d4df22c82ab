/*
 * Preference screen for one stop time in minutes, stored as a string under stop_time in the
 * default SharedPreferences. The editor is seeded with the current value and limited to numbers.
 * The change listener treats an empty entry as the default of 1, refuses values below 1 and
 * updates the summary on success. getStopTime lets other code read the value, falling back to 1.
 */
package com.st.msp.client.viewcontroller.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.st.msp.client.R;

/**
 * 设置停车时间
 */
public class StopTimeSettingActivity extends PreferenceActivity{
	private static final String ZERO = "0";
	/**
	 * Serves both as the fallback for a missing or empty value and as the smallest value accepted.
	 */
	private static final int DEFAULT_STOPTIME = 1;
	public static final String MINUTE_CHINESE = "分钟";

	private static final String KEY_BACK = "return_back";
	public final static String KEY_SET_STOPTIME = "stop_time";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, so the flag is set before any content view exists.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.stop_time_setting);

		widgetInit();
	}

	private void widgetInit() {
		EditTextPreference stop_time_setting_etp = (EditTextPreference) findPreference(KEY_SET_STOPTIME);
		stop_time_setting_etp.setSummary(String.valueOf(getStopTime(this)) + MINUTE_CHINESE);

		EditText edit_stop_time_setting = stop_time_setting_etp.getEditText();

		edit_stop_time_setting.setInputType(InputType.TYPE_CLASS_NUMBER);
		// Seeded before the listener is attached on the next line, so this runs no validation.
		stop_time_setting_etp.setText(String.valueOf(getStopTime(this)));
		stop_time_setting_etp.setOnPreferenceChangeListener(listener);
		
	}

	

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The back item closes the screen, and the click still reaches the superclass.
		if (preference.getKey().equals(KEY_BACK)) {
			finish();
		}	
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	private Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			Context context = StopTimeSettingActivity.this;
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();

			if (preference.getKey().equals(KEY_BACK)) {
				finish();
			}  else if (preference.getKey().equals(KEY_SET_STOPTIME)) {//停车时间
				String text = ((String) newValue);
				// An empty entry shows "1分钟" but is stored as an empty string; getStopTime maps
				// that back to 1.
				if (text.length() == 0) {
					text = String.valueOf(DEFAULT_STOPTIME);
				} else{
					int value;
					try {
						value = Integer.parseInt(text);
					} catch (NumberFormatException e) {
						// More digits than an int holds: the change is refused and the stored value stays.
						return false;
					}
					// With digit-only input, only zero values reach this branch: "0" shows a toast
					// and is refused, while "5" passes.
					if (value < DEFAULT_STOPTIME) {
						Toast.makeText(StopTimeSettingActivity.this, "设置的时间不能小于1s",
								Toast.LENGTH_SHORT).show();
						// Rewrites the current stored value, or 1 if none, so a refused edit
						// leaves the setting unchanged.
						editor.putString(KEY_SET_STOPTIME, sp.getString(KEY_SET_STOPTIME, String.valueOf(DEFAULT_STOPTIME)));
						editor.commit();
						return false;
					} 
				}
				EditTextPreference et = (EditTextPreference) preference;
				et.setSummary(text + MINUTE_CHINESE);
				Toast.makeText(StopTimeSettingActivity.this, getString(R.string.set_stop_time_success), Toast.LENGTH_SHORT).show();
			}

			// True lets the preference persist newValue exactly as typed.
			return true;
		}
	};

	/**
	 * Examples: an unset key reads "1" and gives 1; "" gives 1; "10" gives 10.
	 */
	public static int getStopTime(Context context) {
		String txt = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SET_STOPTIME, String.valueOf(DEFAULT_STOPTIME));
		if (txt.length() == 0) {
			txt = String.valueOf(DEFAULT_STOPTIME);
		}
		return Integer.parseInt(txt);
	}
}
