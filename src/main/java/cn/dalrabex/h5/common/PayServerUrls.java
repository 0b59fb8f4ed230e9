/*
 * Shared payment-server addresses, plus a static flag that ties a placed order to the later order
 * query.
 */
package cn.dalrabex.h5.common;

public class PayServerUrls {
	public static String baseUrl = "http://payserver.example";

	// 微信下单接口
	public static String getSignUrl(String baseUrl) {

		// Plain concatenation, so a base B/ gives B/pay/sign/wechat and the base must carry its
		// own trailing slash.
		return baseUrl + "pay/sign/wechat";
	}

	// 微信订单查询接口
	public static String getQueryUrl(String baseUrl) {

		return baseUrl + "pay/query/wechat";
	}
	
	
	/**下单请求已发出，等待查询订单**/
	public static Boolean payPending=false;

}
