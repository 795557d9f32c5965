/*
 * Holds paging values, current and total counts plus previous and next URLs, behind plain getters
 * and setters.
 */
package com.zaltelio.server.push.app.json;

public class PageInfo {

	/**
	 * Every field is a String and setters store values unchecked, so converting or validating them
	 * is left to callers.
	 */
	private String pagingSize;
	private String prevURL;
	private String curPage;
	private String nextURL;
	private String totalRow;
	private String totalPage;
	
	public String getPagingSize() {
		return pagingSize;
	}
	public void setPagingSize(String pagingSize) {
		this.pagingSize = pagingSize;
	}
	public String getPrevURL() {
		return prevURL;
	}
	public void setPrevURL(String prevURL) {
		this.prevURL = prevURL;
	}
	public String getCurPage() {
		return curPage;
	}
	public void setCurPage(String curPage) {
		this.curPage = curPage;
	}
	public String getNextURL() {
		return nextURL;
	}
	public void setNextURL(String nextURL) {
		this.nextURL = nextURL;
	}
	public String getTotalRow() {
		return totalRow;
	}
	public void setTotalRow(String totalRow) {
		this.totalRow = totalRow;
	}
	public String getTotalPage() {
		return totalPage;
	}
	public void setTotalPage(String totalPage) {
		this.totalPage = totalPage;
	}
	@Override
	public String toString() {
		// The text is labelled ClassPojo rather than with the class name, so log lines show that
		// label.
		return "ClassPojo [pagingSize = " + pagingSize
				+ ", prevURL = " + prevURL + ", curPage = " + curPage
				+ ", nextURL = " + nextURL + ", totalRow = " + totalRow
				+ ", totalPage = " + totalPage + "]";
	}
}
