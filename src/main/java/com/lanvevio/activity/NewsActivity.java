/*
 * Builds a per-category summary of message-center messages. loadData queries the grouped messages
 * and loadDefault appends a placeholder entry for each fixed category the query lacks. loadData
 * then clears the content container and sizes the icon array to the list. A broadcast receiver
 * reloads on the notice-center action that MessageActivity sends, and a handler refreshes page
 * icons from ua on message 3. onCreate sets the layout and title and then calls finish, and back
 * handling hides the app or, under the key handler, needs two presses to close it.
 */
package com.lanvevio.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.UpdateADS;
import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.extralib.utils.UserData;

import java.util.List;

public class NewsActivity extends BaseActivity implements View.OnClickListener {
	private static final String THIS_FILE = "NewsActivity";
	/**
	 * Categories that always get an entry; loadDefault adds a placeholder for any that the query
	 * lacks.
	 */
	private static final String[] MD_DEFAULT = {
		"赠送返还提醒", "充值提醒"
	};
	
	private UpdateADS ua;
	private View noneTipsView;
	private LinearLayout contentView;
	private String kcid;
	private List<MessageData> list;
	private ImageView[] pageImageView;

	/**
	 * Reloads on the notice-center action that MessageActivity sends after marking or deleting
	 * messages.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("cn.bobo.notice.center".equals(intent.getAction())) {
				loadData();
			}
		}
	};

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 3:
				updatePageIconImage();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.layout_news);
		setCustomTitle("消息");
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void init() {
		setTitleButton(R.id.tv_right, R.drawable.dot, R.string.rechtitleright, this);
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);

		noneTipsView = findViewById(R.id.none_tips);
		contentView = (LinearLayout) findViewById(R.id.ll_news_content);

		loadData();
	}

	
	private void loadDefault() {
		// tags[i] becomes true once any queried group has category MD_DEFAULT[i], and duplicates
		// set the same flag again. Example: groups only for the second entry give {false, true},
		// so one placeholder for the first is appended after the queried groups.
		boolean[] tags = new boolean[MD_DEFAULT.length];
		for (MessageData md : list) {
			for(int i = 0; i < tags.length; i++) {
				if(MD_DEFAULT[i].equals(md.getCategory())) {
					tags[i] = true;
				}
			}
		}
		for(int i = 0; i < tags.length; i++) {
			if(!tags[i]) {
				MessageData md = new MessageData();
				md.setCategory(MD_DEFAULT[i]);
				md.setContent("暂时没有" + MD_DEFAULT[i] + "消息!");
				list.add(md);
			}
		}
		
	}
	private void loadData() {
		list = MessageHelper.getInstance().queryGroup(kcid, "center");
		loadDefault();
		contentView.removeAllViews();
		// One image slot per entry, placeholders included; updatePageIconImage walks this array.
		pageImageView = new ImageView[list.size()];
	}

	private void updatePageIconImage() {
		if (pageImageView == null || pageImageView.length <= 0)
			return;
		for (ImageView iv : pageImageView) {
			// Each view's tag is the page key for its bitmap in ua; a view whose bitmap is null
			// keeps its current image.
			String page = (String) iv.getTag();
			Bitmap icon = ua.getBitmap(page);
			if (icon != null) {
				iv.setImageBitmap(icon);
			}
		}
	}

	private Bitmap toWhitescale(Bitmap bmpOriginal) {
		Bitmap bmpGrayscale = null;
		if (bmpOriginal != null) {
			int width, height;
			height = bmpOriginal.getHeight();
			width = bmpOriginal.getWidth();
			bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(bmpGrayscale);
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			cm.setSaturation(0);
			float[] array = { 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 0 };
			cm.set(array);
			ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
			paint.setColorFilter(f);
			c.drawBitmap(bmpOriginal, 0, 0, paint);
		}
		return bmpGrayscale;
	}

	@Override
	protected void initActionBar() {
	}

	@Override
	public void onBackPressed() {
		// Hides the app through Tools instead of the default finish.
		Tools.hideApp(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_right) {
			callServer();
		}

	}

	/**
	 * Event time of the last back press that showed the exit hint; starts at 0.
	 */
	long time = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret;
		// The two-press exit applies only while UserData's findActionBar flag is false; otherwise
		// the key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && !UserData.getInstance().findActionBar) {

			// Example: the hint at 10000 ms and a next press at 11500 ms give 1500 < 2300 and
			// close; a press at 12500 ms instead shows the hint again and restarts the window.
			long cur = event.getEventTime();
			// a second back press within 2.3 seconds closes the app
			if (cur - time < 2300) {
				closeApp();
			} else {
				showToast("再按一次退出");
				time = event.getEventTime();
			}

			ret = true;
		} else
			ret = super.onKeyDown(keyCode, event);
		return ret;
	}
}
