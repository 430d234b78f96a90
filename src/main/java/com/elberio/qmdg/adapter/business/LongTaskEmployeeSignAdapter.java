/*
 * Lists applicants (Sign) with a checkbox each and tracks which uids the user has chosen.
 * Selection lives in two places: isSelected maps uid to checked, and chooseUids holds the chosen
 * uids in click order. Each checkbox click flips both. It then writes Selected plus the chosen
 * count into the choose TextView, passes chooseUids to the hosting BusinessLongTaskDetailActivity
 * and redraws the list. initDate must have filled the map for every uid before getView runs,
 * because getView unboxes the map value.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.business.BusinessLongTaskDetailActivity;
import com.elberio.qmdg.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 选择工单报名者列表的适配者
 */
public class LongTaskEmployeeSignAdapter extends BaseAdapter {

	private ArrayList<Sign> data = new ArrayList<Sign>();
	private Context context;
	/**
	 * Keyed by uid, so rows that share a uid share one checked state.
	 */
	private HashMap<Integer, Boolean> isSelected;
	private TextView choose;
	private int quota;
	private int num = 0;
	/**
	 * The same list object is handed to the activity on every click, so the activity sees later
	 * changes to it.
	 */
	private ArrayList<Integer> chooseUids;
	/**
	 * A count that is added to chooseUids.size() for the number shown in choose.
	 */
	private int Selected;
	public LongTaskEmployeeSignAdapter(Context context, ArrayList<Sign> data,
			int quota, TextView choose,int Selected) {
		this.context = context;
		this.data = data;
		this.choose = choose;
		this.quota = quota;
		this.Selected=Selected;
		isSelected = new HashMap<Integer, Boolean>();
		chooseUids = new ArrayList<Integer>();
		initDate();
	}

	// 初始化isSelected的数据
	public void initDate() {
		for (int i = 0; i < data.size(); i++) {
			getIsSelected().put(data.get(i).getUid(), false);
		}
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	public ArrayList<Integer> getChooseUids() {
		return chooseUids;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Sign getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		final Sign sign = data.get(position);
		ViewHolder viewHolder = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_employee_sign, null);
			viewHolder = new ViewHolder();
			viewHolder.civ_photo = (ImageView) view.findViewById(R.id.civ_photo);
			viewHolder.iv_level = (ImageView) view.findViewById(R.id.iv_level);
			viewHolder.tv_nick = (TextView) view.findViewById(R.id.tv_nick);
			viewHolder.tv_integral = (TextView) view.findViewById(R.id.tv_integral);
			viewHolder.cb_selected = (CheckBox) view.findViewById(R.id.cb_selected);
			viewHolder.tv_employee_time = (TextView) view.findViewById(R.id.tv_employee_time);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// The checked state comes from the map, not the view, so a recycled row shows its own
		// applicant's state.
		viewHolder.cb_selected.setChecked(getIsSelected().get(sign.getUid()));
		String nick = sign.getNick();
		String integral = String.valueOf(sign.getIntegral());
		// The sign time is shown as yyyy.MM.dd after a registration-time label.
		String date=DateUtil.timestampToString(sign.getTimes(), "yyyy.MM.dd");
		viewHolder.tv_employee_time.setText("报名时间："+date);
		int level = sign.getLevel();
		if (TextUtils.isEmpty(sign.getAvatar())) {
				viewHolder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage("http://avatar-cdn.example" + sign.getAvatar() + "!avatar", viewHolder.civ_photo);
		}
		viewHolder.tv_nick.setText(nick);
		viewHolder.tv_integral.setText(integral);
		switch (level) {
		case 1:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level1);
			break;
		case 2:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level2);
			break;
		case 3:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level3);
			break;
		case 4:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level4);
			break;
		case 5:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level5);
			break;
		case 6:
			viewHolder.iv_level.setBackgroundResource(R.mipmap.icon_level6);
			break;
		}
		viewHolder.cb_selected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getIsSelected().get(sign.getUid())) {
					getIsSelected().put(sign.getUid(), false);
					chooseUids.remove(sign.getUid());
				} else {
					getIsSelected().put(sign.getUid(), true);
					chooseUids.add(sign.getUid());
				}
				// Both operands are ints, so they are added before the text conversion: Selected 2
				// with 3 chosen gives "5", not "23".
				choose.setText(Selected + chooseUids.size() + "");
				((BusinessLongTaskDetailActivity) context).setSelectSignMeb(chooseUids);
				// Redraws so that every visible row rereads its state from the map.
				notifyDataSetChanged();
				
			}
		});
		return view;
	}

	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_nick;
		private TextView tv_integral;
		private CheckBox cb_selected;
		private TextView tv_employee_time;
	}
}
