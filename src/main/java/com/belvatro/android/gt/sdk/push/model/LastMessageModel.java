/*
 * Plain data holder with six String properties, each with only a getter and setter and a null
 * default. It has the same six properties as MessageModel, but no message id and no serialization.
 */
package com.belvatro.android.gt.sdk.push.model;

public class LastMessageModel {
	private String _t;
	private String _c;
	private String _p;
	private String _tp;
	private String ext;
	private String _tid;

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

}
