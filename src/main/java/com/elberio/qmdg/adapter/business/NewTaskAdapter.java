/*
 * Shows a list of NewTask entries as rows of the item_active layout for a ListView-style widget.
 * getView inflates a row only when no recycled view is passed in, and keeps its child views in a
 * ViewHolder stored as the row's tag so that reused rows skip the lookups. Each call then writes
 * every field of the task into the row. Several fields also set visibility in both directions,
 * because a reused row still shows the previous task's state. The adapter reads the list it was
 * given and holds no copy, so changes to that list appear on the next refresh.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.NewTask;
import com.elberio.qmdg.utils.DateUtil;

import java.util.List;

public class NewTaskAdapter extends BaseAdapter {
	private Context context;
	private List<NewTask> activeList;

	public NewTaskAdapter(Context context, List<NewTask> activeList) {
		this.context = context;
		this.activeList = activeList;
	}

	@Override
	public int getCount() {
		return activeList.size();
	}

	@Override
	public NewTask getItem(int position) {
		return activeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the task's own id, not its position, so ids stay the same when the list is
		// reordered.
		return activeList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NewTask active = activeList.get(position);
		ViewHolder viewHolder = null;
		// Only a fresh row pays for inflation and findViewById; the tag carries the holder to
		// later calls that reuse this view.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_active, null);
			viewHolder = new ViewHolder();
			viewHolder.riv_long_active = (RoundedImageView) convertView
					.findViewById(R.id.riv_long_active);
			viewHolder.iv_at = (ImageView) convertView.findViewById(R.id.iv_at);
			viewHolder.tv_keyword = (TextView) convertView
					.findViewById(R.id.tv_keyword);
			viewHolder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.tv_worktime = (TextView) convertView
					.findViewById(R.id.tv_worktime);
			// The wage text sits in the view with id tv_wage, even though the holder field is
			// named tv_cost.
			viewHolder.tv_cost = (TextView) convertView
					.findViewById(R.id.tv_wage);
			viewHolder.tv_unit = (TextView) convertView
					.findViewById(R.id.tv_unit);
			viewHolder.tv_ret_1 = (TextView) convertView
					.findViewById(R.id.tv_ret_1);
			viewHolder.tv_ret_2 = (TextView) convertView
					.findViewById(R.id.tv_ret_2);
			viewHolder.tv_ret_3 = (TextView) convertView
					.findViewById(R.id.tv_ret_3);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A length of 0 hides the long-term marker and 1 shows it; no other value changes its
		// visibility.
		if (active.getLength() == 0) {
			viewHolder.riv_long_active.setVisibility(View.GONE);
		} else if (active.getLength() == 1) {
			viewHolder.riv_long_active.setVisibility(View.VISIBLE);
		}
		viewHolder.tv_keyword.setText(active.getKeyword());
		viewHolder.tv_title.setText(active.getTitle());
		// Drops a trailing ".0" from the printed wage, so a wage of 50.0 shows as "50".
		viewHolder.tv_cost.setText(("" + active.getWage()).replaceAll("\\.0$", ""));
		viewHolder.tv_unit.setText(active.getWt_name());
		// The start is formatted with its month, day and clock time, but the end shows only the
		// clock time. Joined with "-", the result has the shape "MM.dd HH:mm-HH:mm".
		String workTime = DateUtil.timestampToString(active.getWork_time(),
				"MM.dd HH:mm");
		String workOverTime = DateUtil.timestampToString(
				active.getWork_over(), "HH:mm");
		String time = workTime + "-" + workOverTime;
		viewHolder.tv_worktime.setText(time);
		// A null at_id hides the icon. Values 1 to 11 each pick the matching zw image. Any other
		// value keeps the icon visible and leaves whatever image the view already held.
		if (active.getAt_id() == null) {
			viewHolder.iv_at.setVisibility(View.GONE);
		} else {
			viewHolder.iv_at.setVisibility(View.VISIBLE);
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
		// There are three tag slots. A list of one, two or three shows that many labels in order.
		// A null list, an empty list or one longer than three hides all three slots. Every branch
		// sets all three visibilities so that a reused row never keeps labels from another task.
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
	 * Holds the row's child views once they are found, so that binding a reused row costs no
	 * further lookups.
	 */
	static class ViewHolder {
		private RoundedImageView riv_long_active;// 长期招聘
		private ImageView iv_at;// 兼职标志
		private TextView tv_keyword;// 关键字
		private TextView tv_title;// 标题
		private TextView tv_worktime;// 工作时间
		private TextView tv_cost;// 价格
		private TextView tv_unit;// 单位
		private TextView tv_ret_1, tv_ret_2, tv_ret_3;// 标签
	}

}
