/*
 * Shows one message passed in the "data" extra, and finishes at once if the extra is missing. The
 * message is marked read, its notification is cancelled, and its image is loaded from an
 * app-private file named "news_" plus its id. When the message allows an action, a button labelled
 * with data4 carries the action name in its tag. onClick turns that name into a slideActivity
 * call.
 */
package com.lanvevio.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.NotifiManager;
import com.jalritor.R;

import java.io.File;
import java.io.InputStream;

public class FreeDetailActivity extends BaseActivity implements View.OnClickListener {

	private MessageData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_freedetail);
		setCustomTitle("优惠信息");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		data = (MessageData) getIntent().getSerializableExtra("data");
		if(null == data) {
			finish();
			return;
		}
		
		// A ROWID of -1 updates state by account and category instead of by row, and cancels no
		// notification.
		if(data.getROWID() != -1) {
			MessageHelper.getInstance().updateState(data.getROWID(), "1");
			NotifiManager.cancel(this, data.getId());
		} else {
			MessageHelper.getInstance().updateState(data.getAccount(), data.getCategory(), "1");
		}

		ImageView ivnew = (ImageView) findViewById(R.id.iv_msg);
		TextView title = (TextView) findViewById(R.id.tvTitle);
		TextView date = (TextView) findViewById(R.id.tvDate);
		TextView content = (TextView) findViewById(R.id.tvContent);
		// getLocalBitmap returns null when the file is missing or unreadable, which leaves the
		// image view empty.
		ivnew.setImageBitmap(getLocalBitmap("news_" + data.getId()));
		title.setText(data.getTitle());
		date.setText(("活动时间：" + data.getActivityTime()));
		content.setText(data.getContent());
		if (data.canAction()) {
			Button btAction = (Button) findViewById(R.id.bt_action);
			btAction.setText(data.getData4());
			// The action name travels in the view's tag, so onClick needs no field to know which
			// action the button stands for.
			btAction.setTag(data.getAction());
			btAction.setVisibility(View.VISIBLE);
			btAction.setOnClickListener(this);
		}
	}
	
	private static final String ACTION_UPDATE="UpdateActivity";
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_left) {
			finish();
		} else if (v.getId() == R.id.bt_action) {
			String action = (String) v.getTag();
			if(ACTION_UPDATE.equals(action)){
				//程序更新
			}else if(action.equals("RechargeActivity")||action.equals("ShopActivity")){
				action="MainTabActivity";
				slideActivity(this, action, 2);
			}else{
				slideActivity(this, action, 10);
			}
		}
	}

	// Bitmap
	private Bitmap getLocalBitmap(String fileName) {
		Bitmap bitmap = null;
		try {
			File file = getFileStreamPath(fileName);
			if(file.exists()) {
				InputStream is = openFileInput(fileName);
				if (is != null) {
					byte[] imgBytes = new byte[is.available()];
					is.read(imgBytes);
					is.close();
					bitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
				}
			}
		} catch (Exception e) {
			Log.e("FreeDetailActivity", "getLocalBitmap (" + fileName + ") Exception:" + e.getMessage());
		}
		
		return bitmap;
	}
}
