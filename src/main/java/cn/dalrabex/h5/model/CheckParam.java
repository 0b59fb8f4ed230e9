/*
 * Mutable holder of the string values for an order query; the tests fill appId, appKey and
 * outTrade and pass it to WebViewManager.queryOrder. Nothing here validates or defaults a field,
 * so any field left unset stays null.
 */
package cn.dalrabex.h5.model;

public class CheckParam {

	private String appId;
	/**
	 * Holds the outTradeNo the server returned when the order was signed; the tests copy it from
	 * the first listener entry.
	 */
	private String outTrade;
	private String appKey;
	private String type;
	private String version;
	private String mac;
	private String imei;
	private String goodsName;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getOutTrade() {
		return outTrade;
	}

	public void setOutTrade(String outTrade) {
		this.outTrade = outTrade;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}
}
