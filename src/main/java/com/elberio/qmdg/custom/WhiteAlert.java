/*
 * Builds and shows a full-screen, dimmed confirmation popup. A type code sets its message, button
 * labels and button styles, and confirm and cancel clicks are routed back into the hosting
 * activity. The Context given to a constructor is also the callback target: the click handlers
 * cast it to the business activity that matches the type, so each type may only be shown from that
 * activity. The quato and uids values set at construction feed the sign-up messages and the no-pay
 * callback.
 */
package com.elberio.qmdg.custom;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elberio.qmdg.R;
import com.elberio.qmdg.business.BusinessLongTaskDetailActivity;
import com.elberio.qmdg.business.BusinessTaskDetailActivity;
import com.elberio.qmdg.business.PerfectBusinessInfoActivity;

/**
 * 普通按钮提示框弹出窗口封装
 */
public class WhiteAlert {
    private Context context;

    /**
     * Type codes passed to showNotificationPopWindow; each one selects a single message branch and
     * a single confirm action.
     */
    public final int SUBMIT_SELECTED_SIGN = 0x0001; // 提交已选择人员弹窗
    public final int SUBMIT_PAY = 0x0002; // 一键发工资
    public final int NO_PAY = 0x0004; // 暂不发工资
    public final int SUBMIT_REGISTER = 0x0003; // 提交注册资料
    public final int LOCK_EMPLOYEE = 0x0005; // 锁定雇员
    public final int SUBMIT_SELECTED_LONG_SIGN = 0x0006;
    public final int UNLOCK_EMPLOYEE = 0x0007;

    //临时工未支付人员id
    private String uids="";

    /**
     * Number of employees the task needs, compared against num in both sign-up branches. It stays
     * 0 with the one-argument constructor, so any positive num then matches neither branch.
     */
    private int quato = 0;

    public WhiteAlert(Context context) {
        this.context = context;
    }

    public WhiteAlert(Context context, int quato) {
        this.context = context;
        this.quato = quato;
    }

    public WhiteAlert(Context context, int quato, String uids) {
        this.context = context;
        this.quato = quato;
        this.uids = uids;
    }

