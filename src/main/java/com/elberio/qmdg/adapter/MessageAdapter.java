/*
 * Lists messages with an optional checkbox on each row. Selection state is kept in a map keyed by
 * message id rather than by position, so choices survive refills of the shared list. The caller
 * switches edit mode with setEdit, reads or writes choices through getIsSelected, and calls
 * notifyDataSetChanged, which first adds false entries for any new ids.
 */
package com.elberio.qmdg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Message;
import com.elberio.qmdg.utils.DateUtil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息列表适配器：编辑模式下显示选择框，选中状态按消息id保存
 */
public class MessageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Message> list;
	/**
	 * Keys are message ids. Entries are only ever added, so the map can still hold ids that are no
	 * longer in the list.
	 */
	private HashMap<Integer, Boolean> isSelected = new HashMap<Integer, Boolean>();
	private boolean isEdit = false;

	/**
	 * The list is kept by reference; the caller refills it and calls notifyDataSetChanged.
	 */
	public MessageAdapter(Context context, ArrayList<Message> list) {
		this.context = context;
		this.list = list;
		initDate();
	}

	// 每条消息在选中表中都有一项（默认未选中）
	private void initDate() {
		// containsKey keeps existing choices, so a message checked before a refresh stays checked.
		// Messages that share an id share one entry.
		for (int i = 0; i < list.size(); i++) {
			if (!isSelected.containsKey(list.get(i).getId())) {
				isSelected.put(list.get(i).getId(), false);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Fills the map before super triggers a redraw, so getView finds an entry for each id.
		initDate();
		super.notifyDataSetChanged();
	}

	public boolean isEdit() {
		return isEdit;
	}

	/**
	 * Only changes the flag; rows show or hide their checkboxes after the next
	 * notifyDataSetChanged.
	 */
	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}

	public HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Message message = list.get(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			// Inflated with a null parent, so the item_message root loses its layout params.
			convertView = LayoutInflater.from(context).inflate(R.layout.item_message, null);
			viewHolder = new ViewHolder();
			viewHolder.cb_select = (CheckBox) convertView.findViewById(R.id.cb_select);
			viewHolder.v_unread = convertView.findViewById(R.id.v_unread);
			viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			viewHolder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			viewHolder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.cb_select.setVisibility(isEdit ? View.VISIBLE : View.GONE);
		// Boolean.TRUE.equals treats a missing entry (null) as unchecked instead of failing on
		// unboxing.
		viewHolder.cb_select.setChecked(Boolean.TRUE.equals(isSelected.get(message.getId())));
		// 未读消息显示红点
		viewHolder.v_unread.setVisibility(message.getStatus() == 0 ? View.VISIBLE : View.INVISIBLE);
		viewHolder.tv_title.setText(message.getTitle());
		viewHolder.tv_time.setText(DateUtil.timestampToString(message.getCtime()));
		viewHolder.tv_content.setText(message.getContent());
		return convertView;
	}

	static class ViewHolder {
		private CheckBox cb_select;
		private View v_unread;
		private TextView tv_title;
		private TextView tv_time;
		private TextView tv_content;
	}
}
