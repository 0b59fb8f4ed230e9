/*
 * Drives an H5 WeChat payment through one shared manager: it signs the order parameters, posts
 * them to the payment server and opens the returned pay page in a WebPayView. Once a sign request
 * is sent, PayServerUrls.payPending is set, and the next queryOrder call posts a signed query and
 * maps the transaction status onto the PayResultListener. queryOrder and the re-pay dialog reuse
 * the activity, URLs and bodies stored by showYinHanWxWebView, so that method must run first.
 */
package cn.dalrabex.h5.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.dalrabex.h5.common.CallBack;
import cn.dalrabex.h5.common.PayServerUrls;
import cn.dalrabex.h5.model.CheckParam;
import cn.dalrabex.h5.model.SignParam;
import cn.dalrabex.h5.utils.CommonTool;
import cn.dalrabex.h5.utils.HttpPostTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewManager {

	private CallBack.PayResultListener payResultListener;

	private CallBack.PayWxURLListenter wxUrlListener;

	private static WebViewManager instance = null;

	private Activity activity;

	private WebPayView webPayView;

	private ProgressDialog loadingDialog = null;

	/**
	 * signUrl, queryUrl and signBody are set by showYinHanWxWebView, and queryBody by queryOrder;
	 * the re-pay path re-sends the stored sign pair unchanged.
	 */
	private String signUrl, signBody, queryUrl, queryBody;

	private WebViewManager() {
	}

	public static WebViewManager getInstance() {
		if (instance == null) {
			synchronized (WebViewManager.class) {
				if (instance == null) {
					instance = new WebViewManager();
				}
			}
		}
		return instance;
	}

	private void showLoading(String message) {
		try {
			if (activity == null) {
				return;
			}
			// The dialog is built once and kept, so it stays bound to the activity that was
			// current when it was first shown.
			if (loadingDialog == null) {
				loadingDialog = new ProgressDialog(activity,
						ProgressDialog.STYLE_SPINNER);
				loadingDialog.setCancelable(false);
			}
			loadingDialog.setMessage(message);
			loadingDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void dissmissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/** 询问是否继续支付的对话框 **/
	private void showRePayDialog(final Activity activity) {
		if (this.activity == null) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity,
				AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle("微信支付取消");
		builder.setMessage("是否继续完成支付？");

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Code 102 marks a user cancel, beside 101 for success and 100 for every
						// failure reported by queryOrder.
						payResultListener.doCancel(102, "未支付");
					}
				});

		builder.setPositiveButton("继续",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Continuing re-sends the stored sign body, which places the order again
						// and sets payPending for another queryOrder.
						httpPostWxView(activity);
					}
				});

		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * 设置参数并发起微信支付
	 */
	public void showYinHanWxWebView(Activity activity, SignParam param, CallBack.PayWxURLListenter listenter) {
		// The listener is stored before the fast-click and null checks, so it is replaced even
		// when the call returns early.
		this.wxUrlListener = listenter;
		if (CommonTool.isFastClick()){
			return;
		}
		if (activity == null){
			return;
		}
		this.activity = activity;
		// A missing WeChat app only shows a toast; the order is still placed, and WebPayView then
		// loads weixin links inside the page.
		if (!CommonTool.isWxAppInstalled(activity)) {
			Toast.makeText(activity, "未检测到微信客户端，请先安装微信！", Toast.LENGTH_SHORT).show();
		}
		if (param == null) {
			Toast.makeText(WebViewManager.this.activity, "请求参数不能为空", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Signing runs before the server URL check, so a blank service URL leaves signBody updated
		// but signUrl and queryUrl from the previous call.
		this.signBody = WebViewManager.getWXParams(activity, param);
		if (!TextUtils.isEmpty(param.getServiceUrl())) {
			signUrl = PayServerUrls.getSignUrl(param.getServiceUrl());
			queryUrl = PayServerUrls.getQueryUrl(param.getServiceUrl());
		} else {
			Toast.makeText(WebViewManager.this.activity, "服务器参数不能为空",
					Toast.LENGTH_SHORT).show();
			return;
		}

		httpPostWxView(WebViewManager.this.activity);
	}

	/** 网络请求获取微信支付对象 **/
	private void httpPostWxView(final Activity activity) {
		showLoading("支付加载中...");
		// 判断网络是否可用
		if (!CommonTool.isNetworkAvailable(activity)) {
			dissmissLoading();
			Toast.makeText(activity, "网络不稳定，请检查您的网络", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		new HttpPostTask(activity,
				signUrl) {
			@Override
			protected void onResponse(JSONObject message)
					throws JSONException {
				dissmissLoading();

				String status = message.optString("status");

				Log.i("yhwxp", "message : " + message);

				// On the success status the order number goes to the listener before the pay page,
				// carried in msg, is loaded; the WebPayView is created once and reused.
				if (status.equals("YHZFQM_000")) {
					String outTradeNo = message.optString("outTradeNo");
					wxUrlListener.doFinished(outTradeNo);
					String wxpayUrl = message.optString("msg");
					if (webPayView == null) {
						webPayView = new WebPayView(activity);
						if (wxpayUrl != null) {
							webPayView.loadPage(wxpayUrl);
						} else {
							Log.e("yhwxpay", "wxpayUrl is null");
						}
					} else {
						if (wxpayUrl != null) {
							webPayView.loadPage(wxpayUrl);
						} else {
							Log.e("yhwxpay", "wxpayUrl is null");
						}
					}

				} else {
					// Any other status reports an empty order number and shows the server message
					// as a toast.
					wxUrlListener.doFinished("");
					Log.e("yhwxpay", message.toString());
					String msg = message.optString("msg");
					Toast.makeText(activity, "msg :" + msg, Toast.LENGTH_SHORT)
							.show();
				}
			}

			@Override
			protected void onFailure(String ex) {
				dissmissLoading();
				wxUrlListener.doFinished("");
			}
		}.execute(signBody);

      // Set as soon as the task is started, before any response, so queryOrder proceeds even when
      // signing later fails.
      PayServerUrls.payPending=true;

	}

	/** 查询订单对象 **/
	public void queryOrder(CheckParam param, CallBack.PayResultListener listener) {
		this.payResultListener = listener;
		// The body is built before the activity check; a null param gives a null body, which the
		// emptiness check below rejects when a query is due.
		this.queryBody = param == null ? null : getCheckOrderParams(activity, param);
		if (activity == null){
			return;
		}
		// Only one query runs per sent sign request: the flag is cleared right after the query
		// starts, so later calls do nothing until another order is placed.
		if(PayServerUrls.payPending) {
			if (webPayView != null) {
				webPayView = null;
			}
			if (TextUtils.isEmpty(queryBody)) {
				Toast.makeText(activity, "请求参数不能为空", Toast.LENGTH_SHORT)
						.show();
				return;
			}

			showLoading("订单查询中...");
			if (!CommonTool.isNetworkAvailable(activity)) {
				dissmissLoading();
				Toast.makeText(activity, "网络不稳定，请检查您的网络", Toast.LENGTH_SHORT).show();
				return;
			}
			new HttpPostTask(activity, queryUrl) {

				@Override
				protected void onResponse(JSONObject message) throws JSONException {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					String status = message.optString("status");
					// YHZFCX_000 means the query itself succeeded, and transStatus then picks the
					// callback, with NOTPAY asking whether to pay again. Any other transStatus
					// value reaches no branch and calls no listener method.
					if (status.equals("YHZFCX_000")) {
						String transStatus = message.optString("transStatus");
						if (transStatus.equals("SUCCESS")) {
							// 支付成功
							payResultListener.doSuccess(101, "支付成功");
						} else if (transStatus.equals("REFUND")) {
							// 转入退款
							payResultListener.doFail(100, "转入退款");
						} else if (transStatus.equals("NOTPAY")) {
							// 未支付
							showRePayDialog(activity);
						} else if (transStatus.equals("CLOSED")) {
							// 已关闭
							payResultListener.doFail(100, "已关闭");
						} else if (transStatus.equals("REVOKED")) {
							// 已撤销(刷卡支付)
							payResultListener.doFail(100, "已撤销(刷卡支付)");
						} else if (transStatus.equals("USERPAYING")) {
							// 用户支付中
							payResultListener.doFail(100, "用户支付中");
						} else if (transStatus.equals("PAYERROR")) {
							// 支付失败
							payResultListener.doFail(100, "支付失败");
						}

					} else if (status.equals("YHZFCX_001")) {
						String msg = message.optString("msg");
						// 其它错误
						payResultListener.doFail(100, "其他错误：" + msg);
					} else {
						payResultListener.doFail(100, "未知错误");
					}
				}

				@Override
				protected void onFailure(String ex) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
					}
					payResultListener.doFail(100, "网络连接错误：" + ex);
				}
			}.execute(queryBody);
			
			PayServerUrls.payPending=false;
		}
	}

	/** 获取签名请求参数 **/
	private static String getWXParams(Activity activity, SignParam param) {
		// The signed string joins appId, cpOrderId, uid, price and goodsName as key=value pairs
		// with &, then appends || and the app key, e.g.
		// appId=1&cpOrderId=9&uid=u&price=6&goodsName=g||k. The app key goes only into this string
		// and never into the JSON; type, ext and version are sent but not signed.
		JSONObject json = new JSONObject();

		// 参与签名参数
		StringBuilder serverBuilder = new StringBuilder();
		serverBuilder.append("appId=").append(param.getAppId()).append("&");
		serverBuilder.append("cpOrderId=").append(param.getCpOrderId())
				.append("&");
		serverBuilder.append("uid=").append(param.getUid()).append("&");
		serverBuilder.append("price=").append(param.getPrice()).append("&");
		serverBuilder.append("goodsName=").append(param.getGoodsName())
				.append("||").append(param.getAppKey());

		// If a put or the encoding fails, a toast is shown and the JSON built up to that point is
		// still returned and sent.
		try {
			json.put("appId", param.getAppId());
			json.put("cpOrderId", param.getCpOrderId());
			json.put("uid", param.getUid());
			json.put("price", param.getPrice());
			json.put("goodsName", param.getGoodsName());
			json.put("type", param.getType());
			json.put("ext", param.getExt());
			json.put("version", param.getVersion());

			json.put("sign",
					CommonTool.calcMD5(serverBuilder.toString().getBytes(
							"UTF-8")));

		} catch (Exception e) {
			Toast.makeText(activity, "微信签名异常",
					Toast.LENGTH_LONG).show();
		}

		return json.toString();
	}

	/** 获取订单查询请求参数 **/
	private String getCheckOrderParams(Activity activity, CheckParam param) {

		// Same scheme as getWXParams but with only appId and outTradeNo signed, e.g.
		// appId=1&outTradeNo=T1||k; type, version, mac, imei and goodsName are sent unsigned.
		JSONObject json = new JSONObject();

		// 参与签名参数
		StringBuilder serverBuilder = new StringBuilder();

		serverBuilder.append("appId=").append(param.getAppId()).append("&");
		serverBuilder.append("outTradeNo=").append(param.getOutTrade())
				.append("||").append(param.getAppKey());

		try {
			json.put("appId", param.getAppId());
			json.put("type", param.getType());
			json.put("version", param.getVersion());
			json.put("outTradeNo", param.getOutTrade());
			json.put("mac", param.getMac());
			json.put("imei", param.getImei());
			json.put("goodsName", param.getGoodsName());
			json.put("sign", CommonTool.calcMD5(serverBuilder.toString()
					.getBytes("UTF-8")));

		} catch (Exception e) {
			Toast.makeText(activity, "微信签名异常",
					Toast.LENGTH_LONG).show();
		}

		return json.toString();
	}

}
