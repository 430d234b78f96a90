/*
 * Shows evaluation labels as checkboxes in a grid. When clicking is enabled it lets the user pick
 * at most 4 and reports the chosen ids to the hosting BusinessEvaluateEmployee. isSelected maps
 * label id to checked state and is seeded from each label's labstatus. chooseMarkIds holds only
 * the ids picked by clicks, in order. With clicking off, the boxes just show the map's state.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.EvaluateMark;
import com.elberio.qmdg.business.BusinessEvaluateEmployee;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于gridview中，显示评价标签
 */
public class MarkGirdAdapter extends BaseAdapter {
	private ArrayList<EvaluateMark> marks=new ArrayList<EvaluateMark>();
	private Context context;
	private HashMap<Integer, Boolean> isSelected;  
	private ArrayList<Integer> chooseMarkIds;
	/**
	 * When false, the boxes only display the state in isSelected.
	 */
	private boolean isClick=true;
	public MarkGirdAdapter(Context context,ArrayList<EvaluateMark> marks,boolean isClick) {
		this.context=context;
		this.marks=marks;
		this.isClick=isClick;
		isSelected=new HashMap<Integer,Boolean>();
		chooseMarkIds=new ArrayList<Integer>();
		initDate();
	}
	/**
	 * labstatus 0 seeds unchecked and 1 seeds checked; other values add no entry, and getView
	 * needs one for every label. Labels seeded as checked are not put in chooseMarkIds.
	 */
	private void initDate(){
		for(int i=0;i<marks.size();i++){
			if(marks.get(i).getLabstatus()==0){
				getIsSelected().put(marks.get(i).getId(), false);  
			}else if(marks.get(i).getLabstatus()==1){
				getIsSelected().put(marks.get(i).getId(), true);  
			}
			
		}
		
	}
	public HashMap<Integer, Boolean> getIsSelected() {  
        return isSelected;  
    }  
	@Override
	public int getCount() {
		return marks.size();
	}

	@Override
	public EvaluateMark getItem(int position) {
		return marks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the label's own id rather than its position.
		return marks.get(position).getId();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final EvaluateMark mark=marks.get(position);
		ViewHolder viewHolder = null;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_girdview_mark, null);
			viewHolder = new ViewHolder();
			viewHolder.cb_mark=(CheckBox)view.findViewById(R.id.cb_mark);
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		if(isClick){
			viewHolder.cb_mark.setClickable(true);
			viewHolder.cb_mark.setChecked(getIsSelected().get(mark.getId()));  
			viewHolder.cb_mark.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A click on a checked label unpicks it and reports the shorter list.
					if(getIsSelected().get(mark.getId())){
						chooseMarkIds.remove(mark.getId());
						getIsSelected().put(mark.getId(), false);
						((BusinessEvaluateEmployee) context).setMarkIds(chooseMarkIds);
					}else{
						// The CheckBox has already toggled itself on click, so when 4 are chosen
						// the map stays false and the redraw turns the fifth box back off before
						// the toast.
						if(chooseMarkIds.size()<4){
							chooseMarkIds.add(mark.getId());
							getIsSelected().put(mark.getId(), true);
							((BusinessEvaluateEmployee) context).setMarkIds(chooseMarkIds);
						}else{
							getIsSelected().put(mark.getId(), false);
							notifyDataSetChanged();
							Toast.makeText(context, "亲，最多可以选择4个哦！", Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}else{
			// Read-only mode: the box shows the map's state.
			viewHolder.cb_mark.setClickable(false);
			viewHolder.cb_mark.setChecked(getIsSelected().get(mark.getId()));  
		}
		viewHolder.cb_mark.setText(mark.getLabel_name());
		return view;
	}
	static class ViewHolder{
		CheckBox cb_mark;
	}
	/**
	 * Changes whether the checkboxes accept clicks, marks every label selected and refreshes the grid.
	 */
	public void setMarks(boolean isClick) {
		// chooseMarkIds is left unchanged, so the labels checked here are not in the list sent to
		// the activity.
		this.isClick=isClick;
		for(int i=0;i<marks.size();i++){
			getIsSelected().put(marks.get(i).getId(), true);
			notifyDataSetChanged();
		}
		
	}
}
