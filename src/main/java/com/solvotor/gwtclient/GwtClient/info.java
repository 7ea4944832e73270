/*
 * Serializable holder for one message entry: title, URL, content, an id string, a type string and
 * an int flag named delete that starts at 0. Every field has a plain getter and setter with no
 * checks, so nulls pass through unchanged.
 */
package com.solvotor.gwtclient.GwtClient;

import java.io.Serializable;

public class info implements Serializable{
	
	/**
	 * A fixed serial version keeps serialized instances compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;
	private String MTitle;
	private String MUrl;
	private String MContent;
	private String mid;
	private String Mtype;
	private int delete=0;
	public String getMTitle() {
		return MTitle;
	}
	public void setMTitle(String mTitle) {
		MTitle = mTitle;
	}
	public String getMUrl() {
		return MUrl;
	}
	public void setMUrl(String mUrl) {
		MUrl = mUrl;
	}
	public String getMContent() {
		return MContent;
	}
	public void setMContent(String mContent) {
		MContent = mContent;
	}
	public String getMid() {
		return mid;
	}
	public void setMid(String mid) {
		this.mid = mid;
	}
	public String getMtype() {
		return Mtype;
	}
	public void setMtype(String mtype) {
		Mtype = mtype;
	}
	public int getDelete() {
		return delete;
	}
	public void setDelete(int delete) {
		this.delete = delete;
	}
	
}
