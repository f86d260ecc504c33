/*
 * Stores pushed messages in a private SQLite file and queues them for pop-up dialogs shown one at
 * a time. init must run first because it opens the database. Every query catches the error raised
 * when the database is not open and returns its default (-1, 0 or an empty list). Rows are mapped
 * by column position in query, so the CREATE TABLE column order must stay as it is. addToDialog
 * rebuilds the queue in msgList, and showDialog takes its head and shows it; on a button press it
 * marks the row read and may show the next one. State "0" is what the count and pop queries treat
 * as unread.
 */
package com.lanvevio.helper;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanvevio.activity.BaseActivity;
import com.lanvevio.activity.DialogAct;
import com.lanvevio.activity.FreeDetailActivity;
import com.lanvevio.data.MessageData;
import com.lanvevio.utils.Tools;
import com.lanvevio.view.BaseDialog;
import com.jalritor.R;
import com.wjt.lib.utils.DownloadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * One shared instance holds the database handle and the dialog queue, so every caller sees the
 * same state.
 */
public class MessageHelper {
	private final static String THIS_FILE = "MessageHelper";
	private static MessageHelper instance;

	private String dbPath;// 数据库路径
	private boolean hasInit;// 是否已初始于

	private SQLiteDatabase database;// 数据库

	/**
	 * Pending dialog messages, sorted by order after each addToDialog; entries with temp set
	 * survive a rebuild of the queue.
	 */
	private Vector<MessageData> msgList = new Vector<MessageData>();
	/**
	 * The message currently on screen, or null when none is shown; addToDialog uses it to avoid
	 * queueing the same row again.
	 */
	private MessageData showMD;
	/**
	 * Stops showDialog from opening a second dialog while one is up.
	 */
	private boolean isShowing;

	/**
	 * Sorts ascending by order, and because Collections.sort is stable, messages with equal order
	 * keep the order they were added in.
	 */
	private class OrderComparator implements Comparator<MessageData> {

		@Override
		public int compare(MessageData src, MessageData dest) {
			return Integer.valueOf(src.order).compareTo(dest.order);
		}
	}

	private MessageHelper() {
	}

	/**
	 * Creates the instance lazily on the first call.
	 */
	public static MessageHelper getInstance() {
		if (instance == null) {
			instance = new MessageHelper();
		}
		return instance;
	}

	/**
	 * 对数据库进行初始化操作
	 */
	public void init(Context context) {
		// hasInit is set only after every step succeeds, so a failure leaves it false and the next
		// call retries from the start.
		if (!hasInit) {
			try {
				String dirPath = context.getFilesDir().getAbsolutePath();
				dbPath = new StringBuilder(dirPath).append("/dm.sqlite")
						.toString();
				File dbFile = new File(dbPath);
				if (!dbFile.exists()) {
					dbFile.createNewFile();
				}
				openDatabase();

				// The message2 table is dropped on the first init of each process, while message3
				// is created only when absent, so its rows persist across launches.
				String sql = "DROP TABLE IF EXISTS message2";
				database.execSQL(sql);

				sql = "CREATE TABLE IF NOT EXISTS message3 (_id integer PRIMARY KEY,category text,title text,"
						+ "content text,time text, action text,"
						+ " account text,state text, type text, data text, data1, text, data2 text, data3 text,data4 text,id integer)";

				database.execSQL(sql);

				hasInit = true;
			} catch (Exception e) {
				Log.e(THIS_FILE, "init error:" + e.toString());
			}
		}
	}

	/**
	 * 查询指定消息的ROWID，不存在时返回-1
	 * 
	 * @param account
	 * @param category
	 * @param newsId
	 * @return
	 */
	public int queryROWID(String account, String category, int newsId) {
		int id = -1;
		// A newsId of 0 counts as no id, and the method returns -1 without querying.
		if (newsId != 0) {
			try {
				String sql = "SELECT _id FROM message3 WHERE account = ? AND category = ? AND id = ?";
				Cursor c = database.rawQuery(sql, new String[] { account,
						category, newsId + "" });
				if (c.moveToFirst()) {
					id = c.getInt(0);
				}
				c.close();
			} catch (Exception e) {
				Log.e(THIS_FILE, "queryROWID error:" + e.toString());
			}
		}
		return id;
	}

