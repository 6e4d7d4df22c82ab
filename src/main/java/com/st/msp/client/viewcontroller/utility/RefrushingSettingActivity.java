/*
 * Preference screen for two refresh intervals in seconds, stored as strings in the default
 * SharedPreferences under map_refrush_interval and fleet_info_refrush_interval. On open it shows
 * each stored value as the summary and the editor text, limits input to numbers, and hides the
 * fleet entry for office users. One change listener validates edits. An empty entry or "0" means
 * no refresh, and any other value must be at least 15 seconds for the map or 120 for the fleet.
 * Two static getters let other code read the stored values, returning 0 when nothing is set.
 */
package com.st.msp.client.viewcontroller.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.bean.UserInfo;
import com.st.msp.client.util.Constants;

/**
 * 设置刷新时间
 */
public class RefrushingSettingActivity extends PreferenceActivity {
	/**
	 * Stored text for "no refresh"; it is also what the getters fall back to when the key is
	 * missing or empty.
	 */
	private static final String ZERO = "0";
	/**
	 * Lower bound for a non-zero map interval. It is also the value written back by the refusal
	 * branch when nothing is stored yet.
	 */
	private static final int DEFAULT_MAP_REFRUSH_INTERVAL = 15;
	/**
	 * Same role as the map bound, but for the fleet interval.
	 */
	private static final int DEFAULT_FLEET_INFO_REFRUSH_INTERVAL = 120;
	/**
	 * Integer form of ZERO, matching what the getters return when refreshing is off.
	 */
	public static final int DONOT_REFRUSH = 0;
	public static final String SECOND_CHINESE = "秒";

	private static final String KEY_BACK = "return_back";
	private static final String KEY_MAP_REFRUSH_INTERVAL = "map_refrush_interval";
	private static final String KEY_FLEET_INFO_REFRUSH_INTERVAL = "fleet_info_refrush_interval";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate, so the flag is set before any content view is
		// installed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.refrush_setting);

