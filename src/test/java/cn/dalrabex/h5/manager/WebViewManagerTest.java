/*
 * Drives WebViewManager through Robolectric against an in-process PayServer, which is started once
 * per class on a free port. Every listener callback is recorded in order in a Calls list. Each
 * test gets a fresh Activity with com.tencent.mm installed. pay sleeps before each tap so the
 * click guard lets it through, and finishTasks runs after every call so that replies have reached
 * the listener before the asserts run. Private fields are read by reflection to inspect the
 * WebView.
 */
package cn.dalrabex.h5.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dalrabex.h5.common.CallBack;
import cn.dalrabex.h5.common.PayServerUrls;
import cn.dalrabex.h5.model.CheckParam;
import cn.dalrabex.h5.model.SignParam;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import paystub.PayServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewManagerTest {

	private static final String KEY = "test-key";

	private static HttpServer server;

	private static String serviceUrl;

	private Activity activity;

	/** 监听器按先后收到的内容 **/
	private final Calls calls = new Calls();

	@BeforeClass
	public static void startPayServer() throws Exception {
		// Port 0 lets the system pick a free port, and serviceUrl keeps the trailing slash that
		// the tests join paths onto.
		server = PayServer.start(0, KEY);
		serviceUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@AfterClass
	public static void stopPayServer() {
		server.stop(0);
	}

	@Before
	public void setUp() {
		activity = activityWithWeChat();
		// PayServerUrls.payPending is static and outlives a test, so each test starts with it
		// false; queryTellsWhatBecameOfTheOrder shows that a query with no pending pay does
		// nothing.
		PayServerUrls.payPending = false;
	}

	@Test
	public void payLoadsThePayPageIgnoresAFastTapAndRefusesAWrongKey() throws Exception {
		pay(order(serviceUrl, KEY));
		String outTradeNo = calls.get(0);
		assertEquals("NOTPAY", PayServer.orders.get(outTradeNo));
		// webPayView and webView are private and read by reflection, so renaming either one breaks
		// this test.
		WebView web = (WebView) field(field(WebViewManager.getInstance(), "webPayView"), "webView");
		assertEquals(serviceUrl + "pay/page?outTradeNo=" + outTradeNo, shadowOf(web).getLastLoadedUrl());

		// 太快的第二次点击被忽略
		WebViewManager.getInstance().showYinHanWxWebView(activity, order(serviceUrl, "wrong-key"), calls);
		// The call just above skips the sleep in pay and comes within a second of the last tap, so
		// it is dropped. The pay after it waits, sends, and records the sign error as an empty
		// outTradeNo, which gives exactly two entries.
		finishTasks();
		pay(order(serviceUrl, "wrong-key"));
		assertEquals(Arrays.asList(outTradeNo, ""), calls);
		assertEquals("msg :签名错误", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void handsThePayLinkToWeChat() throws Exception {
		WebPayView page = new WebPayView(activity);
		page.loadPage(serviceUrl + "pay/page?outTradeNo=1");
		WebView web = (WebView) field(page, "webView");
		WebViewClient client = shadowOf(web).getWebViewClient();
		// While com.tencent.mm is installed, a weixin: link is not loaded in the page but started
		// as an ACTION_VIEW intent.
		String link = "weixin://wap/pay?prepayid=1";

		client.shouldOverrideUrlLoading(web, link);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(link, intent.getDataString());

		// An http link stays in the WebView and is loaded with PayServerUrls.baseUrl as its
		// Referer header.
		client.shouldOverrideUrlLoading(web, serviceUrl + "pay/page?outTradeNo=2");
		assertEquals(serviceUrl + "pay/page?outTradeNo=2", shadowOf(web).getLastLoadedUrl());
		assertEquals(PayServerUrls.baseUrl, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));

		shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
		client.shouldOverrideUrlLoading(web, link);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(link, shadowOf(web).getLastLoadedUrl());

		// 出错后仍能再加载支付页
		client.onReceivedError(web, -2, "", link);
		page.loadPage(link);
		assertTrue(!shadowOf((WebView) field(page, "webView")).wasDestroyCalled());
	}

	@Test
	public void queryTellsWhatBecameOfTheOrder() throws Exception {
		pay(order(serviceUrl, KEY));
		// PayServer never changes an order's state by itself, so the test writes the state into
		// its shared map before querying. Each pay and each query adds one entry, which puts
		// outTradeNos at even indices and results at odd ones.
		PayServer.orders.put(calls.get(0), "SUCCESS");
		query(calls.get(0));
		pay(order(serviceUrl, KEY));
		PayServer.orders.put(calls.get(2), "PAYERROR");
		query(calls.get(2));
		pay(order(serviceUrl, KEY));
		PayServer.orders.put(calls.get(4), "CLOSED");
		query(calls.get(4));
		pay(order(serviceUrl, KEY));
		// The pay before this leaves its own order pending, but the query asks for an unknown
		// number, which comes back as code 100 with 订单不存在.
		query("unknown");
		assertEquals(Arrays.asList("101 支付成功", "100 支付失败", "100 已关闭", "100 其他错误：订单不存在"),
				Arrays.asList(calls.get(1), calls.get(3), calls.get(5), calls.get(7)));

		// 没有待查询的下单请求：什么也不做
		query(calls.get(6));
		// Still eight entries: the unknown query used up the pending pay, so querying its real
		// number is ignored.
		assertEquals(8, calls.size());

		// Starting a server and stopping it at once yields a port with no listener, so the next
		// sign request cannot connect.
		HttpServer gone = PayServer.start(0, KEY);
		String goneUrl = "http://127.0.0.1:" + gone.getAddress().getPort() + "/";
		gone.stop(0);
		pay(order(goneUrl, KEY));
		assertEquals("", calls.get(8));
		query("");
		// The query after that failed pay also cannot connect and reports code 100 with the
		// exception text.
		assertTrue(calls.get(9), calls.get(9).startsWith("100 网络连接错误：java.net.ConnectException"));
	}

	@Test
	public void unpaidOrderAsksWhetherToPayAgain() throws Exception {
		pay(order(serviceUrl, KEY));
		// A NOTPAY order makes the query show a dialog rather than call the listener.
		query(calls.get(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("微信支付取消", shadowOf(dialog).getTitle());
		// The positive button pays again, which signs a new order under a different outTradeNo.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		finishTasks();
		assertNotEquals(calls.get(0), calls.get(1));
		assertEquals("NOTPAY", PayServer.orders.get(calls.get(1)));

		query(calls.get(1));
		// The negative button ends the pending pay with code 102 on the listener.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		finishTasks();
		assertEquals("102 未支付", calls.get(2));
	}

	@Test
	public void refusesBadRequestsWithoutSendingThem() throws Exception {
		shadowOf(activity.getPackageManager()).deletePackage("com.tencent.mm");
		// With com.tencent.mm missing and a null order, both toasts appear for one call, the
		// empty-request one last, so the missing package does not stop the later checks.
		pay(null);
		assertTrue(ShadowToast.showedToast("未检测到微信客户端，请先安装微信！"));
		assertEquals("请求参数不能为空", ShadowToast.getTextOfLatestToast());

		pay(order("", KEY));
		assertEquals("服务器参数不能为空", ShadowToast.getTextOfLatestToast());

		ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the order is refused before it is sent; calls stays empty because
		// none of the three attempts reached the listener.
		shadowOf(network).setActiveNetworkInfo(null);
		pay(order(serviceUrl, KEY));
		assertEquals("网络不稳定，请检查您的网络", ShadowToast.getTextOfLatestToast());
		assertTrue(calls.isEmpty());
	}

	/** 像用户一样点击支付：与上一次点击相隔一秒以上 **/
	private void pay(SignParam param) throws Exception {
		// 1100 ms clears CommonTool's 1000 ms click interval with a 100 ms margin.
		Thread.sleep(1100);
		WebViewManager.getInstance().showYinHanWxWebView(activity, param, calls);
		finishTasks();
	}

	private void query(String outTradeNo) throws Exception {
		CheckParam param = new CheckParam();
		param.setAppId("app");
		param.setAppKey(KEY);
		param.setOutTrade(outTradeNo);
		WebViewManager.getInstance().queryOrder(param, calls);
		finishTasks();
	}

	private static SignParam order(String serviceUrl, String appKey) {
		SignParam param = new SignParam();
		param.setServiceUrl(serviceUrl);
		param.setAppId("app");
		param.setAppKey(appKey);
		param.setCpOrderId("cp-1");
		param.setUid("user");
		param.setPrice("6.00");
		param.setGoodsName("金币/60");
		return param;
	}

	/** 一个 Activity，设备上已安装微信 **/
	static Activity activityWithWeChat() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(wx);
		return activity;
	}

	/** 等后台的请求做完，再让主线程处理它的回调 **/
	static void finishTasks() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		final CountDownLatch done = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs tasks one at a time in submission order, so this runnable runs only
		// after every request queued before it has finished.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(30, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Records every callback in order as one string: an outTradeNo for a signed order, or the
	 * code, a space and the message for a result.
	 */
	static class Calls extends ArrayList<String>
			implements CallBack.PayWxURLListenter, CallBack.PayResultListener {

		@Override
		public void doFinished(String outTradeNo) {
			add(outTradeNo);
		}

		@Override
		public void doSuccess(int code, String msg) {
			add(code + " " + msg);
		}

		@Override
		public void doFail(int code, String msg) {
			add(code + " " + msg);
		}

		@Override
		public void doCancel(int code, String msg) {
			add(code + " " + msg);
		}
	}
}
