/*
 * Shows the messages of one category, or of one notification, from MessageHelper, with paging and
 * deletion. Each load first marks those messages through updateState and broadcasts the
 * notice-center action, which NewsActivity's receiver reloads on. It then reads the total count
 * and queries up to limitCurrent rows, and showing a list also cancels each shown message's system
 * notification. The right title button toggles the adapter's delete mode, and a second press
 * deletes the selected rows after confirmation. Tapping a message opens the activity named by its
 * action, and some names are mapped to a tab of MainTabActivity.
 */
package com.lanvevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvevio.adapter.MessageAdapter;
import com.lanvevio.data.MessageData;
import com.lanvevio.helper.MessageHelper;
import com.lanvevio.helper.NotifiManager;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;

import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private static final String THIS_FILE = "MessageActivity";

	/**
	 * Page size: the list starts at 20 rows and each press of btn_more asks for 20 more.
	 */
	private static final int LIMIT_STEP = 20;
	private int limitCurrent = LIMIT_STEP;
	/**
	 * Total rows for the user and category from queryCount. The more toolbar shows only while this
	 * exceeds the rows requested: 45 in total shows it at 20 and 40 and hides it at 60.
	 */
	private int limitMax;

	private static final String ACTION_UPDATE = "UpdateActivity";

	private String category, kcid;
	/**
	 * -1 means no notification was given, and loads cover the whole category; any other value
	 * limits marking and querying to that notification.
	 */
	private int notifyId;

	private View toolView, tipsView;
	private List<MessageData> list;
	private ListView listView;

	private MessageAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.layout_message);
		
		notifyId = getIntent().getIntExtra("notifyId", -1);

		// The stored username serves as kcid for every query and state update; it is read once
		// here and not re-read on a new intent.
		kcid = getDefaultPreferences().getString("username", null);
		init();
	}

	private void init() {
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		setTitleButton(R.id.tv_right, R.drawable.qingkong, R.string.title_null,
				this);

		toolView = findViewById(R.id.toolbar);
		tipsView = findViewById(R.id.none_tips);
		findViewById(R.id.btn_more).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		adapter = new MessageAdapter(this);
		adapter.isMsg(true);
		listView.setAdapter(adapter);

		category = getIntent().getStringExtra("category");
		setCustomTitle(category);
		reloadData();
	}

	/**
	 * Must run after category and notifyId are set, since both choose what is marked and counted;
	 * the count is read before initData so the toolbar decision uses it.
	 */
	private void reloadData() {
		// update the state of the shown messages
		if (notifyId != -1)
			MessageHelper.getInstance().updateState(notifyId, "1");
		else
			MessageHelper.getInstance().updateState(kcid, category, "1");

		// Lets listeners such as NewsActivity's receiver reload after the states change.
		Intent notifyIntent = new Intent("cn.bobo.notice.center");
		sendBroadcast(notifyIntent);
		limitMax = MessageHelper.getInstance().queryCount(kcid, category);
		initData(limitCurrent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance takes the new notification and category, but limitCurrent keeps the
		// size reached so far.
		notifyId = intent.getIntExtra("notifyId", -1);
		category = intent.getStringExtra("category");
		setCustomTitle(category);

		reloadData();
	}

	/**
	 * Re-queries on every call rather than appending, so a larger limit reloads all rows from the
	 * start; the notification branch ignores limit.
	 */
	private void initData(int limit) {
		if (notifyId != -1)
			this.list = MessageHelper.getInstance().queryWithId(notifyId);
		else
			this.list = MessageHelper.getInstance().queryWithLimit(kcid,
					category, "center", limit);

		adapter.setList(list);
		adapter.notifyDataSetChanged();

		boolean hasList = list.size() > 0;
		tipsView.setVisibility(hasList ? View.GONE : View.VISIBLE);
		listView.setVisibility(hasList ? View.VISIBLE : View.GONE);
		toolView.setVisibility(limitMax > limit ? View.VISIBLE : View.GONE);

		// Cancels the system notification of each shown message, keyed by its id.
		for (MessageData md : list) {
			NotifiManager.cancel(this, md.getId());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_more) {
			limitCurrent = limitCurrent + LIMIT_STEP;
			initData(limitCurrent);
		} else if (v.getId() == R.id.tv_left) {
			// In delete mode, back only leaves that mode; otherwise it closes the activity.
			if (adapter.getDelMsg()) {
				adapter.isDelMsg(false);
			} else
				finish();
		} else if (v.getId() == R.id.tv_right) {
			if(list.size()==0)
				return;
			// The first press switches the adapter into delete mode; pressing again while in it
			// deletes the selected rows.
			if (adapter.getDelMsg()) {
				// ensure delete data
				final List<Integer> rowids = new ArrayList<Integer>();
				// Collects ROWIDs, the key deleteById takes, rather than list positions.
				for (MessageData md : list) {
					if (md.isSelected())
						rowids.add(md.getROWID());
				}
				if (rowids.size() > 0) {
					final BaseDialog dialog = new BaseDialog(this);
					dialog.setTitle(R.string.comm_pro);
					dialog.setMessage("\n确认删除选中的消息？\n");
					dialog.setPositiveButton(R.string.comm_ok,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									// delete local
									for (int id : rowids)
										MessageHelper.getInstance()
												.deleteById(id);
									// data refresh
									initData(limitCurrent);
									// Delete mode is left after the refresh, and the broadcast
									// then lets listeners recount.
									adapter.isDelMsg(false);
									Intent notifyIntent = new Intent(
											"cn.bobo.notice.center");
									sendBroadcast(notifyIntent);
								}
							});
					dialog.setNegativeButton(R.string.comm_cancel,
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});
					dialog.show();
				} else {
					// With nothing selected, a notice is shown and delete mode stays on.
					showDialog("温馨提示", "你还未选择任何消息");
				}
			} else {
				adapter.isDelMsg(true);
			}
		}
	}

	private void chooseAction() {
		boolean isAllSelected = true;
		int i;
		for (i = 0; i < adapter.getCount(); i++) {
			MessageData message = (MessageData) adapter.getItem(i);
			if (!message.isSelected()) {
				isAllSelected = false;
				break;
			}
		}

		for (i = 0; i < adapter.getCount(); i++) {
			MessageData message = (MessageData) adapter.getItem(i);
			message.setSelected(!isAllSelected);
		}
		adapter.notifyDataSetChanged();
	}

	private void deleteAction() {
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			MessageData message = (MessageData) adapter.getItem(i);
			if (message.isSelected()) {
				list.remove(i);
				MessageHelper.getInstance().deleteById(message.getROWID());
			}
		}
		adapter.setList(list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MessageData message = list.get(position);
		String action = message.getAction();
		boolean canAction = canAction(action);
		try{
			// Actions naming this screen or the update action are ignored; any other name must
			// load as a class in the activity package.
			if (canAction && !"MessageActivity".equals(action)
					&& !ACTION_UPDATE.equals(action)) {
				// Tab stays 10 and the action is opened as is unless it is one of the names below.
				// Keypad, Contacts, Recharge or Shop, and UserCenter become MainTabActivity with
				// tabs 0, 1, 2 and 3.
				int tab = 10;
				String str = "MainTabActivity";
				if (action.equals("KeypadActivity")) {
					tab = 0;
					action = str;
				} else if (action.equals("ContactsActivity")) {
					tab = 1;
					action = str;
				} else if (action.equals("RechargeActivity")||action.equals("ShopActivity")) {
					tab = 2;
					action = str;
				} else if (action.equals("UserCenterActivity")) {
					tab = 3;
					action = str;
				}
				slideActivity(this, action, tab);			
				finish();
			}
		}catch(Exception e){
			// A failure while opening is only logged, and finish is skipped, so the list stays
			// open.
			Log.e(THIS_FILE, "onItemClick error:" + e.toString());
		}
	}

	/**
	 * Checks whether an activity with the given name exists in com.lanvevio.activity.
	 */
	private boolean canAction(String action) {
		boolean can = false;
		// Any exception, such as an unknown class name, leaves can false.
		try {
			Class.forName("com.lanvevio.activity."+action);
			can = true;
		} catch (Exception e) {
		}
		return can;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The message is captured now, so confirming deletes this row even if the list reloads
		// first.
		final MessageData message = list.get(position);

		final BaseDialog dialog = new BaseDialog(this);
		dialog.setTitle("温馨提示");
		dialog.setMessage("是否删除此条消息");
		dialog.setNegativeButton(R.string.comm_cancel, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.setPositiveButton("删除", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				MessageHelper.getInstance().deleteById(message.getROWID());
				initData(limitCurrent);
				Intent notifyIntent = new Intent("cn.bobo.notice.center");
				sendBroadcast(notifyIntent);
			}
		});
		dialog.show();
		// Returning true consumes the long press so onItemClick does not also run for it.
		return true;
	}

}
