/*
 * Binds followed companies to rows that show a logo, a name and an address. Each row keeps a
 * ViewHolder in its tag, so a recycled row skips the findViewById calls. Logos load asynchronously
 * through the ImageLoader singleton, and the row id is the company cid.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Company;

import java.util.List;

/**
 * 关注的商家列表
 */
public class CompanyAdapter extends BaseAdapter {

	private Context context;
	private List<Company> companyList;

	public CompanyAdapter(Context context, List<Company> companyList) {
		this.context = context;
		this.companyList = companyList;
	}

	@Override
	public int getCount() {
		return companyList.size();
	}

	@Override
	public Object getItem(int position) {
		return companyList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// 行id即商家cid，点击时作为cid传给商家详情
		return companyList.get(position).getCid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Company company = companyList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_company, parent, false);
			holder = new ViewHolder();
			holder.iv_logo = (RoundedImageView) convertView.findViewById(R.id.iv_logo);
			holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			convertView.setTag(holder);
		} else {
			// The tag was set when this row was first inflated, so the cast holds for views this
			// adapter created.
			holder = (ViewHolder) convertView.getTag();
		}
		// An empty or null icon shows the default avatar. This must be set explicitly, or a
		// recycled row would keep the previous company's logo. Otherwise the icon path is appended
		// to the fixed file host, and the suffix "!avatar" is added.
		if (TextUtils.isEmpty(company.getIcon())) {
			holder.iv_logo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage("http://files.jobapp.example" + company.getIcon() + "!avatar", holder.iv_logo);
		}
		holder.tv_name.setText(company.getCname());
		holder.tv_address.setText(company.getAddress());
		return convertView;
	}

	/**
	 * Caches the three child views of one item_company row.
	 */
	static class ViewHolder {
		private RoundedImageView iv_logo;
		private TextView tv_name;
		private TextView tv_address;
	}
}
