/*
 * Lists employees for evaluation, each row with praise and complaint checkboxes, a complaint input
 * and a submit action. The constructor fills two static uid-keyed maps from each employee's praise
 * string, and getView binds every row from those maps rather than from the view's own checked
 * state. Click handlers flip the maps, keep the list of praised uids in step, pass that list to
 * the hosting BusinessEvaluateEmployee and redraw. The submit button hands the typed text to the
 * same host, so the context must be that activity, since each handler casts it.
 */
package com.elberio.qmdg.adapter.business;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elberio.qmdg.R;
import com.elberio.qmdg.bean.Employee;
import com.elberio.qmdg.business.BusinessEvaluateEmployee;
import com.elberio.qmdg.utils.UIUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class EmployeeEvaluateAdapter extends BaseAdapter{

	private Context context;
	private ArrayList<Employee> data = new ArrayList<Employee>();
	/**
	 * Flags keyed by employee uid: praise in isSelected, complaint in isSelected_complain, and
	 * initDate never sets both true for one uid. Being static, each new adapter replaces the maps
	 * that the static getters return to other code.
	 */
	private static HashMap<Integer, Boolean> isSelected, isSelected_complain;
	/**
	 * Uids currently marked for praise; after each change the whole list is passed to the host
	 * activity through setUids.
	 */
	private ArrayList<Integer> uids = new ArrayList<Integer>();


	private String content = "";

	/**
	 * When true every row is shown read-only: both checkboxes are disabled and no click listener
	 * is set.
	 */
	private boolean isEvaluate = false;

	public EmployeeEvaluateAdapter(Context context, ArrayList<Employee> data, boolean isEvaluate) {
		this.context = context;
		this.data = data;
		this.isEvaluate = isEvaluate;
		isSelected = new HashMap<Integer, Boolean>();
		isSelected_complain = new HashMap<Integer, Boolean>();
		initDate();
	}

	// 初始化isSelected的数据
	private void initDate() {
		// Praise string decoding: "0" clears both flags, "1" sets praise, and any other text
		// counts as a complaint. Example: praise "late twice" gives praise false and complaint
		// true. Every employee must have a non-null praise here, since equals is called on it.
		for (int i = 0; i < data.size(); i++) {
			Employee temp = data.get(i);
			if (data.get(i).getPraise().equals("0")) {
				getIsSelected().put(temp.getUid(), false);
				getIsSelected_complain().put(temp.getUid(), false);
			} else {
				if (data.get(i).getPraise().equals("1")) {
					getIsSelected().put(temp.getUid(), true);
					getIsSelected_complain().put(temp.getUid(), false);
				} else {
					getIsSelected().put(temp.getUid(), false);
					getIsSelected_complain().put(temp.getUid(), true);
				}
			}
		}
	}

	public static HashMap<Integer, Boolean> getIsSelected_complain() {
		return isSelected_complain;
	}

	public static HashMap<Integer, Boolean> getIsSelected() {
		return isSelected;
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Employee employee = data.get(position);
		ViewHolder mHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_employee_evaluate, null);
			mHolder = new ViewHolder();
			mHolder.civ_photo = (ImageView) convertView
					.findViewById(R.id.civ_photo);
			mHolder.iv_level = (ImageView) convertView
					.findViewById(R.id.iv_level);
			mHolder.tv_nick = (TextView) convertView
					.findViewById(R.id.tv_nick);
			mHolder.tv_integral = (TextView) convertView
					.findViewById(R.id.tv_integral);
			mHolder.rb_praise = (CheckBox) convertView
					.findViewById(R.id.rb_praise);
			mHolder.rb_bad = (CheckBox) convertView.findViewById(R.id.rb_bad);

			mHolder.ll_complain = (LinearLayout) convertView
					.findViewById(R.id.ll_complain);
			mHolder.et_input_complain = (EditText) convertView
					.findViewById(R.id.et_input_complain);
			mHolder.tv_submit_complain = (TextView) convertView
					.findViewById(R.id.tv_submit_complain);
			mHolder.tv_complain = (TextView) convertView
					.findViewById(R.id.tv_complain);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}
		final EditText et_input_complain = mHolder.et_input_complain;
		// Both flags are read back as Boolean and unboxed, so each shown uid needs an entry from
		// initDate, and employees added to data later have none. Binding from the maps also undoes
		// a checkbox's own toggle when a handler changed the flags differently.
		mHolder.rb_praise.setChecked(getIsSelected().get(employee.getUid()));
		mHolder.rb_bad.setChecked(getIsSelected_complain().get(
				employee.getUid()));
		// The complaint box appears only while the complaint flag is set, so ticking rb_bad and
		// redrawing reveals it.
		if (getIsSelected_complain().get(employee.getUid())) {
			mHolder.ll_complain.setVisibility(View.VISIBLE);
		} else {
			mHolder.ll_complain.setVisibility(View.GONE);
		}

		// A recycled row may still hold the listeners of the employee it showed before.
		mHolder.rb_praise.setOnClickListener(null);
		mHolder.rb_bad.setOnClickListener(null);
		if (isEvaluate) {
			mHolder.rb_praise.setEnabled(false);
			mHolder.rb_bad.setEnabled(false);
			mHolder.rb_praise.setClickable(false);
			mHolder.rb_bad.setClickable(false);
			mHolder.rb_bad.setOnClickListener(null);
			mHolder.rb_bad.setOnClickListener(null);
			// A praise other than "0" or "1" is a stored complaint: its text replaces the input
			// and the submit button is hidden.
			if (employee.getPraise() != null
					&& (!employee.getPraise().equals("0"))
					&& (!employee.getPraise().equals("1"))) {
				mHolder.et_input_complain.setVisibility(View.GONE);
				mHolder.tv_complain.setVisibility(View.VISIBLE);
				mHolder.tv_complain.setText(employee.getPraise());
				mHolder.tv_submit_complain.setVisibility(View.GONE);
			}
		} else {
			mHolder.rb_praise.setFocusable(true);
			mHolder.rb_bad.setFocusable(true);
			// Editable mode branches on praise: a stored complaint is shown locked as in read-only
			// mode, and "0" gets live handlers. "1" matches neither branch, so its row keeps no
			// click listener.
			if (employee.getPraise() != null
					&& (!employee.getPraise().equals("0"))
					&& (!employee.getPraise().equals("1"))) {
				mHolder.et_input_complain.setVisibility(View.GONE);
				mHolder.tv_complain.setVisibility(View.VISIBLE);
				mHolder.tv_complain.setText(employee.getPraise());
				mHolder.tv_submit_complain.setVisibility(View.GONE);
				mHolder.rb_praise.setEnabled(false);
				mHolder.rb_bad.setEnabled(false);
				mHolder.rb_praise.setClickable(false);
				mHolder.rb_bad.setClickable(false);
				mHolder.rb_bad.setOnClickListener(null);
				mHolder.rb_bad.setOnClickListener(null);
			} else if ((employee.getPraise() != null)
					&& (employee.getPraise().equals("0"))) {
				mHolder.et_input_complain.setVisibility(View.VISIBLE);
				mHolder.tv_complain.setVisibility(View.GONE);
				mHolder.tv_submit_complain.setVisibility(View.VISIBLE);
				mHolder.rb_praise.setEnabled(true);
				mHolder.rb_bad.setEnabled(true);
				// 表明未评论
				mHolder.rb_praise
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Toggling praise off drops the uid from uids. Toggling it on adds
								// the uid and clears the complaint flag so the two stay exclusive.
								// notifyDataSetChanged then rebinds every row from the maps.
								if (getIsSelected().get(employee.getUid())) {
									getIsSelected().put(employee.getUid(),
											false);
									uids.remove(employee.getUid());
									((BusinessEvaluateEmployee) context)
											.setUids(uids);
								} else {
									uids.add(employee.getUid());
									((BusinessEvaluateEmployee) context)
											.setUids(uids);
									getIsSelected().put(employee.getUid(),
											true);
									getIsSelected_complain().put(employee.getUid(), false);
								}
								notifyDataSetChanged();
							}
						});
				mHolder.rb_bad
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// Turning the complaint off only clears its flag. Turning it on
								// also withdraws any praise, removing the uid from uids and
								// updating the host before setting the flags.
								if (getIsSelected_complain()
										.get(employee.getUid())) {
									getIsSelected_complain().put(
											employee.getUid(), false);
								} else {
									uids.remove(employee.getUid());
									((BusinessEvaluateEmployee) context)
											.setUids(uids);
									getIsSelected_complain().put(
											employee.getUid(), true);
									getIsSelected().put(employee.getUid(),
											false);
								}
								notifyDataSetChanged();
							}
						});
			}
		}

		String nick = employee.getNick();
		String integral = String.valueOf(employee.getIntegral());
		int level = employee.getLevel();
		// A null or empty avatar uses the bundled default image; otherwise ImageLoader loads a URL
		// built from the avatar path.
		if (TextUtils.isEmpty(employee.getAvatar())) {
			mHolder.civ_photo.setImageResource(R.mipmap.avatar_default);
		} else {
			ImageLoader.getInstance().displayImage(
					"http://avatar-files.example" + employee.getAvatar() + "!avatar",
					mHolder.civ_photo);
		}
		mHolder.tv_nick.setText(nick);
		mHolder.tv_integral.setText(integral);

		// Levels 1 to 6 pick an icon; any other level sets nothing, leaving the background the row
		// already had.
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

		mHolder.et_input_complain.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops the list from intercepting this touch so scrolls inside the input reach
				// it; returning false lets the EditText handle the event as usual.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				return false;
			}
		});

		mHolder.et_input_complain.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the latest text in the content field; submit reads the EditText itself
				// instead.
				content = s.toString();
			}
		});
		mHolder.tv_submit_complain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text of this row's own input is sent. Empty text only shows a toast, and
				// nothing is submitted.
				String content = et_input_complain.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					((BusinessEvaluateEmployee) context)
							.SubmitCompainEmployee(content, employee.getUid());
				} else {
					UIUtils.showToast(context, "差评内容不能为空", Toast.LENGTH_SHORT);
				}
			}
		});
		return convertView;
	}

	/**
	 * Views found once per inflated row and stored as its tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		private ImageView civ_photo;
		private ImageView iv_level;
		private TextView tv_nick;
		private TextView tv_integral;
		private CheckBox rb_praise;
		private CheckBox rb_bad;
		private LinearLayout ll_complain;
		private EditText et_input_complain;
		private TextView tv_submit_complain;
		private TextView tv_complain;
	}
}
