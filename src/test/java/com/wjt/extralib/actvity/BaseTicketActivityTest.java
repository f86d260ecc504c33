/*
 * Checks TicketActivity's buy click. It stores the typed area code under "Code" in the "Ticket"
 * preferences, then starts an activity whose "phone" extra is that code followed by 95105105.
 */
package com.wjt.extralib.actvity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.jalritor.R;
import com.lanvevio.activity.TicketActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Train tickets: the area code is kept where the contacts list reads it, and the line is called. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseTicketActivityTest {

	@Test
	public void keepsTheAreaCodeAndCallsTheBookingLine() {
		TicketActivity ticket = Robolectric.setupActivity(TicketActivity.class);
		((EditText) ticket.findViewById(R.id.et_area)).setText("021");
		// The code must be typed before the click, since the click reads the field.
		ticket.findViewById(R.id.v_buy).performClick();

		// ContactsAdapter dials 95105105 with this code
		assertEquals("021", ticket.getSharedPreferences("Ticket", 0).getString("Code", null));
		// Robolectric records the started intent instead of launching it.
		Intent call = shadowOf(ticket).getNextStartedActivity();
		assertEquals("02195105105", call.getStringExtra("phone"));
	}
}