		widgetInit();
	}

	private void widgetInit() {
		// findPreference returns null for a key missing from R.xml.refrush_setting, so these keys
		// must match that file.
		EditTextPreference map_refrush_interval = (EditTextPreference) findPreference(KEY_MAP_REFRUSH_INTERVAL);
		EditTextPreference fleet_info_refrush_interval = (EditTextPreference) findPreference(KEY_FLEET_INFO_REFRUSH_INTERVAL);

		map_refrush_interval.setSummary(String
				.valueOf(getMapRefrushInterval(this)) + SECOND_CHINESE);
		fleet_info_refrush_interval
				.setSummary(String.valueOf(getFleetInfoRefrushInterval(this))
						+ SECOND_CHINESE);

		EditText edit_map_refrush_interval = map_refrush_interval.getEditText();
		EditText edit_fleet_info_refrush_interval = fleet_info_refrush_interval
				.getEditText();

		// The number input class offers only digits, so the entry cannot be negative.
		edit_map_refrush_interval.setInputType(InputType.TYPE_CLASS_NUMBER);
		edit_fleet_info_refrush_interval
				.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The editors are seeded with the stored values before the listeners are attached below,
		// so this setup runs no validation.
		map_refrush_interval.setText(String.valueOf(getMapRefrushInterval(this)));
		fleet_info_refrush_interval.setText(String
				.valueOf(getFleetInfoRefrushInterval(this)));

		map_refrush_interval
				.setOnPreferenceChangeListener(listener);
		fleet_info_refrush_interval
				.setOnPreferenceChangeListener(listener);

		// 用户账号的,则隐藏车辆状态刷新时间设置
		if (Constants.getUserType(this) == UserInfo.OFFICE_USER) {
			// Removing the entry only hides it; the stored fleet value and its getter stay as they
			// are.
			PreferenceGroup refrushSettingGroup = (PreferenceGroup) findPreference("refrush_setting");
			refrushSettingGroup.removePreference(fleet_info_refrush_interval);
		}

	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// The back item closes the screen, and the click is still passed on to the superclass.
		if (preference.getKey().equals(KEY_BACK)) {
			finish();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Returning true lets the preference store newValue as typed; returning false keeps the
	 * previously stored string.
	 */
	private Preference.OnPreferenceChangeListener listener = new Preference.OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference,
				Object newValue) {
			Context context = RefrushingSettingActivity.this;
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = sp.edit();

			if (preference.getKey().equals(KEY_BACK)) {
				finish();
			} else if (preference.getKey().equals(KEY_MAP_REFRUSH_INTERVAL)) {// 刷新地图时间
				// Trace: "" is accepted and shows "0秒"; "0" is accepted as no refresh; "10" is
				// below 15, so a toast shows and the change is refused; "30" is accepted and shows
				// "30秒".
				String text = ((String) newValue);
				if (text.length() == 0) {
					text = ZERO;
				} else if (!ZERO.equals(text)) {
					int value;
					try {
						value = Integer.parseInt(text);
					} catch (NumberFormatException e) {
						// More digits than an int holds: the change is refused and the stored value stays.
						return false;
					}
					if (value < DEFAULT_MAP_REFRUSH_INTERVAL) {
						Toast.makeText(RefrushingSettingActivity.this,
								"设置的时间不能小于15s", Toast.LENGTH_SHORT).show();
						// Writes back the currently stored value, or 15 if none, so a refused edit
						// leaves the stored setting as it was.
						editor.putString(
								KEY_MAP_REFRUSH_INTERVAL,
								sp.getString(KEY_MAP_REFRUSH_INTERVAL,
										String.valueOf(DEFAULT_MAP_REFRUSH_INTERVAL)));
						editor.commit();
						return false;
					}
				}
				EditTextPreference et = (EditTextPreference) preference;
				// The summary uses the normalized text, while the stored string stays empty for an
				// empty entry; the getter reads that empty string as 0.
				et.setSummary(text + SECOND_CHINESE);
				Toast.makeText(RefrushingSettingActivity.this,
						getString(R.string.set_refrush_time_success),
						Toast.LENGTH_SHORT).show();
			} else if (preference.getKey().equals(
					KEY_FLEET_INFO_REFRUSH_INTERVAL)) {
				String text = ((String) newValue);
				if (text.length() == 0) {
					text = ZERO;
				} else if (!ZERO.equals(text)) {
					int value;
					try {
						value = Integer.parseInt(text);
					} catch (NumberFormatException e) {
						// More digits than an int holds: the change is refused and the stored value stays.
						return false;
					}
					// With 120 as the bound, "60" is refused and "180" is accepted.
					if (value < DEFAULT_FLEET_INFO_REFRUSH_INTERVAL) {
						Toast.makeText(RefrushingSettingActivity.this,
								"设置的时间不能小于120s", Toast.LENGTH_SHORT).show();
						editor.putString(
								KEY_FLEET_INFO_REFRUSH_INTERVAL,
								sp.getString(KEY_FLEET_INFO_REFRUSH_INTERVAL,
										String.valueOf(DEFAULT_FLEET_INFO_REFRUSH_INTERVAL)));
						editor.commit();
						return false;
					}
				}
				EditTextPreference et = (EditTextPreference) preference;
				et.setSummary(text + SECOND_CHINESE);
				Toast.makeText(RefrushingSettingActivity.this,
						getString(R.string.set_refrush_time_success),
						Toast.LENGTH_SHORT).show();
			}

			return true;
		}
	};

	/**
	 * Reads the map interval in seconds. A missing key or an empty string gives 0, and "30" gives
	 * 30.
	 */
	public static int getMapRefrushInterval(Context context) {
		String txt = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_MAP_REFRUSH_INTERVAL, ZERO);
		if (txt.length() == 0) {
			txt = ZERO;
		}
		return Integer.parseInt(txt);
	}

	/**
	 * Same rules as the map getter, applied to the fleet interval.
	 */
	public static int getFleetInfoRefrushInterval(Context context) {
		String txt = PreferenceManager.getDefaultSharedPreferences(context)
				.getString(KEY_FLEET_INFO_REFRUSH_INTERVAL, ZERO);
		if (txt.length() == 0) {
			txt = ZERO;
		}
		return Integer.parseInt(txt);
	}
}
