package com.st.msp.client;

import static org.junit.Assert.assertEquals;

import com.st.msp.client.util.Constants;
import com.st.msp.client.viewcontroller.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {

	@Test
	public void loginByUserNameOpensHomeTab() {
		MainActivity main = TestSupport.login("fleet1", "123456");
		assertEquals(2, main.getIntent().getIntExtra("index", -1));
		assertEquals("张国强", Constants.CurrentUser.getUserChineseName());
	}
}