	public int insert(MessageData message) {
		int row = -1;
		try {
			// SQLiteDatabase.insert returns the new row id, or -1 on error, and the long is
			// narrowed to int.
			row = (int) database.insert("message3", null, message.toValues());
			Log.i(THIS_FILE, "insert to row:" + row);
		} catch (Exception e) {
			Log.e(THIS_FILE, "insert error:" + e.toString());
		}
		return row;
	}

	public void deleteById(int ROWID) {
		try {
			String sql = "DELETE FROM message3 WHERE _id = ?";
			database.execSQL(sql, new Object[] { ROWID });
			Log.i(THIS_FILE, "delete row:" + ROWID);
		} catch (Exception e) {
			Log.e(THIS_FILE, "delete error:" + e.toString());
		}
	}

	public void updateState(int ROWID, String state) {

		try {
			ContentValues values = new ContentValues();
			values.put("state", state);
			// ROWID matches the _id primary key, so at most one row changes.
			database.update("message3", values, "_id=?",
					new String[] { ROWID + "" });

		} catch (Exception e) {
			Log.e(THIS_FILE, "updateState error:" + e.toString());
		}
	}

	/**
	 * 修改指定消息状态
	 */
	public void updateState(String account, String category, String state) {

		try {
			ContentValues values = new ContentValues();
			values.put("state", state);
			// Changes every row of that account and category at once, for example marking a whole
			// category read.
			database.update("message3", values, "category=? AND account=?",
					new String[] { category, account });

		} catch (Exception e) {
			Log.e(THIS_FILE, "updateState error:" + e.toString());
		}
	}

