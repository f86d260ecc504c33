/*
 * Places train-ticket calls by working out an area-code prefix when none is given and opening
 * CallingActivity with that prefix joined to a fixed service number.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.wjt.extralib.actvity.BaseTicketActivity;
import com.wjt.extralib.utils.UserData;
import com.wjt.lib.utils.PlaceUtil;

public class TicketActivity extends BaseTicketActivity {
	
	@Override
	public void call(String phone) {
		// With no prefix, the area code comes from the user's own number; if that lookup finds
		// nothing, a fixed code is used.
		if(TextUtils.isEmpty(phone)){
			String mobile = PlaceUtil.queryMobile(UserData.getInstance().phone);
			if(mobile != null){
				phone = PlaceUtil.queryTelecomCode(mobile);
			}else{
				phone = "0755";
			}
		}
		Intent intent = new Intent(this, CallingActivity.class);
		intent.putExtra("phone", phone+"95105105");
		intent.putExtra("name", "火车票订票");
		startActivity(intent);
	}
}
