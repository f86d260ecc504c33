/*
 * Shows two paged record lists, gift records and return records, chosen by two radio buttons over
 * one ListView. queryAction fetches the checked tab's next page in the background. On success it
 * advances that tab's page number and has-next flag. It passes either the JSON list or an error
 * message to updateUI. updateUI keeps each tab's first page as its array, appends later pages to
 * it, and redraws only if that tab is still checked. The footer row asks for the next page, and
 * switching to a tab that already holds records redraws them without a request.
 */
package com.lanvevio.activity;

import android.content.ContentValues;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvevio.utils.Tools;
import com.jalritor.R;
import com.wjt.lib.NetTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordActivity extends  BaseActivity  implements View.OnClickListener{
	
	private static final String THIS_FILE="RecordActivity";
	
	private RadioButton giftRb;
	private ListView lv;
	private View fv;
	private RecordAdapter adapter;
	
	/**
	 * Next page to ask for on each tab; it starts at 1 and rises by one after each successful
	 * response.
	 */
	private int giftPageNo = 1;
	private int returnPageNo = 1;
	/**
	 * Whether the server reported another page for each tab; this decides whether the footer's
	 * "more" control shows.
	 */
	private boolean giftNext,returnNext;
	
	/**
	 * Each tab's accumulated records. Each is null until its first successful page, and later
	 * pages are appended to it.
	 */
	private JSONArray giftArray,returnArray;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_charts_gr);
		init();
	}
	
	private void init(){
		setCustomTitle("赠送返还记录");
		// The list area and the empty-state text stay hidden until updateUI decides which one
		// fits.
		findViewById(R.id.tvcharts).setVisibility(View.GONE);
		findViewById(R.id.lincharts).setVisibility(View.GONE);
		giftRb=(RadioButton)findViewById(R.id.rb_gift);
		lv=(ListView)findViewById(R.id.lvcharts);
		View footer=LayoutInflater.from(this).inflate(R.layout.layout_showmore, null);
		lv.addFooterView(footer);
		lv.setOnItemClickListener(listener);
		adapter=new RecordAdapter();
		lv.setAdapter(adapter);
		// The footer's views sit inside the window's root view, so updateUI finds them through fv.
		fv=lv.getRootView();
		queryAction();
		giftRb.setOnClickListener(this);
		findViewById(R.id.rb_return).setOnClickListener(this);
	}
	
	
	@Override
	public void onClick(View v) {
		RadioButton cb;
		switch (v.getId()) {
		case R.id.rb_gift:
			cb=(RadioButton)v;
			if(cb.isChecked()){
				// Like the return tab, the gift tab is fetched again while it has no array.
				if(giftArray==null){
					queryAction();
				}else{
					// Appending an empty array leaves giftArray unchanged, so this call only
					// redraws the stored records.
					updateUI(new JSONArray(),giftArray,true);
				}
			}
			break;
		case R.id.rb_return:
			cb=(RadioButton)v;
			if(cb.isChecked()){
				if(returnArray==null){
					queryAction();
				}else{
					updateUI(new JSONArray(),returnArray,false);
				}
				
			}
			break;
		}
	}
	
	
	 /**
	  * Draws rows from whichever array updateUI passed last; which JSON keys it reads depends on
	  * the tab checked at draw time.
	  */
	 class RecordAdapter extends BaseAdapter{

		 private JSONArray array;
		 
		 
		public void onDataChanged(JSONArray array) {
			this.array = array;
			adapter.notifyDataSetChanged();
		}


		@Override
		public int getCount() {
			return array==null?0:array.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the JSON row.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HolderView hv;
			if(convertView==null){
				convertView = LayoutInflater.from(RecordActivity.this).inflate(
						R.layout.list_item_record, null);
				hv=new HolderView();
				hv.sourceTextView = (TextView) convertView.findViewById(R.id.tv_source);
				hv.dateTextView = (TextView) convertView.findViewById(R.id.tv_date);
				hv.minuteTextView=(TextView) convertView.findViewById(R.id.tv_minute);
				convertView.setTag(hv);
			}else{
				hv=(HolderView) convertView.getTag();
			}
			
			
			
			try {
				JSONObject json = array.getJSONObject(position);
				// Gift rows read type, giveTime and timeCount; return rows read rebundType,
				// rebundDate and rebundTime. A missing key throws, which stops filling at that
				// field, and the exception is only printed.
				if(giftRb.isChecked()){
					hv.sourceTextView.setText(json.getString("type"));
					hv.dateTextView.setText(json.getString("giveTime"));
					hv.minuteTextView.setText(json.getString("timeCount")+ "分钟");
				}else{
					hv.sourceTextView.setText(json.getString("rebundType"));
					hv.dateTextView.setText(json.getString("rebundDate"));
					hv.minuteTextView.setText(json.getString("rebundTime")+ "分钟");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Even positions are white and odd ones get a light tint, so row 0 is white and row 1
			// is tinted.
			convertView.setBackgroundColor(position%2==0?Color.WHITE:0xFFF7F5F1);
			return convertView;
		}

		 class HolderView {
			TextView sourceTextView,
			dateTextView,minuteTextView;
		}
		

	}
	 
	 
	 AdapterView.OnItemClickListener listener=new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int pos, long arg3) {
				
				if(giftRb.isChecked()){
					// The footer follows the last data row, so a position equal to the row count
					// is the footer. With 20 rows loaded, the footer is position 20. While the tab's
					// first page is not in, there is no page to add to.
					if(giftArray!=null&&pos==giftArray.length()){
						view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
						view.findViewById(R.id.linshowmoreprog).setVisibility(View.VISIBLE);
						queryAction();//查詢
					}
				}else{
					if(returnArray!=null&&pos==returnArray.length()){
						view.findViewById(R.id.linshowmore).setVisibility(View.GONE);
						view.findViewById(R.id.linshowmoreprog).setVisibility(View.VISIBLE);
						queryAction();//查詢
					}
				}
				
			}
		};
		
		
		private void queryAction(){
			// The query belongs to the tab checked now, whichever is checked when it ends.
			final boolean gift=giftRb.isChecked();
			new AsyncTask<Object, Object, Object>() {
				
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
					showProgressDialog("", "正在查询...", true, true);
				}

				@Override
				protected Object doInBackground(Object... params) {
					ContentValues values=new ContentValues();
					// The query's tab picks both the page number and the endpoint.
					values.put("pageNo", gift?giftPageNo: returnPageNo);
					JSONObject json=NetTools.getInstance().requestAction(gift?"search_gift_rec":"search_rebund_rec", values);
					String reason;
					try {
						reason = Tools.getJsonReason(json);
						if (json != null) {
							int result=json.getInt("result");
							if(result==0){
								// Only the exact string "y" means another page exists; any other
								// value ends paging for that tab.
								boolean next="y".equals(json.getString("ifHaveNextPage"));
								if(gift){
									// The page counter moves only when result is 0, so a failed
									// page is requested again with the same number.
									giftPageNo++;
									giftNext=next;
								}else{
									returnPageNo++;
									returnNext=next;
								}
								return json.getJSONArray("list");
							}
						}
					} catch (Exception e) {
						// Any exception replaces the reason with a fixed busy message, which
						// updateUI shows as a toast.
						Log.e(THIS_FILE,"ExceptionrecomRecord="+e.getMessage());
						reason="系统繁忙(404), 请稍后再试!";
						
					}
					// Reached on a null response, a nonzero result or an exception. A String here
					// makes updateUI's cast fail, so the toast path runs.
					return reason;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					dismissProgressDialog();
					// When result is null, only the dialog is closed.
					if(result!=null){
						// The target array is the query's tab's, whichever tab is checked now.
						updateUI(result,gift?giftArray:returnArray,gift);
					}
				}
				
			}.execute();
		}
		
		
		private void updateUI(Object result,JSONArray array,boolean gift){
			try {
				if(array==null){
					// The cast throws ClassCastException when the task returned an error String;
					// the handler below deals with it.
					array=(JSONArray) result;
					// keep the first page so later pages are appended to it
					if(gift){
						giftArray=array;
					}else{
						returnArray=array;
					}
				}else{//上拉加载
					JSONArray carray=(JSONArray) result;
					int size=carray.length();
					for (int i = 0; i < size; i++) {
						array.put(carray.getJSONObject(i));
					} 
				}
				// Another tab's records are only kept; they show when that tab is checked again.
				if(gift!=giftRb.isChecked()){
					return;
				}
				// An empty first page shows the empty-state text in place of the list.
				if(array.length()>0){
					findViewById(R.id.lincharts).setVisibility(View.VISIBLE);
					findViewById(R.id.tvcharts).setVisibility(View.GONE);
					// The footer offers "more" only while the checked tab's server reply said
					// another page exists.
					if(giftRb.isChecked()?giftNext:returnNext){
						fv.findViewById(R.id.linshowmore).setVisibility(View.VISIBLE);
						fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
					}else{
						fv.findViewById(R.id.linshowmore).setVisibility(View.GONE);
						fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
					}
					// The adapter holds this same JSONArray, so pages appended later show on the
					// next onDataChanged.
					adapter.onDataChanged(array);
				}else{
					findViewById(R.id.lincharts).setVisibility(View.GONE);
					findViewById(R.id.tvcharts).setVisibility(View.VISIBLE);
				}
			} catch (ClassCastException e) {
				showToast((String) result);
				// The footer leaves its spinner, so a page that failed can be asked for again.
				fv.findViewById(R.id.linshowmore).setVisibility((giftRb.isChecked()?giftNext:returnNext)?View.VISIBLE:View.GONE);
				fv.findViewById(R.id.linshowmoreprog).setVisibility(View.GONE);
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
}
