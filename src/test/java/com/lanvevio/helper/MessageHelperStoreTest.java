/*
 * Stores one message through the MessageHelper singleton and reads it back. The row id returned by
 * insert must match both the listed copy and the lookup by account, category and message id. The
 * test runs with a plain Application, so the app's own application class is not involved.
 */
package com.lanvevio.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanvevio.AppRun;
import com.lanvevio.data.MessageData;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageHelperStoreTest {

	@Test
	public void storedMessageReadsBackWithItsRowId() {
		// This runs before getInstance, and the size check of 1 below relies on there being no
		// earlier rows for this account and category.
		AppRun.freshMessageHelper();
		MessageHelper helper = MessageHelper.getInstance();

		MessageData md = new MessageData();
		md.setAccount("10000001");
		md.setCategory("优惠活动");
		md.setTitle("充值送话费");
		md.setAction("RechargeActivity");
		md.setData2(1700000000000L);
		md.setData4("去充值");
		md.setId(42);
		// A message that has not been stored reports row id -1.
		assertEquals(-1, md.getROWID());

		int row = helper.insert(md);
		List<MessageData> list = helper.queryWithLimit("10000001", "优惠活动", 10);
		assertEquals(1, list.size());
		MessageData back = list.get(0);
		assertEquals(row, back.getROWID());
		assertEquals(row, helper.queryROWID("10000001", "优惠活动", 42));
		assertEquals("充值送话费", back.getTitle());
		assertEquals(1700000000000L, back.getData2());
		assertEquals("去充值", back.getData4());
		assertTrue(back.canAction());
		// canAction depends on the action name, so the same message with an unknown activity name
		// can no longer act.
		back.setAction("NoSuchActivity");
		assertFalse(back.canAction());
	}
}
