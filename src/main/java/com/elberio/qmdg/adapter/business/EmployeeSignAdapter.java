/*
 * Lists people who signed up for a task and lets the user tick up to quota of them. A uid-keyed
 * map holds each row's checked flag, and chooseUids holds the ticked uids in click order. The
 * checkbox handler changes both together, writes the count into the choose TextView and passes the
 * list to the hosting BusinessTaskDetailActivity. clearChoosed resets all three, and every redraw
 * rebinds the checkboxes from the map.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.business.BusinessTaskDetailActivity;
import com.elberio.qmdg.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EmployeeSignAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Sign> data = new ArrayList<Sign>();
	/**
	 * Checked flag per sign uid. initDate puts false for every uid in data, and getView unboxes
	 * it, so each shown uid needs an entry.
	 */
	private HashMap<Integer, Boolean> isSelected;
	private TextView choose;

	/**
	 * Uids ticked so far; its size is what the quota check compares against.
	 */
	private ArrayList<Integer> chooseUids;
	private int num = 0;
	/**
	 * Maximum selections; with 0 or less nothing can be ticked.
	 */
	private int quota;
	public EmployeeSignAdapter(Context context, ArrayList<Sign> data, int quota,
			TextView choose) {
		this.context = context;
		this.data = data;
		this.choose = choose;
		this.quota = quota;
		isSelected = new HashMap<Integer, Boolean>();
		chooseUids = new ArrayList<Integer>();
		initDate();
	}

	// 初始化isSelected的数据
	public void initDate() {
		// Resets every flag to false but leaves chooseUids and the counter untouched; clearChoosed
		// resets all of them.
		for (int i = 0; i < data.size(); i++) {
			Sign temp = data.get(i);
			getIsSelected().put(temp.getUid(), false);
		}
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	/**
	 * Empties the selection, shows 0 in the counter, clears every flag, then redraws so the
	 * checkboxes match.
	 */
	public void clearChoosed() {
		chooseUids.clear();
		choose.setText(chooseUids.size() + "");
		for (int i = 0; i < data.size(); i++) {
			Sign temp = data.get(i);
			getIsSelected().put(temp.getUid(), false);
		}
		this.notifyDataSetChanged();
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Sign sign = data.get(position);
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_employee_sign, null);
			mHolder = new ViewHolder();
			mHolder.civ_photo = (ImageView) convertView
					.findViewById(R.id.civ_photo);
			mHolder.iv_level = (ImageView) convertView
					.findViewById(R.id.iv_level);
			mHolder.tv_nick = (TextView) convertView
					.findViewById(R.id.tv_nick);
			mHolder.tv_integral = (TextView) convertView
					.findViewById(R.id.tv_integral);
			mHolder.cb_selected = (CheckBox) convertView
					.findViewById(R.id.cb_selected);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		mHolder.cb_selected.setChecked(getIsSelected().get(sign.getUid()));

		String nick = sign.getNick();
		String integral = String.valueOf(sign.getIntegral());
		int level = sign.getLevel();
		if (TextUtils.isEmpty(sign.getAvatar())) {
			mHolder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage(
					"http://avatar-files.example" + sign.getAvatar() + "!avatar",
					mHolder.civ_photo);
		}
		mHolder.tv_nick.setText(nick);
		mHolder.tv_integral.setText(integral);
		switch (level) {
		case 1:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level1);
			break;
		case 2:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level2);
			break;
		case 3:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level3);
			break;
		case 4:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level4);
			break;
		case 5:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level5);
			break;
		case 6:
			mHolder.iv_level.setBackgroundResource(R.mipmap.icon_level6);
			break;
		default:
			break;
		}

		mHolder.cb_selected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unticking removes the uid from chooseUids; ticking adds it only while fewer than
				// quota are chosen. Example: with quota 3 and 3 chosen, a fourth click shows a
				// toast and leaves the map false, and the redraw below unchecks the box the click
				// had just ticked.
				if (getIsSelected().get(sign.getUid())) {
					getIsSelected().put(sign.getUid(), false);
					chooseUids.remove(sign.getUid());
				} else {

					if (chooseUids.size() < quota) {
						getIsSelected().put(sign.getUid(), true);
						chooseUids.add(sign.getUid());
					} else {
						UIUtils.showToast(context, "人员已选满", Toast.LENGTH_SHORT);
					}

				}
				// The counter and the host are updated after every click, refused ones included.
				choose.setText(chooseUids.size() + "");

				((BusinessTaskDetailActivity) context)
						.setSelectSignMeb(chooseUids);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * Views found once per inflated row and kept as its tag for reuse.
	 */
	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_nick;
		private TextView tv_integral;
		private CheckBox cb_selected;
	}
}
