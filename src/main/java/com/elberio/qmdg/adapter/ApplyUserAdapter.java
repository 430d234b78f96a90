/*
 * List adapter for sign-up entries. Each reused row shows an avatar, the nickname with a level
 * icon drawn to its right, the points, and an offer label whose visibility depends on the entry
 * status. Views are cached per row in a ViewHolder stored as the tag. The list passed in must be
 * non-null, as getCount reads its size directly.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.ActiveSign;

import java.util.List;

public class ApplyUserAdapter extends BaseAdapter {

	private Context context;
	private List<ActiveSign> activeSignList;

	public ApplyUserAdapter(Context context, List<ActiveSign> activeList) {
		super();
		this.context = context;
		this.activeSignList = activeList;
	}

	@Override
	public int getCount() {
		return activeSignList.size();
	}

	@Override
	public Object getItem(int position) {
		return activeSignList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so an entry's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ActiveSign activeSign = activeSignList.get(position);

		ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_apply_user, null);
			holder = new ViewHolder();
			holder.iv_avatar = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_integral = (TextView) convertView
					.findViewById(R.id.tv_integral);
			holder.tv_offer = (TextView) convertView.findViewById(R.id.tv_offer);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A null or empty avatar falls back to the bundled default; otherwise the remote avatar is
		// loaded with the !avatar suffix.
		if (TextUtils.isEmpty(activeSign.getAvatar())) {
			holder.iv_avatar.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance()
					.displayImage(
							"http://files.example" + activeSign.getAvatar()
									+ "!avatar", holder.iv_avatar);
		}
		// The trailing space separates the name from the compound drawable; getNick must not
		// return null here.
		holder.tv_nick.setText(activeSign.getNick().concat(" "));
		Drawable drawableRight = null;
		// Levels 1 to 6 pick a bundled icon. Any other level leaves drawableRight null, which
		// clears the right drawable on a recycled row.
		switch (activeSign.getLevel()) {
		case 1:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level1);
			break;
		case 2:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level2);
			break;
		case 3:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level3);
			break;
		case 4:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level4);
			break;
		case 5:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level5);
			break;
		case 6:
			drawableRight = ContextCompat.getDrawable(context, R.mipmap.icon_level6);
			break;
		default:
			break;
		}
		
		// setCompoundDrawables draws with the drawable's current bounds rather than its intrinsic
		// size, so the minimum width and height are set as its size first.
		if (drawableRight != null) {
			// 这一步必须要做,否则不会显示.
			drawableRight.setBounds(0, 0, drawableRight.getMinimumWidth(), drawableRight.getMinimumHeight());
		}
		
		//设置右侧等级图标
		holder.tv_nick.setCompoundDrawables(null, null, drawableRight, null);
		holder.tv_integral
				.setText(String.valueOf(activeSign.getIntegral()));
		
		// 状态为3及以上且不为12、13时显示
		if (activeSign.getStatus() >= 3 && activeSign.getStatus() != 12
				&& activeSign.getStatus() != 13) {
			// Example: status 5 shows the label, while 2, 12 and 13 hide it; both branches set
			// visibility so reused rows never keep the previous state.
			holder.tv_offer.setVisibility(View.VISIBLE);
		} else {
			holder.tv_offer.setVisibility(View.GONE);
		}
		return convertView;
	}

	static class ViewHolder {
		private ImageView iv_avatar;
		private TextView tv_nick;
		private TextView tv_integral;
		private TextView tv_offer;
	}
}
