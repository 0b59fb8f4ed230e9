/*
 * Holds the callback interfaces through which the payment flow reports its order number and final
 * result.
 */
package cn.dalrabex.h5.common;

public class CallBack {
	public interface PayWxURLListenter{
		void doFinished(String outTradeNo);
	}
	
	public interface PayResultListener{
		void doSuccess(int code,String msg);
		void doFail(int code,String msg);
		void doCancel(int code,String msg);
	}
}