	/**
	 * 对应account用户 查找今天未读的弹出消息
	 * */
	public List<MessageData> queryPopUnreadToday(String account) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			Date date = new Date();
			// Formatting as yyyyMMdd and parsing back drops the time of day, so 15:30 becomes
			// 00:00 of the same day and only rows stamped after today's midnight qualify.
			date = Tools
					.dateParse(Tools.date2String(date, "yyyyMMdd"), "yyyyMMdd");
			String sql = "SELECT * FROM message3 WHERE account = ? AND type = ? AND state = ? AND time > ? ORDER BY time DESC";
			Cursor c = database.rawQuery(sql, new String[] { account,
					"pop", "0", date.getTime() + "" });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:" + e.toString());
		}
		return list;

	}

	public List<MessageData> queryWithId(int id) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			// _id is the primary key, so the list holds at most one message.
			String sql = "SELECT * FROM message3 WHERE _id = ?ORDER BY time DESC ";
			Cursor c = database.rawQuery(sql, new String[] { id + "" });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryWithId error:" + e.toString());
		}
		return list;
	}

	/**
	 * 对应account用户 指定消息类别的 消息集合
	 * */
	public List<MessageData> queryWithLimit(String account, String category,
			int limit) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			// limit is an int appended to the SQL, so it cannot carry other text, and SQLite
			// treats a negative LIMIT as no limit.
			String sql = "SELECT * FROM message3 WHERE account = ? AND category = ? ORDER BY time DESC LIMIT "
					+ limit;
			Cursor c = database.rawQuery(sql,
					new String[] { account, category });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:" + e.toString());
		}
		return list;
	}

	/**
	 * 对应account用户 指定消息类别的 消息集合
	 * */
	public List<MessageData> queryWithLimit(String account, String category,
			String type, int limit) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			String sql = "SELECT * FROM message3 WHERE account = ? AND category = ?  ORDER BY time DESC LIMIT "
					+ limit;
			Cursor c = database.rawQuery(sql,
					new String[] { account, category });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryWithLimit error:" + e.toString());
		}
		return list;
	}

	/**
	 * 对应account用户 指定消息类别的 消息总数
	 * */
	public int queryCount(String account, String category) {
		int count = 0;
		try {
			// count(*) always yields one row, and the moveToFirst check keeps 0 if the cursor is
			// empty.
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND category = ?";
			Cursor c = database.rawQuery(sql,
					new String[] { account, category });
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			Log.i(THIS_FILE, "queryCount Exception:" + e.getMessage());
		}
		return count;
	}

	/**
	 * 对应account用户 指定 type 的未读消息总条数
	 * */
	public int queryUnreadCount(String account, String type) {
		int count = 0;
		try {
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND state = ? AND type = ?";
			Cursor c = database.rawQuery(sql, new String[] { account, "0",
					type });
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			Log.i(THIS_FILE, "queryUnreadCount Exception:" + e.getMessage());
		}
		return count;
	}

	/**
	 * 对应account用户 指定讯息类别及 type 的未读消息总条数
	 * */
	public int queryUnreadCount(String account, String category, String type) {
		int count = 0;
		try {
			String sql = "SELECT  count(*) FROM message3 WHERE account = ? AND category = ? AND state = ? AND type = ?";
			Cursor c = database.rawQuery(sql, new String[] { account,
					category, "0", type });
			if (c.moveToFirst()) {
				count = c.getInt(0);
			}
			c.close();
		} catch (Exception e) {
			Log.i(THIS_FILE, "queryUnreadCount Exception:" + e.getMessage());
		}
		return count;
	}

	/**
	 * 对应account用户 分组显示
	 */
	public List<MessageData> queryGroup(String account) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			// With SELECT * and GROUP BY category, SQLite returns one row per category, and the
			// query does not fix which row of the group fills the other columns; groups are then
			// ordered by that row's time.
			String sql = "SELECT * FROM message3 WHERE account = ?  GROUP BY category ORDER BY time DESC ";
			Cursor c = database.rawQuery(sql, new String[] { account });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryGroup error:" + e.toString());
		}
		return list;
	}

	/**
	 * 对应account用户 分组显示
	 */
	public List<MessageData> queryGroup(String account, String type) {
		List<MessageData> list = new ArrayList<MessageData>();
		try {
			// Same grouping as queryGroup(account), limited to rows of one type.
			String sql = "SELECT * FROM message3 WHERE account = ?  AND type = ? GROUP BY category ORDER BY time DESC ";
			Cursor c = database
					.rawQuery(sql, new String[] { account, type });
			while (c.moveToNext()) {
				MessageData data = query(c);
				list.add(data);
			}
			c.close();
		} catch (Exception e) {
			Log.e(THIS_FILE, "queryGroup error:" + e.toString());
		}
		return list;
	}

	/**
	 * Reads columns by position in the message3 CREATE TABLE order and does not read positions 9
	 * and 11. Callers catch any exception thrown here and return the rows collected before it.
	 */
	private MessageData query(Cursor c) throws Exception {
		MessageData data = new MessageData();
		data.setROWID(c.getInt(0));
		data.setCategory(c.getString(1));
		data.setTitle(c.getString(2));
		data.setContent(c.getString(3));
		data.setTime(c.getLong(4));
		data.setAction(c.getString(5));
		data.setAccount(c.getString(6));
		data.setState(c.getString(7));
		data.setType(c.getString(8));
		data.setData1(c.getLong(10));
		data.setData2(c.getLong(12));
		data.setData3(c.getString(13));
		data.setData4(c.getString(14));
		data.setActionName(c.getString(14));
		data.setId(c.getInt(15));
		return data;
	}

	public int openDatabase() {
		// openOrCreateDatabase creates the file if it is missing, and the return value is always
		// 0.
		database = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
		return 0;
	}

	public void closeDatabase() {
		// After closing, hasInit stays true, so init will not reopen the database and openDatabase
		// must be called directly.
		database.close();
	}

	public void addToDialog(String account, MessageData... datas) {
		// Walks backwards so that removing index i does not shift entries not yet visited; only
		// messages marked temp are kept.
		for (int i = msgList.size() - 1; i >= 0; i--) {
			MessageData md = msgList.get(i);
			if (!md.temp) {
				msgList.remove(i);
			}
		}
		// datas may be null or empty, and the given messages are appended without any duplicate
		// check.
		if (datas != null) {
			for (MessageData md : datas) {
				msgList.add(md);
			}
		}
		List<MessageData> list = queryPopUnreadToday(account);
		for (MessageData md : list) {
			// Skips the row already on screen, matched by ROWID, so it is not queued twice.
			if (showMD == null || showMD.getROWID() != md.getROWID()) {
				msgList.add(md);
			}
		}
		Collections.sort(msgList, new OrderComparator());
	}

	public boolean canShowDialog() {
		return msgList.size() > 0;
	}

	public void showDialog(final Context context) {
		// Does nothing when the queue is empty or a dialog is already showing.
		if (canShowDialog() && !isShowing) {
			isShowing = true;
			// Takes the head of the sorted queue, which is the message with the lowest order.
			showMD = msgList.remove(0);
			final MessageData md = showMD;
			final BaseDialog dialog = new BaseDialog(context);
			dialog.setTitle(md.getTitle());
			String desc = md.getData3();
			// data3 is used as the dialog text, and content only when data3 is null or empty.
			desc = TextUtils.isEmpty(desc) ? md.getContent() : desc;
			dialog.setMessage(desc);
			dialog.setCancelable(md.isCancel());
			// A cancel button appears for cancelable messages and for those whose canAction is
			// false, so a message that cannot act still has a way to close.
			if (md.isCancel() || !md.canAction()) {
				dialog.setNegativeButton(R.string.comm_cancel,
						new android.view.View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								dialog.dismiss();
								// Both fields are cleared before showDialog is called again,
								// otherwise the isShowing guard would stop the next message from
								// appearing.
								showMD = null;
								isShowing = false;
								// Marks the row read so queryPopUnreadToday stops returning it.
								updateState(md.getROWID(), "1");
								showDialog(context);
								// The notice-center broadcast is sent only after the last queued
								// message has been dismissed.
								if (msgList.size() == 0) {
									Intent intent = new Intent(
											"cn.bobo.notice.center");
									context.sendBroadcast(intent);
								}
							}
						});
			}
			// A positive button is shown only for messages with a non-empty action, labelled with
			// actionName or the default text.
			if (!TextUtils.isEmpty(md.getAction())) {
				dialog.setPositiveButton(
						md.getActionName() != null ? md.getActionName()
								: "去看看", new android.view.View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Unlike the cancel path, this does not show the next queued
								// message; that waits for the next showDialog call.
								showMD = null;
								isShowing = false;
								int data = (int) md.getData2();

								dialog.dismiss();

								// This action is handed to the download utility instead of opening
								// a screen.
								if ("UpdateActivity".equals(md.getAction())) {
									Log.d("MessageHelper","DownloadUtil.getInstace().getState(context)----"+DownloadUtil.getInstace().getState(context));
									//判断下载的状态
									if(DownloadUtil.getInstace().getState(context)==2)
									{
										// When getState returns 2, DialogAct is opened with the
										// download action instead of starting another download;
										// otherwise startDownload receives getData and getData2.
										Intent it=new Intent("com.okboo.downloadReceiver");
										it.setClass(context, DialogAct.class);
										context.startActivity(it);
									}else{
										DownloadUtil.getInstace().startDownload(
												context,md.getData(),(int)md.getData2());
									}
								} else {
									// Any action containing "Activity" is opened by name through
									// slideActivity; RechargeActivity and ShopActivity are
									// redirected to MainTabActivity with 2, and all others pass
									// 10.
									if (md.getAction().indexOf("Activity") != -1) {
										String action = md.getAction();
										if (action.equals("RechargeActivity")
												|| action.equals("ShopActivity")) {
											action = "MainTabActivity";
											BaseActivity.slideActivity(context, action, 2);
										} else {
											BaseActivity.slideActivity(context, action, 10);
										}
									} else {
										// Any other action marks the row read and opens
										// FreeDetailActivity with the whole message in the data
										// extra.
										updateState(md.getROWID(), "1");
										Intent intent = new Intent(v
												.getContext(),
												FreeDetailActivity.class);
										intent.putExtra("data", md);
										v.getContext().startActivity(intent);
										if (msgList.size() == 0) {
											Intent intent2 = new Intent(
													"cn.bobo.notice.center");
											context.sendBroadcast(intent2);
										}
									}
								}
							}
						});
			}
			dialog.show();

		}
	}

	private boolean canAction(String action) {
		boolean can = false;
		try {
			Class.forName("com.lanvevio.activity." + action);
			can = true;
		} catch (Exception e) {
		}
		return can;
	}
}
