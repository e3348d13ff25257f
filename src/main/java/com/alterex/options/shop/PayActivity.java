/*
 * Collects a purchase amount for a shop, applies the shop card's threshold discount to it, and
 * starts an Alipay or WeChat payment for the result. The amount typed into et_jine passes through
 * jine_watcher and calculateJine into actual_jine, and that text is what is charged. Paying takes
 * two steps. First payListener posts an order request keyed 10801 or 10802. Then onResponse stores
 * the returned out_trade_no, sign and notify_url in fields and calls pay2ali or pay2wx, which hand
 * them to the payment SDK. Alipay runs on a worker thread and reports back through mHandler, which
 * opens PayCompleteActivity on success.
 */
package com.alterex.options.shop;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.alterex.ailink.R;

import com.alipay.sdk.app.PayTask;
import com.alterex.alipay.PayResult;
import com.alterex.alipay.SignUtils;
import com.alterex.base.IRequest;
import com.alterex.base.ParentActivity;
import com.alterex.util.CheckUtil;
import com.alterex.util.SPUtil;
import com.alterex.util.net.NetURL;
import com.alterex.util.net.NetUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements IRequest so that NetUtils can deliver each parsed response to onResponse, together
 * with the integer key passed when the request was made.
 */
public class PayActivity extends ParentActivity implements IRequest {
	@ViewInject(R.id.btn_right)
	Button btn_right;
	@ViewInject(R.id.tv_discount)
	TextView tv_discount;
	@ViewInject(R.id.et_jine)
	EditText et_jine;
	@ViewInject(R.id.actual_jine)
	TextView actual_jine;
	@ViewInject(R.id.actual_jine_unit)
	TextView actual_jine_unit;
	@ViewInject(R.id.linker_discount)
	TextView linker_discount;
	@ViewInject(R.id.rl_pay_wechat)
	RelativeLayout rl_pay_wechat;
	@ViewInject(R.id.rl_pay_zhifubao)
	RelativeLayout rl_pay_zhifubao;
	@ViewInject(R.id.rl_ilinkercard)
	RelativeLayout rl_ilinkercard;
	@ViewInject(R.id.pay_alterex)
	ImageView pay_alterex;
	@ViewInject(R.id.pay_wechat)
	ImageView pay_wechat;
	@ViewInject(R.id.pay_zhifubao)
	ImageView pay_zhifubao;
	@ViewInject(R.id.btn_pay)
	Button btn_pay;

	/**
	 * 支付方式,默认支付宝
	 */
	private String pay_mode = "zhifubao";
	/**
	 * 是否支持邻客卡支付
	 */
	private boolean isilinkerpay = true;
	/**
	 * 商家名称
	 */
	static public String shopname;
	/**
	 * 优惠描述
	 */
	String discount;
	/**
	 * 商家卡id
	 */
	String card_id;
	/**
	 * 立减额
	 */
	String direct_minus;
	/**
	 * 减免门槛
	 */
	String direct_threshold;
	/**
	 * 微信支付参数
	 */
	PayReq req;
	/**
	 * 微信
	 */
	final IWXAPI msgApi = WXAPIFactory.createWXAPI(this, null);

	// 支付参数
	// 商户PID
	public static final String PARTNER = "YOUR_ALIPAY_PARTNER_ID";
	// 商户收款账号
	public static final String SELLER = "seller@shop.example";
	// 订单号
	public static String out_trade_no = "";

	// 商户私钥，pkcs8格式
	public static final String RSA_PRIVATE = "";
	// 支付宝公钥
	public static final String RSA_PUBLIC = "";

	/**
	 * Values of Message.what that tell mHandler whether msg.obj holds an Alipay result string
	 * (SDK_PAY_FLAG) or a Boolean from the account check (SDK_CHECK_FLAG).
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * 支付宝签名
	 */
	private String sign = "";
	/**
	 * 支付异步回调地址
	 */
	private String notify_url = "";

	@Override
	protected int getLayoutId() {
		return R.layout.alterex_pay;
	}

