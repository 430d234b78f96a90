/*
 * Shows a read-only list of applicants who have been taken on. Each row gets an avatar, nickname,
 * points, level icon and the sign's time under an admission-time label. getView inflates a row
 * once and reuses recycled rows through the ViewHolder in the tag. There are no clicks or
 * selection state, and the adapter only reads the list it was given.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Sign;
import com.elberio.qmdg.utils.DateUtil;

import java.util.ArrayList;

/**
 * 选择中的适配器
 */
public class LongTaskSelectedSingsAdapter extends BaseAdapter {

	private ArrayList<Sign> data = new ArrayList<Sign>();
	private Context context;
	private TextView choose;
	private int quota;

	/**
	 * Keeps the caller's list reference, so changes to it appear after notifyDataSetChanged.
	 */
	public LongTaskSelectedSingsAdapter(Context context, ArrayList<Sign> data) {
		this.context = context;
		this.data = data;
		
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
		// Child views are found once per inflated row and cached in its tag for recycled rows.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_long_employee_sign, null);
			viewHolder = new ViewHolder();
			viewHolder.civ_photo = (ImageView) view.findViewById(R.id.civ_photo);
			viewHolder.iv_level = (ImageView) view.findViewById(R.id.iv_level);
			viewHolder.tv_nick = (TextView) view.findViewById(R.id.tv_nick);
			viewHolder.tv_integral = (TextView) view.findViewById(R.id.tv_integral);
			viewHolder.tv_employee_time = (TextView) view.findViewById(R.id.tv_employee_time);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		
		String nick = sign.getNick();
		String integral = String.valueOf(sign.getIntegral());
		int level = sign.getLevel();
		// A null or empty avatar uses the default image; otherwise ImageLoader fetches it from a
		// URL built around the avatar path.
		if (TextUtils.isEmpty(sign.getAvatar())) {
				viewHolder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage("http://avatar-cdn.example" + sign.getAvatar() + "!avatar", viewHolder.civ_photo);
		}
		viewHolder.tv_nick.setText(nick);
		viewHolder.tv_integral.setText(integral);
		// The same sign time field is formatted as yyyy.MM.dd.
		String date=DateUtil.timestampToString(sign.getTimes(), "yyyy.MM.dd");
		viewHolder.tv_employee_time.setText("录取时间："+date);
		// Levels 1 to 6 pick an icon; other values set no background.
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
		return view;
	}

	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_nick;
		private TextView tv_integral;
		private TextView tv_employee_time;
	}
}
