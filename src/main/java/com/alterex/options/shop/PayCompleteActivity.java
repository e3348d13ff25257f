/*
 * Shows a receipt after a successful Alipay payment. The shop name, order number and amount that
 * PayActivity puts in the intent are displayed at once. A GET request keyed 10888 then fetches the
 * trade details, and payComplete fills in the number, time, status, payment type and points. The
 * confirm button opens the comment page whose address came back in that response, then closes this
 * screen.
 */
package com.alterex.options.shop;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.alterex.ailink.R;

import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.options.common.web.NormalWebActivity;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class PayCompleteActivity extends ParentActivity implements IRequest {
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.btn_confrim)
	Button btn_confrim;

	String shopname;
	/**
	 * Stays null until the 10888 response arrives; the confirm button sends whatever value it
	 * holds when tapped.
	 */
	String comment_url;
	/**
	 * 订单号
	 */
	String out_trade_no_str;
	@ViewInject(R.id.out_trade_no)
	TextView out_trade_no;
	@ViewInject(R.id.out_trade_time)
	TextView out_trade_time;
	@ViewInject(R.id.current_status)
	TextView current_status;
	@ViewInject(R.id.pay_jine)
	TextView pay_jine;
	/**
	 * 支付金额
	 */
	String pay_jine_str;
	@ViewInject(R.id.pay_mode)
	TextView pay_mode;
	@ViewInject(R.id.getcredit)
	TextView getcredit;
	@ViewInject(R.id.pay_name)
	TextView pay_name;

	@Override
	protected int getLayoutId() {
		return R.layout.pay_complete;
	}

	@Override
	protected void setupViews() {
		btn_right.setVisibility(View.GONE);
		// These extras are the ones PayActivity's mHandler puts on a successful Alipay payment.
		shopname = this.getIntent().getExtras().getString("shopname");
		out_trade_no_str = this.getIntent().getExtras().getString("out_trade_no");
		pay_jine_str = this.getIntent().getExtras().getString("pay_jine_str");

		super.setTitle("支付成功");

	}

	@Override
	protected void initialized() {
		pay_name.setText(shopname);
		pay_jine.setText(pay_jine_str);
		btn_confrim.setOnClickListener(confirmListener);
		// The response comes back through onResponse under key 10888 and is parsed as
		// ALiPayCompleteJB.
		NetUtils.stringRequestGet(10888, this, NetURL.payInfo(out_trade_no_str),
				ALiPayCompleteJB.class);
	}

	@Override
	public <T> void onResponse(int key, T t) {
		switch (key) {
		case 10888:
			ALiPayCompleteJB jb = (ALiPayCompleteJB) t;
			payComplete(jb);
			break;
		default:
			break;
		}

	}

	private void payComplete(ALiPayCompleteJB jb) {
		TradeInfo info = jb.tradeinfo;
		// Every receipt field comes from jb.tradeinfo; the order number shown is the server's
		// value, not the intent extra.
		out_trade_no.setText(info.out_trade_no);
		out_trade_time.setText(info.pay_time);
		current_status.setText(info.pay_state);
		pay_mode.setText(info.pay_type);
		comment_url = info.comment_url;
		getcredit.setText("获得" + info.point + "积分");
	}

	private View.OnClickListener confirmListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The comment page opens in NormalWebActivity under the "url" extra, and the receipt
			// is finished so Back does not return to it.
			startActivity(new Intent(PayCompleteActivity.this, NormalWebActivity.class).putExtra("url", comment_url));
			finish();
		}
	};
}
