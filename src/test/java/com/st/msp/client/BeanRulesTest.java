/*
 * Checks TruckInfo's two derived values. Status text maps to an icon index, with 5 for unknown
 * text and for null, and direction text maps to degrees, with 0 for an unknown direction.
 */
package com.st.msp.client;

import static org.junit.Assert.assertEquals;

import com.st.msp.client.bean.TruckInfo;

import org.junit.Test;

public class BeanRulesTest {

	@Test
	public void statusIdFollowsIconOrderAndUnknownFallsPast() {
		String[] statuses = { "在线（动）", "在线（静）", "离线", "信息到期", "未定位", "报废", null };
		// Each id belongs to the status at the same position.
		int[] ids = { 0, 1, 2, 3, 4, 5, 5 };
		TruckInfo info = new TruckInfo();
		for (int i = 0; i < statuses.length; i++) {
			info.setStatus(statuses[i]);
			assertEquals(statuses[i], ids[i], info.getStatusId());
		}
	}

	@Test
	public void degreesFollowDirectionAndUnknownIsZero() {
		TruckInfo info = new TruckInfo();
		info.setDirection("东南");
		assertEquals(135, info.getDegress());
		info.setDirection("西北");
		assertEquals(315, info.getDegress());
		info.setDirection("未知");
		assertEquals(0, info.getDegress());
	}
}
