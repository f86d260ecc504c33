/*
 * Shows the user's lottery draw records in a list. onCreate binds an empty RecordAdapter, then
 * queryAction fetches the records off the main thread and stores the returned array in the field
 * the adapter reads. On success either the list container or the empty text is shown, depending on
 * whether the array has rows; any failure shows a toast instead. The back button in the title
 * closes the screen.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.lib.AsyncHttp;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的抽奖记录: search_luckdraw_rec 返回的 list[drawTime, prize]
 */
public class LotteryRecordAct extends BaseActivity implements View.OnClickListener {

	/**
	 * Null until the first successful query, and replaced rather than merged by each later
	 * response.
	 */
	private JSONArray array;
	private RecordAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_lottery);
		setCustomTitle(R.string.lotterrecord);
		setTitleButton(R.id.tv_back, R.drawable.back, R.string.title_null, this);

		adapter = new RecordAdapter();
		((ListView) findViewById(R.id.lvcharts)).setAdapter(adapter);
		queryAction();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_back) {
			finish();
		}
	}

	private void queryAction() {
		showProgressDialog("", "正在查询...", true, true);
		AsyncHttp.Handler handler = new AsyncHttp.Handler() {
			@Override
			public Object doInBackground() {
				return NetTools.getInstance().requestAction("search_luckdraw_rec", new ContentValues());
			}

			@Override
			public void onPostExecute(Object result) {
				dismissProgressDialog();
				JSONObject json = (JSONObject) result;
				try {
					// A null response, a non-zero result, a missing "list" or any parse exception
					// all fall through to the toast below.
					if (json != null && json.getInt("result") == 0) {
						array = json.getJSONArray("list");
						// Exactly one of lincharts and tvcharts is visible; zero rows shows
						// tvcharts and hides the list container.
						boolean empty = array.length() == 0;
						findViewById(R.id.lincharts).setVisibility(empty ? View.GONE : View.VISIBLE);
						findViewById(R.id.tvcharts).setVisibility(empty ? View.VISIBLE : View.GONE);
						adapter.notifyDataSetChanged();
						return;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				showToast(Tools.getJsonReason(json));
			}
		};
		new AsyncHttp(this, handler).execute();
	}

	class RecordAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Gives zero rows before the query finishes, which lets the list be bound in onCreate.
			return array == null ? 0 : array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the row; getView reads the row from array directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(LotteryRecordAct.this).inflate(
						R.layout.list_item_lottery_charts, null);
			}
			JSONObject json = array.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.tvdate)).setText(json.optString("drawTime"));
			((TextView) convertView.findViewById(R.id.tvPrize)).setText(json.optString("prize"));
			// Set on every call because convertView may be a recycled row of the other parity;
			// even positions are white and odd ones the fixed tint.
			convertView.setBackgroundColor(position % 2 == 0 ? Color.WHITE : 0xFFF7F5F1);
			return convertView;
		}
	}
}
