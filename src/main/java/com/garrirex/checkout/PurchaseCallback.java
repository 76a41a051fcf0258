package com.garrirex.checkout;

import java.util.HashMap;

/**
 * 购物过程结束后处理的逻辑，独立实现该接口
 * 
 */
public interface PurchaseCallback {
	/**
	 * 购物成功
	 * 
	 * @param successCode
	 *            业务自定义的成功码
	 * @param msgMap
	 *            返回的数据，由业务自定义
	 */
	public void onSuccess(int successCode, HashMap<String, String> msgMap);

	/**
	 * 购物失败
	 * 
	 * @param errorCode
	 *            业务自定义的错误码
	 * @param msgMap
	 *            返回的数据，由业务自定义
	 */
	public void onError(int errorCode, HashMap<String, String> msgMap);
}
