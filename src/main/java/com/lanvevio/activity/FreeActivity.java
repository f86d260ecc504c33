/*
 * Lists the stored messages of one category for the account whose "username" is saved in the
 * default preferences. Messages are loaded in pages that grow by LIMIT_STEP. reloadData marks the
 * category read, broadcasts a refresh, counts the rows and loads the current page. Tapping a
 * message opens FreeDetailActivity, and a long press deletes it after confirmation. onNewIntent
 * switches the category and reloads, reusing this instance.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvevio.adapter.MessageAdapter;
import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;

import java.util.List;

public class FreeActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener {

	private final static String THIS_FILE = "MessageActivity";
	private static final String ACTION_UPDATE="UpdateActivity";
	private static final int LIMIT_STEP = 20;
	private static final String MSGDISCOUNT="优惠活动";

	private ListView listView;
	private View tipsView,toolView;
	private MessageAdapter adapter;
	private List<MessageData> list;
	private String kcid,category;

	/**
	 * limitCurrent is the number of rows requested so far and limitMax is the category's total
	 * count; comparing the two decides whether "more" is offered.
	 */
	private int limitCurrent = LIMIT_STEP, limitMax;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_message);
		// kcid is null when no username is stored, and that null is then passed to every
		// MessageHelper query.
		kcid = getDefaultPreferences().getString("username",null);
		init();
	}

	private void init() {
		setCustomTitle(MSGDISCOUNT);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		setTitleButton(R.id.tv_right, R.drawable.dot,R.string.rechtitleright, this);
		findViewById(R.id.tv_right).setPadding(5, 0, 5, 0);

		toolView = findViewById(R.id.toolbar);
		tipsView = findViewById(R.id.none_tips);
		findViewById(R.id.btn_more).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		adapter = new MessageAdapter(this);
		listView.setAdapter(adapter);
		adapter.isMsg(false);
		
		category = getIntent().getStringExtra("category");
		// The category extra replaces the title set at the top of init.
		setCustomTitle(category);
		reloadData();	
	}

	/**
	 * The read state is updated before the broadcast and the count, so listeners that refresh on
	 * the broadcast see the category as read.
	 */
	private void reloadData() {
		MessageHelper.getInstance().updateState(kcid, category, "1");
		Intent intent = new Intent("cn.bobo.notice.center");
		sendBroadcast(intent);
		limitMax = MessageHelper.getInstance().queryCount(kcid, category);
		initData(limitCurrent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// limitCurrent is not reset here, so a switched category loads as many rows as the earlier
		// one had grown to.
		category = intent.getStringExtra("category");
		setCustomTitle(category);
		reloadData();		
	}
	
	/**
	 * For example, with limitMax 45 and limit 20 the toolbar shows. After two "more" taps the
	 * limit is 60, which exceeds 45, so the toolbar hides. An empty result shows the tips view
	 * instead of the list.
	 */
	private void initData(int limit) {
		list = MessageHelper.getInstance().queryWithLimit(kcid,category, "center", limit);
		adapter.setList(list);
		adapter.notifyDataSetChanged();
		boolean hasList = list.size() > 0;
		tipsView.setVisibility(hasList ? View.GONE : View.VISIBLE);
		listView.setVisibility(hasList ? View.VISIBLE : View.GONE);
		toolView.setVisibility(limitMax > limit ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_more) {
			limitCurrent += LIMIT_STEP;// 从数据库获取更多
			initData(limitCurrent);
		} else if (v.getId() == R.id.tv_left) {
			finish();
		} else if (v.getId() == R.id.tv_right) {
			// In the discount category the right button calls callServer. Any other category asks
			// for confirmation first, then deletes all of the category's messages.
			if(MSGDISCOUNT.equals(category)){
				callServer();
			} else {
				final BaseDialog dialog = new BaseDialog(this);
				dialog.setTitle(R.string.comm_pro);
				dialog.setMessage("\n确认清空当前所有信息？\n");
				dialog.setPositiveButton(R.string.comm_ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// Fetches up to limitMax rows and deletes each one by ROWID. limitMax is
						// then set to 0, so the reload hides the "more" toolbar.
						for (MessageData message : MessageHelper.getInstance().queryWithLimit(kcid, category, limitMax)) {
							MessageHelper.getInstance().deleteById(message.getROWID());
						}
						limitMax = 0;
						initData(limitCurrent);
						Intent intent = new Intent("cn.bobo.notice.center");
						sendBroadcast(intent);
					}
				});
				dialog.setNegativeButton(R.string.comm_cancel, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		}
	}

	/**
	 * If every item is already selected, all items are deselected; otherwise all are selected. An
	 * empty adapter counts as all selected and does nothing.
	 */
	private void chooseAction() { // 全选 或取消
		boolean isAllSelected = true;
		for (int i = 0; i < adapter.getCount(); i++) {
			MessageData message = adapter.getItem(i);
			if (!message.isSelected()) {
				isAllSelected = false;
				break;
			}
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			MessageData message = adapter.getItem(i);
			message.setSelected(!isAllSelected);
		}

		adapter.notifyDataSetChanged();
	}

	private void deleteAction() {
		// Walks backwards so that removing index i leaves the indices not yet visited unchanged.
		// This assumes the adapter's items are the same list as the list field.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			MessageData message = adapter.getItem(i);
			if (message.isSelected()) {
				list.remove(i);
				MessageHelper.getInstance().deleteById(message.getROWID());
			}
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		MessageData message = list.get(position);
		Intent intent = new Intent(this, FreeDetailActivity.class);
		intent.putExtra("data", message);
		startActivity(intent);
	}

	/**
	 * True only when a class of that simple name exists in com.lanvevio.activity. Any lookup exception
	 * yields false.
	 */
	private boolean canAction(String action) {
		boolean can = false;
		try {
			Class.forName("com.lanvevio.activity." + action);
			can = true;
		} catch (Exception e) {
		}
		return can;
	}

	/**
	 * Returning true consumes the long press, so the item click does not also open the detail
	 * screen.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final MessageData message = list.get(position);
		final BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle("温馨提示");
		dialog.setMessage("是否删除此条消息");
		dialog.setNegativeButton(R.string.comm_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("删除", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MessageHelper.getInstance().deleteById(message.getROWID());
				// Reloads from the database rather than removing the item locally, so the list and
				// the count stay in step with storage.
				initData(limitCurrent);
				/** 发通知 重新获取中心信息 */
				Intent intent = new Intent("cn.bobo.notice.center");
				sendBroadcast(intent);
			}
		});
		dialog.show();
		return true;
	}
}
