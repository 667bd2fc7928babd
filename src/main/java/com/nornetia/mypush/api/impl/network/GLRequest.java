package com.nornetia.mypush.api.impl.network;

import java.util.Map;

/** 一个 GET 请求，由 GLRequestExecutor 在主线程上回调结果 */
public class GLRequest {

	final String mUrl;

	public GLRequest(String url) {
		mUrl = url;
	}

	/** 200 且返回 JSON 对象时，参数为该对象的各个成员 */
	protected void onSuccess(Map<?, ?> map) {
	}

	protected void onFailure(Map<?, ?> map) {
	}

}
