package com.st.msp.client.viewcontroller;

import android.app.Activity;

/**
 * 普通界面的基类。不设置内容视图（子类在super.onCreate之后才requestWindowFeature），
 * 也不向MyActivityManager登记（LoginActivity登录前会调用finishAll()）
 */
public class CommonActivity extends Activity {
}
