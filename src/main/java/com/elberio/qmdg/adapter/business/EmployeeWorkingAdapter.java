/*
 * Binds a list of Employee records to the rows of a work-progress list for an exception work
 * order. getView inflates a row once or reuses a recycled one through the ViewHolder kept in its
 * tag. It then sets the expandable panel and exception label from timestatus and statu, the
 * avatar, nickname, points and level icon, and the coloured start and end time and location
 * fields. The pay and no-pay buttons call back into BusinessTaskDetailActivity with the employee's
 * uid, so the Context passed in must be that activity.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.business.BusinessTaskDetailActivity;
import com.elberio.qmdg.utils.DateUtil;

import java.util.ArrayList;

/**
 * 用于异常工单进展中
 */
public class EmployeeWorkingAdapter extends BaseAdapter {

	/**
	 * The empty list is replaced by the constructor argument, and the adapter keeps the caller's
	 * list reference rather than a copy of it.
	 */
	private ArrayList<Employee> data = new ArrayList<Employee>();
	private Context context;
	
	public EmployeeWorkingAdapter(Context context, ArrayList<Employee> data) {
		this.context = context;
		this.data = data;
		
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Employee getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it changes when rows are inserted or reordered.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Declared final so the click listeners below capture this row's employee.
		final Employee employee = data.get(position);
		ViewHolder viewHolder = null;
		// Child views are looked up only when a row is first inflated and stored in its tag;
		// recycled rows reuse them, so every view touched below must be set on each bind.
		if (view == null) {
			// With a null parent the layout_ attributes on the item layout's root are ignored.
			view = LayoutInflater.from(context).inflate(R.layout.item_employee_working, null);
			viewHolder = new ViewHolder();
			viewHolder.civ_photo = (ImageView) view.findViewById(R.id.civ_photo);
			viewHolder.iv_level=(ImageView)view.findViewById(R.id.iv_level);
			viewHolder.tv_nick = (TextView) view.findViewById(R.id.tv_nick);
			viewHolder.tv_integral = (TextView) view.findViewById(R.id.tv_integral);
			viewHolder.tv_exception_tips=(TextView)view.findViewById(R.id.tv_exception_tips);
			viewHolder.btn_expend=(Button)view.findViewById(R.id.btn_expend);
			viewHolder.rl_expend=(RelativeLayout)view.findViewById(R.id.rl_expend);
			viewHolder.tv_start_time=(TextView)view.findViewById(R.id.tv_start_time);
			viewHolder.tv_end_time=(TextView)view.findViewById(R.id.tv_end_time);
			viewHolder.tv_start_location=(TextView)view.findViewById(R.id.tv_start_location);
			viewHolder.tv_end_location=(TextView)view.findViewById(R.id.tv_end_location);
			viewHolder.btn_pay=(Button)view.findViewById(R.id.btn_pay);
			viewHolder.btn_no_pay=(Button)view.findViewById(R.id.btn_no_pay);
			
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		// A final local so the toggle listener can reach this row's panel.
		final RelativeLayout rl=viewHolder.rl_expend;
		int timestatus = employee.getTimestatus();
		int statu = employee.getStatu();

		// For timestatus 0 the expand button does nothing and the tip is hidden; values other than
		// 0 and 1 change none of these views.
		if(timestatus==0){
			viewHolder.btn_expend.setOnClickListener(null);
			viewHolder.btn_expend.setSelected(false);
			viewHolder.tv_exception_tips.setVisibility(View.GONE);
			// The panel holds the pay buttons; a recycled row must not keep them.
			rl.setVisibility(View.GONE);
		}else if(timestatus==1){
			viewHolder.btn_expend.setSelected(true);
			// Each click flips the panel between VISIBLE and GONE; a new listener is set on every
			// bind, so a recycled row does not toggle another row's panel.
			viewHolder.btn_expend.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					if(rl.getVisibility()==View.VISIBLE){
						rl.setVisibility(View.GONE);
					}else{
						rl.setVisibility(View.VISIBLE);				}
					}
			});
			// statu 1 to 3 show a tip text and 4 hides it; any other value leaves the tip as the
			// row last showed it.
			switch(statu){
			case 1:
				viewHolder.tv_exception_tips.setVisibility(View.VISIBLE);
				viewHolder.tv_exception_tips.setText("地址异常");
				break;
			case 2:
				viewHolder.tv_exception_tips.setVisibility(View.VISIBLE);
				viewHolder.tv_exception_tips.setText("时间异常");
				break;
			case 3:
				viewHolder.tv_exception_tips.setVisibility(View.VISIBLE);
				viewHolder.tv_exception_tips.setText("异常");
				break;
			case 4:
				viewHolder.tv_exception_tips.setVisibility(View.GONE);
				viewHolder.tv_exception_tips.setText("正常");
				break;
			}
			// The panel and both pay buttons appear only when statu is not 4 and status is 8, e.g.
			// statu 2 with status 8 opens it, statu 4 with status 8 closes it; this runs on every
			// bind, so a rebind reopens a panel the user collapsed.
			if(statu!=4&&employee.getStatus()==8){
				viewHolder.btn_pay.setVisibility(View.VISIBLE);
				viewHolder.btn_no_pay.setVisibility(View.VISIBLE);
				rl.setVisibility(View.VISIBLE);
			}else{
				rl.setVisibility(View.GONE);
				viewHolder.btn_pay.setVisibility(View.GONE);
				viewHolder.btn_no_pay.setVisibility(View.GONE);
			}
		}
		String nick = employee.getNick();
		String integral = String.valueOf(employee.getIntegral());
		int level = employee.getLevel();
		// A null or empty avatar uses the default image; otherwise ImageLoader loads it from a URL
		// built around the avatar path.
		if (TextUtils.isEmpty(employee.getAvatar())) {
			viewHolder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage("http://avatar-cdn.example" + employee.getAvatar() + "!avatar", viewHolder.civ_photo);
		}
		viewHolder.tv_nick.setText(nick);
		viewHolder.tv_integral.setText(integral);
		// Only levels 1 to 6 set an icon; other values set no background.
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

		default:
			break;
		}
		// These are Integer objects and the switches below unbox them, so each must be non-null.
		Integer starTimeStatus=employee.getStar_time_status();
		Integer endTimeStatus=employee.getEnd_time_status();
		Integer startAddressStatus=employee.getStar_address_status();
		Integer endAddressStatus=employee.getEnd_address_status();
		Integer startTime=employee.getStar_time();
		Integer endTime=employee.getEnd_time();
		// Status 0 shows the time as HH:mm in green, 1 shows a question mark in the exception
		// colour, and other values leave the field unchanged; the end time and both locations
		// follow the same rule.
		switch(starTimeStatus){
		case 0:
			viewHolder.tv_start_time.setTextColor(context.getResources().getColor(R.color.green));
			viewHolder.tv_start_time.setText(DateUtil.timestampToString(startTime, "HH:mm"));
			break;
		case 1:
			viewHolder.tv_start_time.setTextColor(context.getResources().getColor(R.color.time_exception));
			viewHolder.tv_start_time.setText("？");
			break;
		}
		switch(endTimeStatus){
		case 0:
			viewHolder.tv_end_time.setTextColor(context.getResources().getColor(R.color.green));
			viewHolder.tv_end_time.setText(DateUtil.timestampToString(endTime, "HH:mm"));
			break;
		case 1:
			viewHolder.tv_end_time.setTextColor(context.getResources().getColor(R.color.time_exception));
			viewHolder.tv_end_time.setText("？");
			break;
		}
		// For locations, status 0 shows a fixed normal text instead of a value.
		switch(startAddressStatus){
		case 0:
			viewHolder.tv_start_location.setTextColor(context.getResources().getColor(R.color.green));
			viewHolder.tv_start_location.setText("正常");
			break;
		case 1:
			viewHolder.tv_start_location.setTextColor(context.getResources().getColor(R.color.time_exception));
			viewHolder.tv_start_location.setText("？");
			break;
		}
		switch(endAddressStatus){
		case 0:
			viewHolder.tv_end_location.setTextColor(context.getResources().getColor(R.color.green));
			viewHolder.tv_end_location.setText("正常");
			break;
		case 1:
			viewHolder.tv_end_location.setTextColor(context.getResources().getColor(R.color.time_exception));
			viewHolder.tv_end_location.setText("？");
			break;
		}
		// Casts the Context to BusinessTaskDetailActivity and calls Pay with 1, false and the uid
		// as text; any other Context raises ClassCastException on click.
		viewHolder.btn_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				((BusinessTaskDetailActivity) context).Pay(1, false, String.valueOf(employee.getUid()));
				
			}
		});
		// Hands the uid, as text, to the activity's NoPayAlert.
		viewHolder.btn_no_pay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((BusinessTaskDetailActivity) context).NoPayAlert(String.valueOf(employee.getUid()));
			}
		});
		return view;
	}

	/**
	 * Caches one row's child views in the row's tag so that getView avoids repeated findViewById
	 * calls.
	 */
	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_exception_tips;
		private TextView tv_nick;
		private TextView tv_integral;
		private Button btn_expend;
		private RelativeLayout rl_expend;
		private TextView tv_start_time;
		private TextView tv_end_time;
		private TextView tv_start_location;
		private TextView tv_end_location;
		private Button btn_pay;
		private Button btn_no_pay;
	}

}
