/*
 * Shows call bills for three months, the current one and the two before it, each on its own radio
 * tab. Each month's MonthCallInfo holds its date range, page position, totals and accumulated
 * records. The adapter is pointed at the selected month's list. query sends a month's page and
 * date range to the server in the background. When the reply carries records, query appends them
 * and stores the totals, then updateGUI redraws the list, the tab label and the "more" footer. A
 * tab is queried when it is selected while its list is empty, and the footer button asks for the
 * next page of the selected month.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.lib.NetTools;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * 账单
 *
 */
public class RecordCallActivity extends BaseActivity implements View.OnClickListener {

	private final String THIS_FILE = "RecordCallActivity";

	/**
	 * Page size sent as the "pagenums" parameter on every bill query.
	 */
	private static final String PAGENUMS = "30";
	private ListView listView;

	private RadioButton rbt0, rbt1, rbt2;

	private View moreView;
	private ListAdapter mAdapter;
	// 页签选中:0,1,2
	private int selected;
	/**
	 * Month state for offsets 0, -1 and -2; this order matches tab indexes 0 to 2 and the value of
	 * selected.
	 */
	private MonthCallInfo mci0, mci1, mci2;
	
	CompoundButton.OnCheckedChangeListener checkedChangeLis = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton v, boolean isChecked) {
			if(isChecked){
				switch (v.getId()) {
				case R.id.tvMonth0:
					switchToTab(0);
					updateGUI(mci0);
					// Cached records show at once. Only a month with no records yet is queried, so
					// a month with no bills is queried again each time its tab is chosen.
					if(mci0.list.size()==0){
						query(mci0, true);
					}
					break;
				case R.id.tvMonth1:
					switchToTab(1);
					updateGUI(mci1);
					if(mci1.list.size()==0){
						query(mci1, true);
					}
					break;
				case R.id.tvMonth2:
					switchToTab(2);
					updateGUI(mci2);
					if(mci2.list.size()==0){
						query(mci2, true);
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_recordcall);
		init();
	}

	private void init() {
		setCustomTitle("查询话单");
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		// The content area stays hidden until updateGUI finds records.
		findViewById(R.id.llyt_content).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.lv_record);

		moreView = LinearLayout.inflate(this, R.layout.include_more_view, null);
		listView.addFooterView(moreView);
		moreView.findViewById(R.id.btn_more).setOnClickListener(this);
		// The footer stays hidden until a month's reply reports more pages.
		moreView.setVisibility(View.GONE);
		mAdapter = new ListAdapter();
		listView.setAdapter(mAdapter);

		rbt0 = (RadioButton) findViewById(R.id.tvMonth0);
		rbt0.setOnCheckedChangeListener(checkedChangeLis);
		rbt1 = (RadioButton) findViewById(R.id.tvMonth1);
		rbt1.setOnCheckedChangeListener(checkedChangeLis);
		rbt2 = (RadioButton) findViewById(R.id.tvMonth2);
		rbt2.setOnCheckedChangeListener(checkedChangeLis);

		mci0 = new MonthCallInfo(0);
		mci1 = new MonthCallInfo(-1);
		mci2 = new MonthCallInfo(-2);
		rbt0.setText(mci0.getTabString());
		rbt1.setText(mci1.getTabString());
		rbt2.setText(mci2.getTabString());
		// Only the current month is fetched at start; the other months wait for their tabs.
		query(mci0, true);
	}

	/**
	 * 切換頁簽
	 * 
	 * @param index
	 */
	private void switchToTab(int index) {
		int[] viewIds = { R.id.v_sel_0, R.id.v_sel_1, R.id.v_sel_2 };
		for (int i = 0; i < viewIds.length; i++) {
			// INVISIBLE keeps each indicator's space, so the tabs do not shift when the selection
			// moves.
			findViewById(viewIds[i]).setVisibility(index == i ? View.VISIBLE : View.INVISIBLE);
		}
		selected = index;
	}

	/**
	 * 刷新界面
	 * 
	 * @param mci
	 */
	private void updateGUI(MonthCallInfo mci) {
		mAdapter.setlistData(mci.list);
		mAdapter.notifyDataSetChanged();
		// Only the tab of the month being drawn gets its label rebuilt with the new totals.
		MonthCallInfo[] mciList = { mci0, mci1, mci2 };
		RadioButton[] rbtList = { rbt0, rbt1, rbt2 };
		for (int i = 0; i < mciList.length; i++) {
			if (mciList[i] == mci) {
				rbtList[i].setText(mci.getTabString());
			}
		}
		moreView.setVisibility(mci.haveNext() ? View.VISIBLE : View.GONE);
		if (mci.list.size() == 0) {
			findViewById(R.id.llyt_content).setVisibility(View.GONE);
			findViewById(R.id.tvNullpro).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.llyt_content).setVisibility(View.VISIBLE);
			findViewById(R.id.tvNullpro).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.btn_more:
			MonthCallInfo[] mciList = { mci0, mci1, mci2 };
			// selected follows the same order as mci0, mci1 and mci2.
			MonthCallInfo info = mciList[selected];
			// The page is raised before the request, and lowered again if that page does not arrive.
			// page starts at 0, so the first query sends page 0.
			info.page++;
			query(mciList[selected], true);
			break;
		}
	}

	private void query(final MonthCallInfo mci, boolean progress) {
		if (progress) {// 是否需要查詢對話匡
			showProgressDialog(null, "正在查询, 请稍候", false, false);
		}
		new AsyncTask<Object, Object, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				ContentValues values = new ContentValues();

				values.put("page", mci.getPage());
				values.put("startdate", mci.getStartDate());
				values.put("enddate", mci.getEndDate());
				values.put("pagenums", PAGENUMS);

				return NetTools.getInstance().requestAction("search_bill", values);
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				dismissProgressDialog();
				boolean answered = false;
				if (result != null) {
					try {
						// The code compares against the string "0", so the result field must
						// arrive as a string to be accepted.
						if ("0".equals(result.get("result"))) {
							result.getInt("nums");
							result.getInt("pagenums");
							int totalPage = result.getInt("totalPage");
							int page = result.getInt("page");
							String billCount = result.getString("amount");
							String billTime = result.getString("totalCallTime");
							JSONArray array = result.getJSONArray("list");
							List<Record> list = new ArrayList<Record>();
							for (int index = 0; index < array.length(); index++) {
								JSONObject item = array.getJSONObject(index);
								Record rd = new Record(item);
								list.add(rd);
							}
							answered = true;
							// Totals and the page number change only when the page had records; an
							// empty page still counts as answered.
							if (list.size() > 0) {
								mci.list.addAll(list);
								mci.amount = billCount;
								mci.totalPage = totalPage;
								mci.totalCallTime = billTime;
								// The server's page number replaces the local counter, so the next
								// "more" raises it from the value the server reported.
								mci.page = page;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// A failed "more" (only it queries a month that has records) asks for the same page again.
				if (!answered && mci.list.size() > 0) {
					mci.page--;
				}
				updateGUI(mci);

			}

		}.execute();
	}

	/**
	 * Works on the selected month's list by reference, so records added to that list show after
	 * notifyDataSetChanged.
	 */
	class ListAdapter extends BaseAdapter {
		private List<Record> array;

		public void setlistData(List<Record> list) {
			array = list;
		}

		@Override
		public int getCount() {
			return array == null ? 0 : array.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the Record at that position, unlike getItemId, which returns the position.
			return array.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertview, ViewGroup parent) {
			ViewHolder vh;
			if (convertview == null) {
				convertview = LayoutInflater.from(RecordCallActivity.this).inflate(R.layout.list_item_recordcall, null);
				vh = new ViewHolder();
				vh.tvPhone = (TextView) convertview.findViewById(R.id.tvPhone);
				vh.tvMoney = (TextView) convertview.findViewById(R.id.tvMoney);
				vh.tvMinute = (TextView) convertview.findViewById(R.id.tvMinute);
				vh.tvTime = (TextView) convertview.findViewById(R.id.tvTime);
				convertview.setTag(vh);
			} else {
				vh = (ViewHolder) convertview.getTag();
			}

			Record rd = array.get(position);
			vh.tvPhone.setText(rd.callphone);
			vh.tvMoney.setText(rd.money);
			vh.tvMinute.setText(rd.calltime);
			vh.tvTime.setText(rd.starttime);
			return convertview;
		}

		class ViewHolder {
			TextView tvPhone, tvMoney, tvMinute, tvTime;
		}

	}

	/**
	 * Holds one month's query range and results. The month offset is 0, -1 or -2 from now, and the
	 * date range is fixed when the object is built.
	 */
	class MonthCallInfo {
		final int mMonth;
		static final String format = "yyyyMMdd";

		private List<Record> list;
		private String totalCallTime;
		private String amount;

		// 查詢參數
		private String startDate;
		private String endDate;
		private int page;
		private int pageNums;
		private int totalPage;

		public MonthCallInfo(int month) {
			mMonth = month;
			list = new ArrayList<RecordCallActivity.Record>();
			// 初始化月份查詢時間
			totalCallTime = "--";
			amount = "--";
			// For offset -1, the calendar steps back one month and sets day 1 to get the start. It
			// then moves forward one month and back one day to reach that month's last day, and
			// both dates are formatted as yyyyMMdd.
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MONTH, mMonth);
			cal.set(Calendar.DATE, 1);
			startDate = Tools.date2String(cal.getTime(), MonthCallInfo.format);
			cal.add(Calendar.MONTH, 1);
			cal.add(Calendar.DATE, -1);
			endDate = Tools.date2String(cal.getTime(), MonthCallInfo.format);
		}

		public String getStartDate() {
			return this.startDate;
		}

		public String getEndDate() {
			return this.endDate;
		}

		public int getPage() {
			return this.page;
		}

		public void setPage(int page) {
			this.page = page;
		}

		public int getPageNums() {
			return this.pageNums;
		}

		public void setPageNums(int pageNums) {
			this.pageNums = pageNums;
		}

		/**
		 * A totalPage of 0 means no reply with records has arrived. Page 1 of 3 gives true, and
		 * page 3 of 3 gives false.
		 */
		public boolean haveNext() {
			return (this.totalPage != 0 && this.page < this.totalPage);
		}

		public String monthToString() {
			String s;
			if (mMonth == 0) {
				s = "本月";
			} else {
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, mMonth);// 将日历回退到对应月份
				// Calendar.MONTH is zero-based, so an index of 1 shows as 2月.
				int month = cal.get(Calendar.MONTH) + 1;
				s = month + "月";
			}
			return s;
		}

		public String getTabString() {
			// Builds three lines: month label, total call time and amount. The totals read "--"
			// until a page with records arrives.
			return String.format("%s\n%s\n%s", monthToString(), totalCallTime, amount);
		}
	}

	private class Record {
		String callphone;
		String endtime;
		String starttime;
		String money;
		String calltime;

		public Record(JSONObject json) {
			// Keys are read in order, so a missing key throws, leaves that field and the later
			// ones null, and the exception is dropped.
			try {
				callphone = json.getString("calledphone");
				money = json.getString("money");
				starttime = json.getString("starttime");
				endtime = json.getString("endtime");
				calltime = json.getString("calltime");
			} catch (Exception e) {

			}
		}
	}
}