    /**
     * Inflates view_alert, fills it for the given type, wires the click handlers and shows the
     * popup centred over parent. num is the count of chosen employees and is read only by the two
     * sign-up types. An unknown type keeps the layout's default texts, and both buttons then only
     * dismiss.
     */
    public void showNotificationPopWindow(View parent, int num, final int type) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.view_alert, null);

        TextView tv_tips = (TextView) view.findViewById(R.id.tv_content_tips);
        TextView tv_cellphone = (TextView) view.findViewById(R.id.tv_service_tel);
        Button btn_confirm = (Button) view.findViewById(R.id.bt_confirm);
        Button btn_cancel = (Button) view.findViewById(R.id.bt_back);
        // Every type except SUBMIT_REGISTER keeps this back button shown.
        btn_cancel.setVisibility(View.VISIBLE);

        String content_tips = "";
        switch (type) {
            case SUBMIT_SELECTED_SIGN:
                btn_cancel.setText("返回修改");

                // The task counts as full when num equals quato and as short when num is lower;
                // when short, the back button takes the highlighted background and confirm turns
                // grey. If num exceeds quato, neither prefix is set and the text begins with the
                // newline.
                if (quato == num)
                    content_tips = "本次任务所需" + num + "位雇员已招满，";
                else if (num < quato) {
                    content_tips = "本次任务所需" + quato + "位雇员未招满，";
                    btn_cancel.setBackgroundResource(R.drawable.bt_bg);
                    btn_confirm.setBackgroundResource(R.drawable.bt_gray_bg);
                }
                content_tips += "\n人员确定后将无法取消，是否确定？";
                tv_tips.setText(content_tips);

                SpannableStringBuilder builder1 = new SpannableStringBuilder(
                        tv_tips.getText().toString());

                ForegroundColorSpan blueSpan1 = new ForegroundColorSpan(context
                        .getResources().getColor(R.color.blue));

                // Colours characters 6 and 7, right after the six-character lead-in where the
                // count starts. With quato 12 and num 5 the text reads "本次任务所需12位…" and the span
                // covers "12".
                builder1.setSpan(blueSpan1, 6,8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv_tips.setText(builder1);

                break;

            case SUBMIT_PAY:
                btn_cancel.setText("返回");
                content_tips = "确定为已完成任务的雇员支付薪酬？";
                tv_tips.setText(content_tips);
                break;

            case NO_PAY:
                btn_cancel.setText("返回");
                content_tips = "确定为任务异常的雇员暂不支付薪酬？";
                tv_tips.setText(content_tips);
                break;

            case SUBMIT_REGISTER:
                btn_cancel.setVisibility(View.GONE);
                btn_confirm.setText("我知道了");
                content_tips = "您的商家注册信息已成功提交";
                content_tips += "\n我们将尽快审核并与您联系";
                tv_tips.setText(content_tips);
                break;

            case LOCK_EMPLOYEE:
                btn_cancel.setText("取消");
                btn_confirm.setText("确定");
                content_tips = "您选择暂时锁定本次任务";
                content_tips += "\n锁定后用户将无法报名。解锁任务后";
                content_tips += "\n可继续招募，是否锁定？";
                tv_tips.setText(content_tips);
                break;


            case SUBMIT_SELECTED_LONG_SIGN:
                btn_cancel.setText("返回修改");
                // Same count check and button styling as the short-term sign-up branch; only the
                // confirm target differs.
                if (quato == num) {
                    content_tips = "本次任务所需" + num + "位雇员已招满，";
                }
                else if (num < quato) {
                    content_tips = "本次任务所需" + quato + "位雇员未招满，";
                    btn_cancel.setBackgroundResource(R.drawable.bt_bg);
                    btn_confirm.setBackgroundResource(R.drawable.bt_gray_bg);
                }
                content_tips += "\n人员确定后将无法取消，是否确定？";
                tv_tips.setText(content_tips);

                SpannableStringBuilder builder = new SpannableStringBuilder(
                        tv_tips.getText().toString());

                ForegroundColorSpan blueSpan = new ForegroundColorSpan(context
                        .getResources().getColor(R.color.blue));

                builder.setSpan(blueSpan, 6,8, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv_tips.setText(builder);
                break;
            case UNLOCK_EMPLOYEE:
                btn_cancel.setText("取消");
                btn_confirm.setText("确定");
                content_tips = "解锁任务后,可继续招募，是否解锁？";
                tv_tips.setText(content_tips);
                break;
        }
        // The popup fills the screen both ways, so the dimmed background covers all of it.
        final PopupWindow pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        // Backdrop of black at alpha 0xb0, about 69% opaque, shown behind the dialog card.
        ColorDrawable dw = new ColorDrawable(0xb0000000); // 半透明
        pop.setBackgroundDrawable(dw);
        // Outside touches dismiss the popup without running either button handler, so no activity
        // callback runs in that case.
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        tv_cellphone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the dialer prefilled with a fixed service number; ACTION_DIAL only fills
                // in the number and does not place the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:4000000000"));
                context.startActivity(intent);
            }
        });

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each cast requires context to be that exact activity, so confirming a type shown
                // from another activity throws ClassCastException. The popup is dismissed only
                // after the callback returns.
                switch (type) {
                    case SUBMIT_SELECTED_SIGN:
                        ((BusinessTaskDetailActivity) context).confirmSelectedMeb();
                        break;
                    case SUBMIT_PAY:
                        ((BusinessTaskDetailActivity) context).Pay(1, true,"");
                        break;

                    case NO_PAY:
                        ((BusinessTaskDetailActivity)context).Pay(2,false,uids);
                        break;

                    case SUBMIT_REGISTER:
                        ((PerfectBusinessInfoActivity) context).backToBusinessLogin();
                        break;

                    case LOCK_EMPLOYEE:
                        ((BusinessLongTaskDetailActivity) context).SubmitLockTask(2);
                        break;

                    case SUBMIT_SELECTED_LONG_SIGN:
                        ((BusinessLongTaskDetailActivity)context).confirmSelectedMeb();
                        break;
                    case UNLOCK_EMPLOYEE:
                        ((BusinessLongTaskDetailActivity) context).SubmitLockTask(1);
                        break;
                }
                pop.dismiss();

            }
        });


        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two lock types report back on cancel: declining a lock passes false and
                // declining an unlock passes true.
                switch (type) {
                    case LOCK_EMPLOYEE:
                        ((BusinessLongTaskDetailActivity) context).IsLockEmploy(false);
                        break;
                    case UNLOCK_EMPLOYEE:
                        ((BusinessLongTaskDetailActivity)context).IsLockEmploy(true);
                        break;
                }
                pop.dismiss();
            }
        });

        // Centres the popup in parent's window, so parent must already be attached to a window.
        pop.showAtLocation(parent, Gravity.CENTER, 0, 0);

    }
}