	@Override
	protected void setupViews() {
		btn_right.setVisibility(View.GONE);
		// The starting intent must carry extras, or getExtras() returns null here;
		// direct_threshold and direct_minus must be decimal strings because calculateJine parses
		// them with BigDecimal.
		shopname = this.getIntent().getExtras().getString("shopname");
		discount = this.getIntent().getExtras().getString("discount");
		card_id = this.getIntent().getExtras().getString("card_id");
		direct_minus = this.getIntent().getExtras().getString("direct_minus");
		direct_threshold = this.getIntent().getExtras().getString("direct_threshold");
		super.setTitle(shopname);
		// Builds the offer text "满{threshold}元立减{minus}元"; with threshold 50 and minus 10 it reads
		// 满50元立减10元.
		tv_discount.setText("满" + direct_threshold + "元立减" + direct_minus + "元");
		linker_discount.setText(direct_minus);
		// A single PayReq is created here and refilled by genPayReq for each WeChat payment.
		req = new PayReq();
	}

	@Override
	protected void initialized() {
		// Both flags default to true when nothing is stored, so each payment row stays visible
		// unless its flag was saved as false.
		boolean showWechatPay = SPUtil.getBoolean(getApplicationContext(), "wxpay", true);
		boolean showALiPay = SPUtil.getBoolean(getApplicationContext(), "alipay", true);
		if (!showALiPay) {
			rl_pay_zhifubao.setVisibility(View.GONE);
		}
		if (!showWechatPay) {
			rl_pay_wechat.setVisibility(View.GONE);
		}
		rl_ilinkercard.setOnClickListener(ilinkercardListener);
		rl_pay_wechat.setOnClickListener(wechatListener);
		rl_pay_zhifubao.setOnClickListener(zhifubaoListener);
		btn_pay.setOnClickListener(payListener);
		// The watcher is attached last, after all click listeners, so every later edit of the
		// amount refreshes actual_jine.
		et_jine.addTextChangedListener(jine_watcher);

	}

	/**
	 * 计算支付金额
	 */
	private void calculateJine() {
		// The field shows a leading ￥ that jine_watcher adds, so it is stripped before the text is
		// parsed.
		String jine = et_jine.getText().toString().replace("￥", "");
		if (CheckUtil.isEmpty(jine)) {
			actual_jine.setText("0");
		} else {
			// Parses the rest as a decimal; this relies on jine_watcher keeping the field to
			// digits and at most one point.
			BigDecimal jine_bg = new BigDecimal(jine);
			BigDecimal lowjine_bg = new BigDecimal(direct_threshold);
			// Below the threshold the amount is charged unchanged: with threshold 50 and minus 10,
			// an input of 30 shows 30.
			if (jine_bg.compareTo(lowjine_bg) < 0) {
				actual_jine.setText(jine_bg.toString());
			} else {
				BigDecimal d_bg = new BigDecimal(direct_minus);
				// At or above the threshold the fixed reduction is taken off and the result
				// rounded to two places: an input of 120.5 gives 110.50.
				BigDecimal actual_bg = jine_bg.subtract(d_bg).setScale(2, RoundingMode.HALF_UP);
				actual_jine.setText(actual_bg.toString());
			}
		}
	}

	private TextWatcher jine_watcher = new TextWatcher() {
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			et_jine.removeTextChangedListener(jine_watcher);
			if (!CheckUtil.isEmpty(s.toString())) {
				// When only the prefix is left, the user has deleted every digit. The field is
				// cleared and set back to the small, non-bold grey style that beforeTextChanged
				// replaced.
				if (s.toString().contains("￥") && s.length() == 1) {
					et_jine.setText("");
					et_jine.setTextSize(15);
					TextPaint tp = et_jine.getPaint();
					tp.setFakeBoldText(false);
					et_jine.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				} else {
					// Works on the digits without the prefix; each branch below writes "￥" back in
					// front and places the cursor at sequence.length()+1, which is just after the
					// last character.
					CharSequence sequence = s.toString().replace("￥", "");
                    if(sequence.toString().contains(".")){
                    // Keeps at most two decimals. For "12.345" the point is at index 2, so 6-1-2 =
                    // 3 > 2, and the text is cut to "12.34".
                    if(sequence.length() - 1 - sequence.toString().indexOf(".") > 2){
                         sequence = sequence.toString().subSequence(0,
                                 sequence.toString().indexOf(".") + 3);
                        et_jine.setText("￥" + sequence);
                        et_jine.setSelection(sequence.length()+1);
                     }
                    }else{
                        // Text without a point is always written back with the prefix, so the ￥
                        // reappears after each edit of a whole number.
                        et_jine.setText("￥" + sequence);
                        et_jine.setSelection(sequence.length()+1);
                    }	 
                     // A lone point becomes "0.". The cursor then goes to index 3, just after
                     // "￥0.".
                     if(sequence.toString().trim().substring(0).equals(".")){      
                          sequence = "0" + sequence;  
                         et_jine.setText("￥" + sequence); 
                         et_jine.setSelection(3);
                     }
                                
                     // A leading zero may only be followed by a point, so "05" is cut back to "0",
                     // and "0.5" is left unchanged.
                     if(sequence.toString().startsWith("0")   
                            && sequence.toString().trim().length()>1){      
                           if(!sequence.toString().substring(1, 2).equals(".")){      
                              et_jine.setText("￥" + sequence.subSequence(0, 1));  
                              et_jine.setSelection(2);
                             }    
                     }          
				}
			}
			et_jine.addTextChangedListener(jine_watcher);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Every change first switches the field to the large, bold, black entry style. Only
			// the prefix-only case in onTextChanged switches it back.
			et_jine.setTextSize(24);
			et_jine.getPaint().setFakeBoldText(true);
			et_jine.setTextColor(getResources().getColor(R.color.black));
		}

