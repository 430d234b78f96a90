/*
 * Supplies list rows for a list of Active records, each row showing keyword, title, wage with its
 * unit, a work time range, a rounded image driven by length, an image picked by at_id and up to
 * three ret labels. Rows are inflated from the item_active layout once, their ten views cached in
 * a ViewHolder kept as the view's tag, and every bind goes through that holder. Some fields only
 * change visibility or images for certain values, so for values no branch handles a recycled row
 * keeps its earlier state.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Active;
import com.elberio.qmdg.utils.DateUtil;

import java.util.List;

public class RelatedAdapter extends BaseAdapter{

	private Context context;
	private List<Active> activeList;
	public RelatedAdapter(Context context, List<Active> activeList) {
		this.context = context;
		this.activeList = activeList;
	}

	@Override
	public int getCount() {
		return activeList.size();
	}

	@Override
	public Object getItem(int position) {
		return activeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id comes from the record's getId() narrowed with intValue(), so a record whose id is
		// null throws NullPointerException when the list asks for it.
		return activeList.get(position).getId().intValue();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Active active = activeList.get(position);
		
		ViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.item_active, null);
			viewHolder = new ViewHolder();
			viewHolder.riv_long_active = (RoundedImageView) convertView.findViewById(R.id.riv_long_active);
			viewHolder.iv_at = (ImageView) convertView.findViewById(R.id.iv_at);
			viewHolder.tv_keyword = (TextView) convertView.findViewById(R.id.tv_keyword);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_worktime = (TextView) convertView.findViewById(R.id.tv_worktime);
			viewHolder.tv_cost = (TextView) convertView.findViewById(R.id.tv_wage);
			viewHolder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
			viewHolder.tv_ret_1 = (TextView) convertView.findViewById(R.id.tv_ret_1);
			viewHolder.tv_ret_2 = (TextView) convertView.findViewById(R.id.tv_ret_2);
			viewHolder.tv_ret_3 = (TextView) convertView.findViewById(R.id.tv_ret_3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		// A length of null or 0 hides the rounded image and 1 shows it, while any other value
		// leaves whatever visibility the recycled row already had.
		if (active.getLength() == null || active.getLength() == 0) {
			viewHolder.riv_long_active.setVisibility(View.GONE);
		} else if (active.getLength() == 1) {
			viewHolder.riv_long_active.setVisibility(View.VISIBLE);
		}
		
		viewHolder.tv_keyword.setText(active.getKeyword());
		viewHolder.tv_title.setText(active.getTitle());
		// The wage is turned into text with a trailing ".0" removed, so 120.0 shows "120".
		viewHolder.tv_cost.setText((active.getWage() + "").replaceAll("\\.0$", ""));
		viewHolder.tv_unit.setText(active.getWt_name());
		
		// The start uses "MM.dd HH:mm" and the end only "HH:mm", so the two join into text shaped
		// like "06.15 09:00-18:00" with no date on the end.
		String workTime = DateUtil.timestampToString(active.getWork_time(), "MM.dd HH:mm");
		String workOverTime = DateUtil.timestampToString(active.getWork_over(), "HH:mm");
		String time = workTime + "-" + workOverTime;
		viewHolder.tv_worktime.setText(time);
	
		// A null at_id hides the image; otherwise the image is shown and values 1 to 11 each pick
		// one zw_ mipmap, while any other value keeps the image the recycled view held.
		if (active.getAt_id() == null) {
			viewHolder.iv_at.setVisibility(View.GONE);
		} else {
			viewHolder.iv_at.setVisibility(View.VISIBLE);
			// The switch unboxes the Integer, which needs the null check above, since unboxing
			// null throws.
			switch (active.getAt_id()) {
			case 1:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_01);
				break;
			case 2:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_02);
				break;
			case 3:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_03);
				break;
			case 4:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_04);
				break;
			case 5:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_05);
				break;
			case 6:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_06);
				break;
			case 7:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_07);
				break;
			case 8:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_08);
				break;
			case 9:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_09);
				break;
			case 10:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_10);
				break;
			case 11:
				viewHolder.iv_at.setImageResource(R.mipmap.zw_11);
				break;
			default:
				break;
			}
		}
		
		
		// Lists of one to three entries fill that many labels in order and hide the rest, while a
		// null, empty or longer list hides all three, so a list of four entries shows no labels at
		// all.
		if (active.getRet() == null) {
			viewHolder.tv_ret_1.setVisibility(View.GONE);
			viewHolder.tv_ret_2.setVisibility(View.GONE);
			viewHolder.tv_ret_3.setVisibility(View.GONE);
		} else {
			List<String> retList = active.getRet();
			if (retList.size() == 1) {
				viewHolder.tv_ret_1.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_1.setText(retList.get(0));
				viewHolder.tv_ret_2.setVisibility(View.GONE);
				viewHolder.tv_ret_3.setVisibility(View.GONE);
			} else if (retList.size() == 2) {
				viewHolder.tv_ret_1.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_1.setText(retList.get(0));
				viewHolder.tv_ret_2.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_2.setText(retList.get(1));
				viewHolder.tv_ret_3.setVisibility(View.GONE);
			} else if (retList.size() == 3) {
				viewHolder.tv_ret_1.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_1.setText(retList.get(0));
				viewHolder.tv_ret_2.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_2.setText(retList.get(1));
				viewHolder.tv_ret_3.setVisibility(View.VISIBLE);
				viewHolder.tv_ret_3.setText(retList.get(2));
			} else {
				viewHolder.tv_ret_1.setVisibility(View.GONE);
				viewHolder.tv_ret_2.setVisibility(View.GONE);
				viewHolder.tv_ret_3.setVisibility(View.GONE);
			}
		}
		
		
		return convertView;
	}
	
	/**
	 * Holds the views looked up once per inflated row; tv_cost is bound to the layout's tv_wage
	 * id.
	 */
	static class ViewHolder {
		private RoundedImageView riv_long_active;
		
		private ImageView iv_at;
		private TextView tv_keyword;
		private TextView tv_title;
		
		private TextView tv_worktime;
		private TextView tv_cost;
		private TextView tv_unit;
		
		private TextView tv_ret_1;
		private TextView tv_ret_2;
		private TextView tv_ret_3;
	}
}
