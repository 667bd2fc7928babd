/*
 * Watches the push ID file and rewrites it from the client ID held in MYGMPushService when the
 * file is deleted. The outer class owns at most one inner FileObserver at a time, and that
 * observer forwards every event to onEvent. After a rebuild, the observer is replaced by a new one
 * on the same path and mask so watching goes on for the newly written file.
 */
package com.nornetia.gameplus.push;

import android.os.FileObserver;

import com.nornetia.mypush.config.Config;
import com.nornetia.mypush.log.LogDebugger;
import com.nornetia.mypush.util.FileUtil;
import com.nornetia.mypush.util.StringUtils;

public class MYGMPushIdFileListener {
	
	private SingleFileObserver mSingleFileObserver;
	
	private String mPath = "" + Config.FILE_PUSH_ID.getAbsolutePath();
	
	private int mMask = FileObserver.ALL_EVENTS;

	public MYGMPushIdFileListener(String path,int mask){
		mPath = path;
		mMask = mask;
	}
	
	public MYGMPushIdFileListener(){
		// By default only deletion of the push ID file is watched.
		this(Config.FILE_PUSH_ID.getAbsolutePath(), FileObserver.DELETE | FileObserver.DELETE_SELF);
	} 
	
	public MYGMPushIdFileListener(String path){
		this(path, FileObserver.ALL_EVENTS);
	} 
	
	public void startWatching() { 
		// The null check keeps repeated calls from creating a second observer.
		if (mSingleFileObserver == null) {
			mSingleFileObserver = new SingleFileObserver(mPath, mMask);
			mSingleFileObserver.startWatching();
		}
	}

	public void stopWatching() {
		if (mSingleFileObserver != null) {
			mSingleFileObserver.stopWatching();
			mSingleFileObserver = null;
		}
	}

	class SingleFileObserver extends FileObserver {
		
		String mPath;

		public SingleFileObserver(String path) {
			this(path, ALL_EVENTS);
			mPath = path;
		}

		public SingleFileObserver(String path, int mask) {
			super(path, mask);
			mPath = path;
		}

		@Override
		public void onEvent(int event, String path) {
			MYGMPushIdFileListener.this.onEvent(event,path);
		}

	}

	/** 推送 ID 文件被删除时，用当前的 clientid 重建文件并重新监听 */
	public void onEvent(int event, String path) {
		LogDebugger.println("MYGMPushIdFileListener onEvent event \t\t"+event);
		LogDebugger.println("MYGMPushIdFileListener onEvent DELETE \t\t"+(event & FileObserver.DELETE));
		LogDebugger.println("MYGMPushIdFileListener onEvent DELETE_SELF "+(event & FileObserver.DELETE_SELF));
		
		LogDebugger.println("MYGMPushIdFileListener onEvent MODIFY \t\t"+(event & FileObserver.MODIFY));
		LogDebugger.println("MYGMPushIdFileListener onEvent MOVE_SELF \t"+(event & FileObserver.MOVE_SELF));
		String content = MYGMPushService.clientid;
		// The switch compares the whole event value, so an event with extra flag bits set matches
		// neither delete case.
		switch (event) {
		case FileObserver.DELETE:
		case FileObserver.DELETE_SELF:
			// With no client ID in memory, the file stays deleted and the watch is not renewed.
			if(!StringUtils.isNull(content)){
				LogDebugger.println("FILE_PUSH_ID is rebulid!!"+content);
				FileUtil.writerFile(Config.FILE_PUSH_ID.getAbsolutePath(), content);
				
				// The watch is renewed only while one is active; after stopWatching the field is
				// null and no new observer is created.
				if (mSingleFileObserver != null){
					mSingleFileObserver.stopWatching();
					mSingleFileObserver = new SingleFileObserver(mPath, mMask);
					mSingleFileObserver.startWatching();
				}
			}
			break;
		}
	}

}
