package com.nornetia.gameplus.api.callback;

/** 推送 ID 获取结果的回调 */
public interface GLPushIdUpdateCB {

	/** 从服务器取得了新的推送 ID */
	public void onHasUpdate(String pushId);

	/** 使用文件中已有的推送 ID */
	public void onNoUpdate(String pushId);

	public void onError(String msg);

}
