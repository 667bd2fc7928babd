package com.nornetia.mypush.config;

public class Assembly {

	/** 是否输出 LogDebugger 的日志 */
	public static boolean showDebugLog = false;

}
