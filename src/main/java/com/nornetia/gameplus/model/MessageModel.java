/*
 * Holds a push message's fields and converts them to and from a single text form. serialize writes
 * six fields, each followed by CRLF, and deserialize reads them back in the same order. getSaveKey
 * joins the same fields with no separator. Neither form includes messageid, so it does not survive
 * a round trip.
 */
package com.nornetia.gameplus.model;

import com.nornetia.mypush.util.StringUtils;

import java.io.Serializable;

public class MessageModel implements Serializable {

	/**
	 * Ends every field, including the last, so a serialized record always has six separators.
	 */
	private static final String SEPARATOR = "\r\n";

	private String messageid;
	private String _t;
	private String _c;
	private String _p;
	private String _tp;
	private String ext;
	private String _tid;

	public MessageModel() {
	}

	/**
	 * Takes tp before ext, p after ext, and tid last; this parameter order differs from the field
	 * order that serialize uses.
	 */
	public MessageModel(String messageid, String t, String c, String p,
			String tp, String ext, String tid) {
		super();
		this.messageid = messageid;
		this._t = t;
		this._c = c;
		this._p = p;
		this._tp = tp;
		this.ext = ext;
		this._tid = tid;
	}

	public String getMessageid() {
		return messageid;
	}

	public void setMessageid(String messageid) {
		this.messageid = messageid;
	}

	public String get_t() {
		return _t;
	}

	public void set_t(String _t) {
		this._t = _t;
	}

	public String get_c() {
		return _c;
	}

	public void set_c(String _c) {
		this._c = _c;
	}

	public String get_p() {
		return _p;
	}

	public void set_p(String _p) {
		this._p = _p;
	}

	public String get_tp() {
		return _tp;
	}

	public void set_tp(String _tp) {
		this._tp = _tp;
	}

	public String getExt() {
		return ext;
	}

	public void setExt(String ext) {
		this.ext = ext;
	}

	public String get_tid() {
		return _tid;
	}

	public void set_tid(String _tid) {
		this._tid = _tid;
	}
	
	/**
	 * Uses the order t, c, tp, ext, p, tid, with values that fail isNull written as ""; for
	 * example, t="a", c="b" and the rest null give "ab".
	 */
	public String getSaveKey(){
		String t = StringUtils.isNull(_t) ? "" : _t;
		String c = StringUtils.isNull(_c) ? "" : _c;
		String p = StringUtils.isNull(_p) ? "" : _p;
		String tp = StringUtils.isNull(_tp) ? "" : _tp;
		String ex = StringUtils.isNull(ext) ? "" : ext;
		String tid = StringUtils.isNull(_tid) ? "" : _tid;
		return t + c + tp + ex + p + tid ;
	}
	/**
	 * Any value for which isNull holds becomes "", so after a round trip such fields come back as
	 * empty strings, not null.
	 */
	public String serialize() {
		String t = StringUtils.isNull(_t) ? "" : _t;
		String c = StringUtils.isNull(_c) ? "" : _c;
		String p = StringUtils.isNull(_p) ? "" : _p;
		String tp = StringUtils.isNull(_tp) ? "" : _tp;
		String ex = StringUtils.isNull(ext) ? "" : ext;
		String tid = StringUtils.isNull(_tid) ? "" : _tid;

		return t + SEPARATOR + c + SEPARATOR + tp + SEPARATOR + ex + SEPARATOR
				+ p + SEPARATOR + tid + SEPARATOR;
	}

	/**
	 * Returns null when the input fails isNull or has fewer than six fields.
	 */
	public static MessageModel deserialize(String str) {
		MessageModel model = null;
		if (!StringUtils.isNull(str)) {
			// The -1 limit keeps trailing empty strings, so six empty fields still give seven
			// parts (six fields plus the empty piece after the final separator) and pass the
			// length check; split treats SEPARATOR as a regex that matches a literal CRLF.
			String[] datas = str.split(SEPARATOR, -1);
			// Index order must match serialize: t, c, tp, ext, p, tid; messageid stays null.
			if (datas != null && datas.length >= 6) {
				model = new MessageModel();
				model.set_t(datas[0]);
				model.set_c(datas[1]);
				model.set_tp(datas[2]);
				model.setExt(datas[3]);
				model.set_p(datas[4]);
				model.set_tid(datas[5]);
			}
		}
		return model;
	}

}
