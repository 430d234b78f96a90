/*
 * Shows Recommend entries as rows of the item_business_homepage layout, each with a text label and
 * a background image. getView reuses rows through a ViewHolder kept in the view's tag. It loads
 * the image through the Universal Image Loader singleton, which must be initialized before the
 * first row is drawn.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Recommend;

import java.util.ArrayList;

/**
 * 推荐Adapter
 */
public class RecommendAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Recommend> recommends = new ArrayList<Recommend>();

	public RecommendAdapter(Context context, ArrayList<Recommend> recommends) {
		this.context = context;
		// The passed list replaces the empty default, so recommends must not be null: getCount
		// reads its size.
		this.recommends = recommends;
	}

	@Override
	public int getCount() {
		return recommends.size();
	}

	@Override
	public Recommend getItem(int position) {
		return recommends.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow list order rather than the items
		// themselves.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Recommend recommend = recommends.get(position);
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_business_homepage, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_mark = (TextView) convertView
					.findViewById(R.id.tv_mark);
			viewHolder.iv_bg = (ImageView) convertView.findViewById(R.id.iv_bg);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// imgurl is treated as a path and appended to a fixed host prefix. The loader fetches the
		// image into iv_bg without blocking the list.
		String uri = "http://files.example" + recommend.getImgurl();
		ImageLoader.getInstance().displayImage(uri, viewHolder.iv_bg);
		viewHolder.tv_mark.setText(recommend.getLabel());
		return convertView;
	}

	static class ViewHolder {
		TextView tv_mark;
		ImageView iv_bg;
	}
}
