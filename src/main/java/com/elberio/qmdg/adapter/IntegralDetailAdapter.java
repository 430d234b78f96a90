/*
 * Supplies list rows for a list of Integral records, each row showing a title, a signed point
 * value and a formatted time. The constructor keeps the caller's list reference, so getCount and
 * getView read whatever that list holds when they are called. getView inflates a row once, caches
 * its three text views in a ViewHolder stored as the view's tag, and rebinds recycled rows through
 * that holder.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Integral;
import com.elberio.qmdg.utils.DateUtil;

import java.util.List;

public class IntegralDetailAdapter extends BaseAdapter{
	private List<Integral> integralList;
	private Context context;
	
	public IntegralDetailAdapter(Context context, List<Integral> integralList) {
		this.context = context;
		this.integralList = integralList;
	}

	@Override
	public int getCount() {
		return integralList.size();
	}

	@Override
	public Object getItem(int position) {
		return integralList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows list order rather than the record.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Integral integral = integralList.get(position);
		
		ViewHolder viewHolder;
		// A null convertView means no recycled row is available, so one is inflated and its views
		// are looked up only this once.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_payment_detail, null);
			
			viewHolder = new ViewHolder();
			viewHolder.tv_item = (TextView) convertView.findViewById(R.id.tv_item);
			viewHolder.tv_cash_time = (TextView) convertView.findViewById(R.id.tv_cash_time);
			viewHolder.tv_cash_num = (TextView) convertView.findViewById(R.id.tv_cash_num);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tv_item.setText(integral.getTitle());
		
		// Only points above zero get the plus sign and the first color, so 5 shows "+5", while 0
		// and -3 take the else branch and show "0" and "-3".
		if (integral.getPoint() > 0 ) {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#35cb68"));
			viewHolder.tv_cash_num.setText("+" + integral.getPoint());
		} else {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#5a5a5a"));
			viewHolder.tv_cash_num.setText(String.valueOf(integral.getPoint()));
		}
		viewHolder.tv_cash_time.setText(DateUtil.timestampToString(integral.getTime(), "yyyy-MM-dd HH:mm:ss"));
		return convertView;
	}
	
	static class ViewHolder {
		private TextView tv_item;
		private TextView tv_cash_time;
		private TextView tv_cash_num;
	}
}
