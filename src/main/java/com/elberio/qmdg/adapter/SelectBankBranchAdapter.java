/*
 * Shows each bank branch's address, with the branch id as the row id. getCount and getView read
 * the caller's list on every call, so the rows show what the list holds at the last redraw.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.BankBranch;

import java.util.List;

/**
 * 银行网点列表适配器；列表按引用保存，调用方就地筛选后刷新
 */
public class SelectBankBranchAdapter extends BaseAdapter {
	private Context context;
	private List<BankBranch> branchList;

	public SelectBankBranchAdapter(Context context, List<BankBranch> branchList) {
		this.context = context;
		this.branchList = branchList;
	}

	@Override
	public int getCount() {
		return branchList.size();
	}

	@Override
	public Object getItem(int position) {
		return branchList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return branchList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// With a null parent, the item layout's root params are not applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_bank_branch, null);
		}
		// Found again on each call because the row keeps no holder; only the address is shown.
		TextView tv_branch_address = (TextView) convertView.findViewById(R.id.tv_branch_address);
		tv_branch_address.setText(branchList.get(position).getAddress());
		return convertView;
	}
}