		public void afterTextChanged(Editable s) {
			// The threshold discount applies only while the isilinkerpay option is selected.
			// Otherwise the entered amount is shown as the amount to pay.
			if (isilinkerpay) {
				calculateJine();
			} else {
				actual_jine.setText(et_jine.getText().toString().replace("￥", ""));
			}
		}
	};

	/**
	 * 邻客卡支付监听器
	 */
	private View.OnClickListener ilinkercardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the discount option. Turning it off greys the discount figure and shows the
			// raw amount, or 0 when the field is empty.
			if (isilinkerpay) {
				pay_alterex.setImageDrawable(getResources().getDrawable(R.drawable.pay_uncheck));
				linker_discount.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				actual_jine_unit.setTextColor(getResources().getColor(R.color.grey_circle_stroke));
				String jine = et_jine.getText().toString().replace("￥", "");
				if (CheckUtil.isEmpty(jine)) {
					actual_jine.setText("0");
				} else {
					actual_jine.setText(jine);
				}
				isilinkerpay = false;
			} else {
				pay_alterex.setImageDrawable(getResources().getDrawable(R.drawable.pay_check));
				linker_discount.setTextColor(getResources().getColor(R.color.black));
				actual_jine_unit.setTextColor(getResources().getColor(R.color.black));
				// calculateJine does not read isilinkerpay, so setting the flag after the call
				// still gives the discounted figure.
				calculateJine();
				isilinkerpay = true;
			}
		}
	};

	/**
	 * 微信支付监听器
	 */
	private View.OnClickListener wechatListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pay_wechat.setImageDrawable(getResources().getDrawable(R.drawable.pay_check));
			pay_zhifubao.setImageDrawable(getResources().getDrawable(R.drawable.pay_uncheck));
			// Only pay_mode decides which request payListener sends; these two listeners just swap
			// the check icons.
			pay_mode = "wechat";
		}

	};

	/**
	 * 支付宝支付监听器
	 */
	private View.OnClickListener zhifubaoListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			pay_zhifubao.setImageDrawable(getResources().getDrawable(R.drawable.pay_check));
			pay_wechat.setImageDrawable(getResources().getDrawable(R.drawable.pay_uncheck));
			pay_mode = "zhifubao";
		}

	};

	private View.OnClickListener payListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button stays disabled until onResponse re-enables it, which blocks a second
			// order request while one is pending.
			btn_pay.setEnabled(false);
			if ("zhifubao".equals(pay_mode)) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("partner", PARTNER);
				map.put("seller_id", SELLER);
				map.put("subject", "邻客生活-" + shopname);
				map.put("body", "邻客生活金卡签约商品");
				// total_fee is the text shown in actual_jine, so it already includes the discount
				// whenever the discount option is selected.
				map.put("total_fee", actual_jine.getText().toString());
				map.put("service", "mobile.securitypay.pay");
				map.put("payment_type", "1");
				map.put("_input_charset", "utf-8");
				map.put("it_b_pay", "30m");
				// Key 10801 routes the ALiPayJB response to the Alipay branch of onResponse.
				NetUtils.jsonObjectRequestPost(10801, PayActivity.this, NetURL.aliPay(card_id),
						ALiPayJB.class, map);
			} else {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("partner", "YOUR_WECHAT_PARTNER_ID");
				map.put("seller_id", "YOUR_WECHAT_PARTNER_ID");
				map.put("subject", "邻客生活-" + shopname);
				map.put("body", "邻客生活金卡签约商品");
				map.put("total_fee", actual_jine.getText().toString());
				map.put("service", "");
				map.put("payment_type", "wechat");
				map.put("_input_charset", "utf-8");
				map.put("it_b_pay", "30m");
				map.put("client_type", "android");
				// Key 10802 routes the WeChatPayJB response to the WeChat branch of onResponse,
				// which launches WeChat.
				NetUtils.jsonObjectRequestPost(10802, PayActivity.this, NetURL.wechatPay(card_id),
						WeChatPayJB.class, map);
			}
		}

	};

	/**
	 * call alipay sdk pay. 调用SDK支付
	 *
	 */
	public void pay2ali() {
		String actualjine = actual_jine.getText().toString();
		// Refuses to pay when the amount text is empty or exactly "0".
		if (CheckUtil.isEmpty(actualjine) || "0".equals(actualjine)) {
			Toast.makeText(getApplicationContext(), "支付金额不能为0", Toast.LENGTH_SHORT).show();
		} else {
			// 完整的符合支付宝参数规范的订单信息
			final String payInfo = getOrderInfo("邻客生活-" + shopname, "邻客生活金卡签约商品", actualjine) + "&sign=\"" + sign
					+ "\"&" + getSignType();

			// PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and its
			// result is handed back to the UI thread through mHandler.
			Runnable payRunnable = new Runnable() {

				@Override
				public void run() {
					// 构造PayTask 对象
					PayTask alipay = new PayTask(PayActivity.this);
					// 调用支付接口，获取支付结果
					String result = alipay.pay(payInfo);

					// msg.obj carries the raw result string; mHandler wraps it in PayResult to
					// read the status.
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};

			// 在子线程中调用支付
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		}
	}

	/**
	 * check whether the device has authentication alipay account.
	 * 查询终端设备是否存在支付宝认证账户
	 *
	 */
	public void check(View v) {
		// The account check uses the same worker-thread-and-handler pattern; its Boolean result
		// arrives under SDK_CHECK_FLAG.
		Runnable checkRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask payTask = new PayTask(PayActivity.this);
				// 调用查询接口，获取查询结果
				boolean isExist = payTask.checkAccountIfExist();

				Message msg = new Message();
				msg.what = SDK_CHECK_FLAG;
				msg.obj = isExist;
				mHandler.sendMessage(msg);
			}
		};

		Thread checkThread = new Thread(checkRunnable);
		checkThread.start();

	}

	/**
	 * get the sdk version. 获取SDK版本号
	 * 
	 */
	public void getSDKVersion() {
		PayTask payTask = new PayTask(this);
		String version = payTask.getVersion();
		Toast.makeText(this, version, Toast.LENGTH_SHORT).show();
	}

	/**
	 * create the order info. 创建订单信息
	 * 
	 */
	public String getOrderInfo(String subject, String body, String price) {
		// 签约合作者身份ID
		String orderInfo = "partner=" + "\"" + PARTNER + "\"";

		// 签约卖家支付宝账号
		orderInfo += "&seller_id=" + "\"" + SELLER + "\"";

		// 商户网站唯一订单号
		orderInfo += "&out_trade_no=" + "\"" + out_trade_no + "\"";

		// 商品名称
		orderInfo += "&subject=" + "\"" + subject + "\"";

		// 商品详情
		orderInfo += "&body=" + "\"" + body + "\"";

		// 商品金额
		orderInfo += "&total_fee=" + "\"" + price + "\"";

		// 服务器异步通知页面路径
		orderInfo += "&notify_url=" + "\"" + notify_url + "\"";

		// 服务接口名称， 固定值
		orderInfo += "&service=\"mobile.securitypay.pay\"";

		// 支付类型， 固定值
		orderInfo += "&payment_type=\"1\"";

		// 参数编码， 固定值
		orderInfo += "&_input_charset=\"utf-8\"";

		// 设置未付款交易的超时时间，30分钟
		orderInfo += "&it_b_pay=\"30m\"";

		// Each field is written as key="value" and joined with &. out_trade_no and notify_url are
		// fields that onResponse must fill first. The server's sign is appended to this string
		// unchanged, so any change to the fields or their order here changes the content it is
		// meant to cover.
		return orderInfo;
	}

	/**
	 * get the out_trade_no for an order. 生成商户订单号
	 * 
	 */
	public String getOutTradeNo() {
		// Ten characters of month-to-second time begin the number.
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss", Locale.getDefault());
		Date date = new Date();
		String key = format.format(date);

		Random r = new Random();
		// Random.nextInt() can be negative, in which case its minus sign becomes part of the key.
		key = key + r.nextInt();
		// Keeps the 10 time digits plus the first 5 characters of the random part: "0315142530" +
		// "1804289383" gives "031514253018042".
		key = key.substring(0, 15);
		return key;
	}

	/**
	 * sign the order info. 对订单信息进行签名
	 * 
	 * @param content
	 *            待签名订单信息
	 */
	public String sign(String content) {
		// Signs content with the RSA_PRIVATE constant through SignUtils.
		return SignUtils.sign(content, RSA_PRIVATE);
	}

	/**
	 * get the sign type we use. 获取签名方式
	 * 
	 */
	public String getSignType() {
		// Appended after the sign field, so the payment string ends with sign="…"&sign_type="RSA".
		return "sign_type=\"RSA\"";
	}

	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs on
	 * the UI thread and may touch views and start activities.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// PayResult parses the SDK result string; only its resultStatus is checked below.
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					Toast.makeText(PayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
					// 跳转到支付完成页面
					startActivity(new Intent(getApplicationContext(), PayCompleteActivity.class)
							.putExtra("out_trade_no", out_trade_no).putExtra("shopname", shopname)
							.putExtra("pay_jine_str", actual_jine.getText().toString()));
					// The payment screen closes only on success; on pending or failure the user
					// stays here and can pay again.
					finish();
				} else {
					// “8000”代表支付结果还在等待确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(PayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();

					} else {
						// 其他值判断为支付失败
						Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				// Shows the Boolean from checkAccountIfExist as text.
				Toast.makeText(PayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};

	@Override
	public <T> void onResponse(int key, T t) {
		// Re-enabled before the key is checked, so any response, including one with an unknown
		// key, frees the button.
		btn_pay.setEnabled(true);
		switch (key) {
		case 10801:
			ALiPayJB jb = (ALiPayJB) t;
			// These fields must be set before pay2ali runs, because getOrderInfo and the sign
			// suffix read them from fields rather than from parameters.
			out_trade_no = jb.out_trade_no;
			sign = jb.sign;
			notify_url = jb.notify_url;
			pay2ali();
			break;
		case 10802:
			WeChatPayJB wxjb = (WeChatPayJB) t;
			out_trade_no = wxjb.out_trade_no;
			sign = wxjb.sign;
			// sign is stored for WeChat as well, but genPayReq copies the signature straight from
			// wxjb.
			pay2wx(wxjb);
			break;
		default:
			break;
		}

	}

	private void pay2wx(WeChatPayJB wxjb) {
		// 微信支付
		genPayReq(wxjb);
		sendPayReq();
		// The activity closes as soon as WeChat is launched, so the WeChat result is not handled
		// in this class.
		finish();
	}

	/**
	 * 微信支付参数
	 */
	private void genPayReq(WeChatPayJB wxjb) {
		// The other request fields come from the server response; only appId is fixed here.
		req.appId = "YOUR_WECHAT_APP_ID";
		req.partnerId = wxjb.partnerid;
		req.prepayId = wxjb.prepayid;
		req.packageValue = wxjb.wxpackage;
		req.nonceStr = wxjb.noncestr;
		req.timeStamp = wxjb.timestamp;

		List<NameValuePair> signParams = new LinkedList<NameValuePair>();
		signParams.add(new BasicNameValuePair("appid", req.appId));
		signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
		signParams.add(new BasicNameValuePair("package", req.packageValue));
		signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
		signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
		signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

		// The server's signature is used as it stands, so the values copied above must match the
		// ones the server signed.
		req.sign = wxjb.sign;
	}

	/**
	 * 发送微信支付请求
	 */
	private void sendPayReq() {
		// The app is registered with the WeChat API before each request is sent.
		msgApi.registerApp("YOUR_WECHAT_APP_ID");
		msgApi.sendReq(req);
	}
}
