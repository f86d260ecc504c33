/*
 * Shows yesterday's ranking: on creation it fetches the "getChampionRanking" action off the main
 * thread, then fills two summary labels and hands the returned "rankList" array to a list adapter.
 * The array field is the only state shared between the fetch callback and the adapter. It stays
 * null until a successful reply arrives, so the list starts empty. The lottery button opens
 * LotteryActivity and the left title button closes the screen.
 */
package com.lanvevio.activity;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalritor.R;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankActivity extends BaseActivity implements View.OnClickListener {

	private TextView rankTextView;
	private TextView lotteryTextView;
	private RankAdapter adapter;
	/**
	 * Rows of the last successful reply, replaced whole on each query and read by RankAdapter on
	 * the main thread.
	 */
	private JSONArray array;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_rank);
		setCustomTitle(R.string.rank_title);
		setTitleButton(R.id.tv_left, R.drawable.back, R.string.title_null, this);
		rankTextView = (TextView) findViewById(R.id.tv_rank);
		lotteryTextView = (TextView) findViewById(R.id.tv_lottery);
		ListView rankLv = (ListView) findViewById(R.id.lv_rank);

		findViewById(R.id.bt_lottery).setOnClickListener(this);

		adapter = new RankAdapter();
		rankLv.setAdapter(adapter);
		// Runs after the adapter is attached, so the notifyDataSetChanged call in the callback
		// reaches the list.
		query();
	}

	private void query() {
		AsyncTask<Object, String, JSONObject> task = new AsyncTask<Object, String, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Object... params) {
				return NetTools.getInstance().requestAction("getChampionRanking");
			}

			@Override
			protected void onPreExecute() {
				showProgressDialog("", "正在查询...", true, true);
			};

			@Override
			protected void onPostExecute(JSONObject result) {
				RankActivity.this.dismissProgressDialog();
				// A null reply or a "result" other than "0" leaves the labels and the list
				// untouched; a missing key throws JSONException, which is only logged.
				if (result != null) {
					try {
						if (result.getString("result").equals("0")) {
							rankTextView.setText("您的昨日排名：" + result.getString("yesterdaySeq"));
							lotteryTextView.setText("赠送抽奖：" + result.getString("leftDrawTime"));
							array = result.getJSONArray("rankList");
							// The array is assigned first so the redraw sees the new row count.
							adapter.notifyDataSetChanged();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			};
		};

		task.execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_left:
			finish();
			break;
		case R.id.bt_lottery:
			gotoActivity(LotteryActivity.class);
			break;
		}
	}

	class RankAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Zero rows until the first successful query assigns the array.
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		class ViewHolder {
			TextView seqTextView;
			TextView uidTextView;
			TextView minuteTextView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(RankActivity.this).inflate(
						R.layout.list_item_rank, null);
				viewHolder.seqTextView = (TextView) convertView.findViewById(R.id.tv_seq);
				viewHolder.uidTextView = (TextView) convertView.findViewById(R.id.tv_uid);
				viewHolder.minuteTextView = (TextView) convertView.findViewById(R.id.tv_minute);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			try {
				JSONObject json = array.getJSONObject(position);
				
				// Element 0 of rankList is shown as a header row reading yesterday's ranking, so
				// its fields are not displayed; rows from 1 on show their position as the rank, so
				// position 3 shows "3".
				if (position == 0) {
					viewHolder.seqTextView.setText("");
					viewHolder.uidTextView.setText("昨日排行榜");
					viewHolder.minuteTextView.setText("");
				}else {					
					viewHolder.seqTextView.setText(position + "");
					viewHolder.uidTextView.setText(json.getString("user_name"));
					viewHolder.minuteTextView.setText(json.getString("totalCT"));
				}

				// Colours are set on every bind because recycled rows keep those of their last
				// position; even rows, the header included, get a blue background with white text,
				// and odd rows the reverse.
				if (position % 2 == 0) {
					convertView.setBackgroundColor(Color.parseColor("#32B0EA"));
					viewHolder.seqTextView.setTextColor(Color.WHITE);
					viewHolder.uidTextView.setTextColor(Color.WHITE);
					viewHolder.minuteTextView.setTextColor(Color.WHITE);
				} else {
					convertView.setBackgroundColor(Color.WHITE);
					viewHolder.seqTextView.setTextColor(Color.parseColor("#32B0EA"));
					viewHolder.uidTextView.setTextColor(Color.parseColor("#32B0EA"));
					viewHolder.minuteTextView.setTextColor(Color.parseColor("#32B0EA"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return convertView;
		}

	}

}
