/*
 * Runs one pay and then one query against the pay server named by the pay.server system property,
 * printing the results instead of asserting them. It reuses WebViewManagerTest's device setup, its
 * Calls listener and its wait for background work. The outTradeNo from signing becomes the first
 * entry in calls, and the query's result, if any, becomes the second.
 */
package cn.dalrabex.h5.manager;

import android.app.Activity;
import android.app.AlertDialog;

import cn.dalrabex.h5.model.CheckParam;
import cn.dalrabex.h5.model.SignParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * 示例：App 发起微信支付，用户回来后查询订单（Robolectric 扮演设备）。
 * mvn -B test -Dtest=PayExample -Dpay.server=http://127.0.0.1:8090/
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {

	@Test
	public void payAndQuery() throws Exception {
		Activity activity = WebViewManagerTest.activityWithWeChat();
		WebViewManagerTest.Calls calls = new WebViewManagerTest.Calls();

		SignParam param = new SignParam();
		param.setServiceUrl(System.getProperty("pay.server"));
		param.setAppId("demo-app");
		param.setAppKey("demo-key");
		param.setCpOrderId("cp-20261216-1");
		param.setUid("user-1");
		param.setPrice("6.00");
		param.setGoodsName("60金币");
		WebViewManager.getInstance().showYinHanWxWebView(activity, param, calls);
		// The listener is only called after both the background request and the main looper have
		// finished, so calls is read only after this wait.
		WebViewManagerTest.finishTasks();
		System.out.println("outTradeNo: " + calls.get(0));

		CheckParam check = new CheckParam();
		check.setAppId("demo-app");
		check.setAppKey("demo-key");
		check.setOutTrade(calls.get(0));
		WebViewManager.getInstance().queryOrder(check, calls);
		WebViewManagerTest.finishTasks();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// While the order is still unpaid, the query opens a dialog instead of calling the
		// listener, so only one entry exists and the dialog's title is printed instead.
		System.out.println(calls.size() > 1 ? "query: " + calls.get(1) : "dialog: " + shadowOf(dialog).getTitle());
	}
}
