/*
 * Shows bank names from a caller-supplied list, one TextView per row. The bank id is the row id,
 * so a click listener gets that id directly.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Bank;

import java.util.List;

/**
 * 银行列表适配器
 */
public class SelectBankAdapter extends BaseAdapter {
	private Context context;
	private List<Bank> bankList;

	public SelectBankAdapter(Context context, List<Bank> bankList) {
		this.context = context;
		this.bankList = bankList;
	}

	@Override
	public int getCount() {
		return bankList.size();
	}

	@Override
	public Object getItem(int position) {
		return bankList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return bankList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with a null parent, so the layout params of the item root are dropped.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_bank, null);
		}
		// Looked up again on every bind, including for recycled rows, because no holder is stored
		// in the tag.
		TextView tv_bank_name = (TextView) convertView.findViewById(R.id.tv_bank_name);
		tv_bank_name.setText(bankList.get(position).getName());
		return convertView;
	}
}
