/*
 * Supplies list rows for a list of JournalAccount records, each showing a title, a signed amount
 * and the formatted add time, using the same row layout as the points list. Rows are inflated once
 * and their text views cached in a ViewHolder kept as the view's tag, so recycled rows are rebound
 * without new lookups. The type field alone decides the sign and color of the amount.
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
import com.elberio.qmdg.bean.JournalAccount;
import com.elberio.qmdg.utils.DateUtil;

import java.util.List;

public class PaymnetDetailAdapter extends BaseAdapter{
	private List<JournalAccount> journalList;
	private Context context;
	
	public PaymnetDetailAdapter(Context context, List<JournalAccount> journalList) {
		this.context = context;
		this.journalList = journalList;
	}

	@Override
	public int getCount() {
		return journalList.size();
	}

	@Override
	public Object getItem(int position) {
		return journalList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are the row positions, not identifiers taken from the records.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JournalAccount journal = journalList.get(position);
		
		ViewHolder viewHolder;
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
		viewHolder.tv_item.setText(journal.getTitle());
		
		// Types 1 and 2 show a plus sign and types 3 and 4 a minus sign, each with ".00" appended,
		// so a money value of 50 with type 3 reads "-50.00". Any other type matches no branch and
		// leaves the amount text and color that the recycled row showed for its previous record.
		if (journal.getType() == 1 ) {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#35cb68"));
			viewHolder.tv_cash_num.setText("+" + journal.getMoney() + ".00");
		} else if(journal.getType() == 2) {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#35cb68"));
			viewHolder.tv_cash_num.setText("+" + journal.getMoney() + ".00");
		} else if(journal.getType() == 3) {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#5a5a5a"));
			viewHolder.tv_cash_num.setText("-" + journal.getMoney() + ".00");
		} else if(journal.getType() == 4) {
			viewHolder.tv_cash_num.setTextColor(Color.parseColor("#5a5a5a"));
			viewHolder.tv_cash_num.setText("-" + journal.getMoney() + ".00");
		}
		
		// The add time goes through DateUtil with the same pattern the points list uses.
		viewHolder.tv_cash_time.setText(DateUtil.timestampToString(journal.getAdd_time(), "yyyy-MM-dd HH:mm:ss"));
		return convertView;
	}
	
	static class ViewHolder {
		private TextView tv_item;
		private TextView tv_cash_time;
		private TextView tv_cash_num;
	}
}
