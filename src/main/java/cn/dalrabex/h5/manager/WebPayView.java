/*
 * Loads a payment page into a WebView that it creates itself, and hands WeChat pay links to the
 * installed WeChat app through a view intent. Every other link the page navigates to is loaded
 * again in the same view, with a Referer header taken from PayServerUrls.baseUrl. On a load error
 * the view is destroyed and replaced by a fresh one. That new view is unconfigured, so settings
 * and the client are applied again only by the next loadPage call.
 */
package cn.dalrabex.h5.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.dalrabex.h5.common.PayServerUrls;
import cn.dalrabex.h5.utils.CommonTool;

import java.util.HashMap;
import java.util.Map;

public class WebPayView {

	private Context context;

	private WebView webView;

	public WebPayView(Context context) {
		this.context = context;
		webView = new WebView(context);
	}

	@SuppressWarnings("deprecation")
	public void loadPage(String wxpayUrl) {

		WebSettings webSettings = webView.getSettings();
		webSettings.setBlockNetworkImage(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setBuiltInZoomControls(true);

		webSettings.setUseWideViewPort(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		webSettings.setDomStorageEnabled(true);

		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.requestFocus();

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only links with this scheme prefix go to WeChat, and only when WeChat is
				// installed; otherwise the link falls through and is loaded in the WebView like
				// any other.
				if (url.startsWith("weixin://wap/pay?")) {
					
					/**确认微信是否安装完成**/
					if(CommonTool.isWxAppInstalled(context)){
						Log.i("yhwxp", "start Intent pay Activity ");
						Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						context.startActivity(in);
						return true;
					}
				

				}
				// Loading the URL here and returning true is what lets the Referer header be
				// attached to each navigation.
				Map<String, String> mapHead = new HashMap<String, String>();
				mapHead.put("Referer", PayServerUrls.baseUrl);
				view.loadUrl(url, mapHead);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				super.onReceivedError(view, errorCode, description, failingUrl);
				webView.removeAllViews();
				
				if(webView!=null){
					
					webView.removeAllViews();
					webView.destroy();
					webView = new WebView(context);
					
				}

			}

			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
			}

		});
		
		webView.loadUrl(wxpayUrl);
	}
}
