/*
 * Contract for a pager control: set and read its current page index and its page size.
 */
package com.syvalin.mxlock;

public interface IPageControl {
	void setPageIndex(int pageIndex);
	int  getCurrentPageIndex();
	void setPageSize(int pageSize);
	int  getPageSize();
}
