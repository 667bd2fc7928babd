/*
 * Percent-encodes query values as UTF-8, the form RequestConstant uses for the push ID.
 */
package com.nornetia.mypush.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncoderUtil {

	/** URL 参数编码（UTF-8） */
	public static String encode(String str) {
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this path is not expected to run.
			throw new RuntimeException(e);
		}
	}

}
