package com.elberio.qmdg.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.City;
import com.elberio.qmdg.bean.Item;
import com.elberio.qmdg.custom.PinnedSectionListView;
import com.elberio.qmdg.utils.UIUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 城市适配器
 */
public class SelectCityAdapter extends ArrayAdapter<Item> implements PinnedSectionListView.PinnedSectionListAdapter {

	private Context context ;

	public SelectCityAdapter(Context context, int resource, int textViewResourceId ,LinkedHashMap<String,ArrayList<City>> cityList) {
		super(context, resource, textViewResourceId);
		this.context = context;
		generateDataset(cityList);

	}

	// 生成数据集合
		public void generateDataset(LinkedHashMap<String, ArrayList<City>> cityList) {

			// Keys are sorted in String order, so the map's insertion order is not kept. Each key
			// adds a header (SECTION) and then its cities (ITEM). listPosition counts every item
			// and sectionPosition counts keys. With "B" holding two cities and "A" one, A's header
			// is 0 and its city 1, and B's header is 2 with cities 3 and 4.
			int sectionPosition = 0, listPosition = 0;
			List<String> listKey = new ArrayList<>();
			listKey.addAll(cityList.keySet());
			Collections.sort(listKey);
			for (String key : listKey) {
				Item section = new Item(Item.SECTION, -1, key);
				section.sectionPosition = sectionPosition;
				section.listPosition = listPosition++;
				onSectionAdded(section, sectionPosition);
				add(section);
				// Every key must map to a non-null list, or the loop throws.
				for (City city : cityList.get(key)) {
					Item item = new Item(Item.ITEM, city.getId(), city.getName());
					item.sectionPosition = sectionPosition;
					item.listPosition = listPosition++;
					add(item);
				}
				sectionPosition++;
			}
		}

	protected void prepareSections(int sectionsNumber) {
		
	}

	protected void onSectionAdded(Item section, int sectionPosition) {

	}

	/**
	 * 获取View
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) super.getView(position, convertView, parent);
		view.setTag("" + position);
		Item item = getItem(position);

		if (item.type == Item.SECTION) {
			view.setTextSize(15);
			view.setTextColor(ContextCompat.getColor(context,R.color.white));
			view.setBackgroundColor(ContextCompat.getColor(context,R.color.group_title));
			view.getLayoutParams().height = UIUtils.dip2px(25);
			view.setLayoutParams(view.getLayoutParams());
		} else {
			view.setTextSize(16);
			view.setTextColor(ContextCompat.getColor(context,R.color.black_text));
			view.getLayoutParams().height = UIUtils.dip2px(55);
			view.setLayoutParams(view.getLayoutParams());
		}

		return view;
	}

	/**
	 * 指定有多少种View
	 */
	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * 获取当前item的type
	 */
	@Override
	public int getItemViewType(int position) {
		// Types must be 0 or 1 to stay below getViewTypeCount. The list then reuses header views
		// only for headers, so city rows never inherit the header background.
		return getItem(position).type;
	}

	/**
	 * 是否是分隔符View
	 */
	@Override
	public boolean isItemViewTypePinned(int viewType) {
		return viewType == Item.SECTION;
	}
}
