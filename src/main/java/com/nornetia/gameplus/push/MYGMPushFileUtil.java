/*
 * Stores small per-message records as files. RTF content goes in a directory, named by the MD5 of
 * a package name. Notification IDs and message counts go in the push content directory, named by
 * the MD5 of a message key. All notification IDs share a running maximum in the push_nid file:
 * setPushMsgNId raises it, and getPushMsgNId gives max+1 to keys that have no saved ID. A missing
 * or unreadable number falls back to a default instead of failing.
 */
package com.nornetia.gameplus.push;

import android.content.Context;

import com.nornetia.mypush.config.Config;
import com.nornetia.mypush.util.FileUtil;
import com.nornetia.mypush.util.MD5Util;
import com.nornetia.mypush.util.StringUtils;

import java.io.File;

public class MYGMPushFileUtil {

	// ============================== RTF 文件区 ==========================================
	/** 用包名的 MD5 作为文件名存储，同一个包只有一个 RTF 可以存在，再次保存会覆盖 */
	public static void saveRtfFile(String pkgName,String content) {

		// Null content is stored as an empty file, the same form the clear broadcast uses to empty
		// a package's page.
		if(content==null)
			content="";

		String md5 = MD5Util.md5(pkgName);

		String filePath = Config.FILE_PUSH_RTF.getAbsolutePath() +File.separator  + md5;

		FileUtil.writerFile(filePath, content);
	}

	public static String readRtfFile(String pkgName) {
		String md5 = MD5Util.md5(pkgName);

		String filePath = Config.FILE_PUSH_RTF.getAbsolutePath() + File.separator +  md5;

		return FileUtil.readFile(filePath);
	}
	// ============================== Notification Id 区 ==========================================
	


	public static void setCurrentPushNId(Context ctx,int nid) {

		String fName = "push_nid";
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + fName;
		FileUtil.writerFile(filePath, nid+"");

	}
	
	/** 获得 当前最大的通知 Id，未保存时为 10
	 * @param ctx
	 * @return
	 */
	public static int getCurrentPushNId(Context ctx) {

		String fName = "push_nid";
		String filePath = Config.FILE_PUSH_CONTENT + File.separator+ fName;
		String countStr = FileUtil.readFile(filePath);
		// The default of 10 applies when the file is missing or does not parse, because the parse
		// exception is swallowed.
		int count = 10;
		try {
			count = Integer.parseInt(countStr);
		
		} catch (Exception e) {
		}

		return count;
	}
	
	
	public static void setPushMsgNId(Context ctx, String key,int _id) {
		if(StringUtils.isNull(key))
			return;
		// The "push_nid" suffix keeps this file name apart from the count file for the same key,
		// which hashes the key alone.
		String fName = MD5Util.md5(key + "push_nid");
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + fName;
		FileUtil.writerFile(filePath, _id+"");
		int cid = getCurrentPushNId(ctx);
		// The maximum only goes up. Example: with a maximum of 12, saving 15 sets it to 15, but
		// saving 11 leaves it at 12.
		if(cid<_id)
			setCurrentPushNId(ctx,_id);
	}
	
	/** 获得指定消息的  通知 Id
	 * 
	 * 未保存时取当前最大的通知 Id 然后+1 
	 * @param ctx
	 * @return
	 */
	public static int getPushMsgNId(Context ctx, String key) {
		if(StringUtils.isNull(key))
			return 10;
		String fName = MD5Util.md5(key + "push_nid");
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + fName;
		String countStr = FileUtil.readFile(filePath);
		int count = -1;
		try {
			count = Integer.parseInt(countStr);
		
		} catch (Exception e) {
		}
		
		// Example: no saved ID and a maximum of 12 give 13. Nothing is written here, so repeated
		// calls return 13 until setPushMsgNId records an ID.
		if(count<0){
			count = getCurrentPushNId(ctx);
			count++;
		}

		return count;
	}
	
	
	//==================================================
	
	/** 
	 * 
	 * @param ctx
	 * @param key
	 * @param count
	 */
	public static void setPushMsgCount(Context ctx, String key,int count) {
		if(StringUtils.isNull(key))
			return;
		String fName = MD5Util.md5(key);
		String filePath = Config.FILE_PUSH_CONTENT + File.separator + fName;
		FileUtil.writerFile(filePath, count+"");
		
	}
	
	/** 获得指定消息的  计数
	 * 
	 * @param ctx
	 * @return
	 */
	public static int getPushMsgCount(Context ctx, String key) {
		if(StringUtils.isNull(key))
			return 0;
		
		String fName = MD5Util.md5(key);
		String filePath = Config.FILE_PUSH_CONTENT + File.separator+ fName;
		String countStr = FileUtil.readFile(filePath);
		// A missing or non-numeric file counts as 0.
		int count = 0;
		try {
			count = Integer.parseInt(countStr);
		
		} catch (Exception e) {
		}

		return count;
	}
	

	
	public static void resetMsgCount(Context ctx, String key) {

		// Only a null key is skipped here; setPushMsgCount rejects empty keys itself.
		if (key != null) {
			MYGMPushFileUtil.setPushMsgCount(ctx, key,0);
		}

	}
}
