/*
 * List adapter that shows each saved bank card in a reused row with a remote bank icon, the bank
 * name and the card number, and returns the first card as the selected one. Row views are cached
 * in a ViewHolder on the tag.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.BankCard;

import java.util.List;

public class BankCardAdapter extends BaseAdapter {

	private Context context;
	private List<BankCard> bankCardList;

	public BankCardAdapter(Context context, List<BankCard> BankCardList) {
		super();
		this.context = context;
		this.bankCardList = BankCardList;
	}

	@Override
	public int getCount() {
		// A null or empty list gives 0 rows; getItem and getItemId still expect a valid position
		// in a non-null list.
		return bankCardList == null || bankCardList.size() <= 0 ? 0 : bankCardList
				.size();
	}

	@Override
	public Object getItem(int position) {
		return bankCardList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The item id is the card's own id rather than its position.
		return bankCardList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BankCard bankCard = bankCardList.get(position);

		ViewHolder holder;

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
		
		// Unlike AccountAdapter there is no bundled-icon branch: the path is always built from the
		// bank id, for example bank id 5 gives /file/bank_5_icon.png with the !avatar suffix.
		ImageLoader.getInstance().displayImage("http://files.example"
				+ "/file/bank_" + bankCard.getBank_id() + "_icon.png"
				+ "!avatar", holder.iv_bank_icon);
		holder.tv_khh.setText(bankCard.getBank_name());
		holder.tv_yhkzh.setText(bankCard.getBank_no());
		return convertView;
	}

	static class ViewHolder {
		private ImageView iv_bank_icon;// 银行
		private TextView tv_khh;// 开户行
		private TextView tv_yhkzh;// 银行卡号
	}

	/**
	 * @Title: getSelectBankCard
	 * @Description: 获取选择银行卡,默认是第一张。
	 * @return BankCard
	 */
	public BankCard getSelectBankCard() {
		// The first card, or null for a null or empty list; nothing tracks any other selection.
		return bankCardList == null || bankCardList.size() <= 0 ? null
				: bankCardList.get(0);
	}
}
