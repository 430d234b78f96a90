/*
 * Feeds a list of City objects to a list view, using each city's id as the row id and its name as
 * the row text.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.City;

import java.util.List;

/**
 * 选择城市列表
 */
public class CityAdapter extends BaseAdapter {

	private Context context;
	private List<City> cityList;

	public CityAdapter(Context context, List<City> cityList) {
		this.context = context;
		this.cityList = cityList;
	}

	@Override
	public int getCount() {
		return cityList.size();
	}

	@Override
	public City getItem(int position) {
		return cityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Because the row id is the city id, an item click listener receives the city id directly.
		return cityList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Passing the parent with attachToRoot false keeps the layout params from item_city.
			// The cast below needs the layout root to be a TextView.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_city, parent, false);
		}
		((TextView) convertView).setText(getItem(position).getName());
		return convertView;
	}
}
