/*
 * Reads and writes whole files as UTF-8 text and absorbs I/O errors: a failed read returns "" and
 * a failed write only prints the stack trace.
 */
package com.nornetia.mypush.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	/** 读取整个文件，文件不存在或读取失败时返回 "" */
	public static String readFile(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			// Bytes are collected first and decoded once, so a multi-byte character split across
			// two 1024-byte reads stays intact.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			// A missing file throws FileNotFoundException, an IOException, so it also yields "",
			// and callers cannot tell it apart from an empty file.
			return "";
		} finally {
			close(in);
		}
	}

	/** 覆盖写入文件，需要时创建上级目录 */
	public static void writerFile(String path, String content) {
		File file = new File(path);
		// Creating the parent folders lets the first write into a fresh folder succeed.
		file.getParentFile().mkdirs();
		OutputStream out = null;
		try {
			// FileOutputStream truncates the file, so the content replaces what was there.
			out = new FileOutputStream(file);
			out.write(content.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

}
