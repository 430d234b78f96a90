/*
 * List adapter that shows each account in a reused row with an icon, an account name and an
 * account number, and returns the first account as the selected one. Rows are inflated once and
 * their views cached in a ViewHolder stored as the view tag, so recycled rows only rebind data.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Account;

import java.util.List;

public class AccountAdapter extends BaseAdapter {

	private Context context;
	private List<Account> accountList;

	public AccountAdapter(Context context, List<Account> accountList) {
		super();
		this.context = context;
		this.accountList = accountList;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows; getItem and getItemId have no such guard and expect a
		// valid position in a non-null list.
		return accountList == null || accountList.size() <= 0 ? 0 : accountList
				.size();
	}

	@Override
	public Object getItem(int position) {
		return accountList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return accountList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Account account = accountList.get(position);

		ViewHolder holder;

		// convertView is null only when there is no row to recycle; otherwise the holder saved in
		// the tag is reused instead of calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_yhk, null);
			holder = new ViewHolder();
			holder.tv_khh = (TextView) convertView.findViewById(R.id.tv_khh);
			holder.tv_yhkzh = (TextView) convertView.findViewById(R.id.tv_yhkzh);
			holder.iv_bank_icon = (ImageView) convertView.findViewById(R.id.iv_bank_icon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Flag value 1 shows the bundled icon. Every other value builds the remote icon path from
		// the bank id, for example bank id 5 gives /file/bank_5_icon.png plus the !avatar suffix
		// after the file host.
		if (account.getBankorzfb() == 1) {
			holder.iv_bank_icon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.zfb));
		} else {
			ImageLoader.getInstance().displayImage("http://files.example"
					+ "/file/bank_" + account.getBank_id() + "_icon.png"
					+ "!avatar", holder.iv_bank_icon);
		}
		holder.tv_khh.setText(account.getAccount_name());
		holder.tv_yhkzh.setText(account.getAccount_number());
		return convertView;
	}

	static class ViewHolder {
		private ImageView iv_bank_icon;// 银行
		private TextView tv_khh;// 开户行
		private TextView tv_yhkzh;// 银行卡号
	}

	/**
	 * @Title: getSelectAccount
	 * @Description: 获取选中的账户,默认是第一个。
	 * @return Account
	 */
	public Account getSelectAccount() {
		// Always the first account, or null when the list is null or empty; no selection state is
		// tracked.
		return accountList == null || accountList.size() <= 0 ? null
				: accountList.get(0);
	}
}
