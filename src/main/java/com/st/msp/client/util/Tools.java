/*
 * Stateless helpers shared by screens: network and GPS checks, a one-time mobile-data notice
 * remembered through UserInfoRecord, an exit dialog, a date-window test, bitmap rotation,
 * sp-to-pixel conversion, and wrapping text into lines for drawing.
 */
package com.st.msp.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.TypedValue;
import android.widget.Toast;

import com.st.msp.client.R;
import com.st.msp.client.conn.UserInfoConn;
import com.st.msp.client.record.UserInfoRecord;
import com.st.msp.client.viewcontroller.MyActivityManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 常用的工具方法
 */
public class Tools {

	/**
	 * int NetWorkState(Context context)<br>
	 * 当前连通的网络类型（ConnectivityManager.TYPE_WIFI、TYPE_MOBILE等），没有网络时为-1
	 */
	public static int NetWorkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	/**
	 * 使用移动网络时提示一次用户会产生流量费用
	 */
	public static void attentedByUsingWap(Context context) {
		UserInfoRecord record = new UserInfoRecord(context);
		// The flag is saved right after the toast, so later calls skip the notice for as long as
		// the record keeps the flag.
		if (NetWorkState(context) == ConnectivityManager.TYPE_MOBILE && !record.isHasInformUserMobileNetNeedPay()) {
			Toast.makeText(context, context.getString(R.string.using_wap), Toast.LENGTH_LONG).show();
			record.setHasInformUserMobileNetNeedPay(true);
		}
	}

	/**
	 * 询问是否退出程序；确定则关闭所有Activity，在工作线程里注销后结束进程（同UserInfoActivity连按两次返回键）
	 */
	public static void PopupExit(Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.attention)
				.setMessage(R.string.exit_app)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Registered activities are finished first. Logout then runs on its own
						// thread, and System.exit ends the process only after logout returns.
						MyActivityManager.getSingleTon().finishAll();
						new Thread() {
							public void run() {
								UserInfoConn.logout();
								System.exit(0);
							}
						}.start();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.show();
	}

	/**
	 * boolean inTheGivenMonth(String date, int months)<br>
	 * "yyyy年MM月dd日"格式的日期是否在最近months个月之内（按天算），不是这种格式时为false
	 */
	public static boolean inTheGivenMonth(String date, int months) {
		Date d;
		try {
			// A null date throws instead of returning false. Parsing is lenient and ignores text
			// after the day, so an out-of-range month rolls over rather than failing.
			d = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).parse(date);
		} catch (ParseException e) {
			return false;
		}
		Calendar from = Calendar.getInstance();
		// The window opens at 00:00, months back from today. For example, with months = 1 on the
		// 15th, a parsed date (itself at midnight) on the 15th of last month passes and the 14th
		// fails. Later dates, future ones included, always pass. On the 31st, the add clamps to
		// the last day of the shorter month.
		from.add(Calendar.MONTH, -months);
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);
		return !d.before(from.getTime());
	}

	/**
	 * Drawable rotateBitmap(Bitmap bitmap, int degrees)<br>
	 * 把图片旋转degrees度，返回BitmapDrawable
	 */
	public static Drawable rotateBitmap(Bitmap bitmap, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// The matrix makes the result take the rotated bounds, so a 20×40 image turned 90 degrees
		// comes back 40×20; filter = true smooths the resampling.
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return new BitmapDrawable(rotated);
	}

	/**
	 * GPS是否打开
	 */
	public static boolean isGPSOpen(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * int getSPToDIP(Context context, int sp)<br>
	 * 把sp单位的字体大小换算成像素
	 */
	public static int getSPToDIP(Context context, int sp) {
		// Adding 0.5 before the cast rounds to the nearest pixel instead of truncating: 14 sp at
		// scale 1.33 gives 18.62, which becomes 19.
		return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
				context.getResources().getDisplayMetrics()) + 0.5f);
	}

	/**
	 * List&lt;String&gt; ContentForScreen(String text, String separator, Paint paint, int width)<br>
	 * 按separator分段，再把每段按paint的测量宽度折成不超过width的行；空段为一个空行，
	 * 单个字符就超过width时独占一行；text为null时没有行
	 */
	public static List<String> ContentForScreen(String text, String separator, Paint paint, int width) {
		List<String> lines = new ArrayList<String>();
		if (text == null) {
			return lines;
		}
		// separator is a regular expression, and split drops trailing empty pieces. So "a\n\n"
		// split on "\n" gives one line, while "" gives one empty line.
		for (String piece : text.split(separator)) {
			int start = 0;
			for (int end = start + 1; end <= piece.length(); end++) {
				// A line grows one character at a time and is cut before the character that makes
				// it wider than width. For example, with width 30 and 10-pixel characters, "abcd"
				// measures 40 at end 4, so "abc" is emitted and "d" starts the next line. The end
				// - start > 1 test keeps a lone over-wide character from producing an empty line.
				if (end - start > 1 && paint.measureText(piece, start, end) > width) {
					lines.add(piece.substring(start, end - 1));
					start = end - 1;
				}
			}
			lines.add(piece.substring(start));
		}
		return lines;
	}
}
