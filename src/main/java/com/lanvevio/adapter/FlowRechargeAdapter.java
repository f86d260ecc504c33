/*
 * Backs a grid of FlowRechargeBean packages, showing each package name in one recycled TextView
 * cell and highlighting the single cell whose position equals selectId. Callers swap data through
 * setList and setSelectId and then call notifyDataSetChanged themselves, because neither setter
 * refreshes the grid.
 */
package com.lanvevio.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvevio.data.FlowRechargeBean;
import com.jalritor.R;

import java.util.List;

public class FlowRechargeAdapter extends BaseAdapter {
	private List<FlowRechargeBean> list;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * -1 matches no position, so no cell is highlighted until a package is picked.
	 */
	private int selectId = -1;

	public FlowRechargeAdapter(Context context, List<FlowRechargeBean> list) {
		this.context = context;
		this.list = list;
		inflater = LayoutInflater.from(context);
	}

	public void setList(List<FlowRechargeBean> list) {
		this.list = list;
	}

	public void setSelectId(int selectId) {
		this.selectId = selectId;
	}

	@Override
	public int getCount() {
		// The list must not be null, since there is no guard here.
		return list.size();
	}

	@Override
	public FlowRechargeBean getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View converView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (converView == null) {
			converView = inflater.inflate(R.layout.item_gv_flow_recharge, null);
			viewHolder = new ViewHolder((TextView) converView.findViewById(R.id.tvText));
			converView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) converView.getTag();
		}

		viewHolder.tvText.setText(list.get(position).getFlowPackageName());
		// Both branches set the background and the text colour, so a recycled cell that was once
		// selected is repainted; with selectId 2, only the third cell is red with white text.
		if (selectId == position) {
			viewHolder.tvText.setBackgroundResource(R.drawable.text_red_bg);
			viewHolder.tvText.setTextColor(context.getResources().getColor(R.color.white));
		} else {
			viewHolder.tvText.setBackgroundResource(R.drawable.item_flow_recharge_bg);
			viewHolder.tvText.setTextColor(context.getResources().getColor(R.color.gray));
		}

		return converView;
	}

	private class ViewHolder {
		TextView tvText;

		public ViewHolder(TextView tvText) {
			this.tvText = tvText;
		}
	}

}
