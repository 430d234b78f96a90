/*
 * List adapter that binds each evaluation entry to a reused row. A row shows the avatar, level
 * icon, nickname and points, plus praise and bad checkboxes set from the rating. A complaint block
 * appears only when the entry has text. Views are looked up once per inflated row and cached in a
 * ViewHolder on the row's tag. The backing list must be non-null, since getCount reads its size
 * directly.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Evaluate;

import java.util.ArrayList;

public class ActiveEvaluateAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Evaluate> data;

	public ActiveEvaluateAdapter(Context context, ArrayList<Evaluate> data) {
		super();
		this.context = context;
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Evaluate getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is the evaluator's uid, so two entries from the same uid share an id.
		return data.get(position).getUid();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Evaluate evaluate = data.get(position);

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_active_evaluate, null);
			holder = new ViewHolder();
			holder.civ_photo = (ImageView) convertView
					.findViewById(R.id.civ_photo);
			holder.iv_level = (ImageView) convertView.findViewById(R.id.iv_level);
			holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
			holder.tv_integral = (TextView) convertView
					.findViewById(R.id.tv_integral);
			holder.rb_praise = (CheckBox) convertView
					.findViewById(R.id.rb_praise);
			holder.rb_bad = (CheckBox) convertView.findViewById(R.id.rb_bad);
			holder.ll_complain = (LinearLayout) convertView
					.findViewById(R.id.ll_complain);
			holder.tv_complain = (TextView) convertView
					.findViewById(R.id.tv_complain);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both boxes are set on every bind so a recycled row never keeps the old state: rating 1
		// checks praise only, 2 checks bad only, and any other value clears both.
		holder.rb_praise.setChecked(evaluate.getRated() == 1 ? true : false);
		holder.rb_bad.setChecked(evaluate.getRated() == 2 ? true : false);
		// Visibility is set in both branches because the row may be reused from an entry in the
		// opposite state.
		if (!TextUtils.isEmpty(evaluate.getContent())) {
			holder.ll_complain.setVisibility(View.VISIBLE);
			holder.tv_complain.setText(evaluate.getContent());
		} else {
			holder.ll_complain.setVisibility(View.GONE);
		}

		// A null or empty avatar path shows the bundled default; otherwise the path is placed
		// after the file host with the !avatar suffix and loaded asynchronously.
		if (TextUtils.isEmpty(evaluate.getAvatar())) {
			holder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance()
					.displayImage(
							"http://files.example" + evaluate.getAvatar()
									+ "!avatar", holder.civ_photo);
		}
		holder.tv_nick.setText(evaluate.getNick());
		holder.tv_integral.setText(String.valueOf(evaluate.getIntegral()));

		// 显示等级
		switch (evaluate.getLevel()) {
		// Levels 1 to 6 map to their icons. Any other level matches no case, so iv_level keeps the
		// background it already had, which on a recycled row is the previous entry's icon.
		case 1:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level1);
			break;
		case 2:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level2);
			break;
		case 3:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level3);
			break;
		case 4:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level4);
			break;
		case 5:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level5);
			break;
		case 6:
			holder.iv_level.setBackgroundResource(R.mipmap.icon_level6);
			break;
		}
		return convertView;
	}

	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_nick;
		private TextView tv_integral;
		private CheckBox rb_praise;
		private CheckBox rb_bad;
		private LinearLayout ll_complain;
		private TextView tv_complain;
	}
}
