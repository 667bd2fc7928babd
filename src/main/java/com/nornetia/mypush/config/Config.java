package com.nornetia.mypush.config;

import android.os.Environment;

import java.io.File;

/** 推送文件都在外部存储的同一目录下，设备上接入 SDK 的各个应用共用同一个推送 ID */
public class Config {

	private static final File PUSH_DIR = new File(Environment.getExternalStorageDirectory(), ".mygmpush");

	/** 推送 ID 文件 */
	public static final File FILE_PUSH_ID = new File(PUSH_DIR, "push_id");

	/** RTF 消息页面的目录 */
	public static final File FILE_PUSH_RTF = new File(PUSH_DIR, "rtf");

	/** 通知 Id 与消息计数的目录 */
	public static final File FILE_PUSH_CONTENT = new File(PUSH_DIR, "content");

}
