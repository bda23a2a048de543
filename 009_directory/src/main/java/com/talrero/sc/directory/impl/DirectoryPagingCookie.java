/*
 * Presents a portal IPagingCookie as an IDirectoryPagingCookie by forwarding each call to the
 * wrapped cookie, so reads and writes through this adapter act on that shared object. pageForward
 * and pageBackward rethrow PortalException as DirectoryException, and setOrderAtoZ turns its
 * boolean into the order strings the portal cookie takes. getPagingCookie hands back the wrapped
 * object to code that needs the portal type.
 */
package com.talrero.sc.directory.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPagingCookie;

/**
 * Adapts an IPagingCookie to IDirectoryPagingCookie.
 */
public class DirectoryPagingCookie implements IDirectoryPagingCookie {
	/**
	 * The wrapped cookie is held by reference, so every other holder of the same object sees
	 * changes made here.
	 */
	IPagingCookie pagingCookie;
	
	public DirectoryPagingCookie(IPagingCookie pagingCookie) {
		this.pagingCookie = pagingCookie;
	}
	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getEnd()
	 */
	public int getEnd() {
		return pagingCookie.getEnd();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getOrderAtoZ()
	 */
	public boolean getOrderAtoZ() {
		return pagingCookie.getOrderAtoZ();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getPageCount()
	 */
	public int getPageCount() {
		return pagingCookie.getPageCount();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getPageIndex()
	 */
	public int getPageIndex() {
		return pagingCookie.getPageIndex();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getPageSize()
	 */
	public int getPageSize() {
		return pagingCookie.getPageSize();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getSort()
	 */
	public String getSort() {
		return pagingCookie.getSort();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getStart()
	 */
	public int getStart() {
		return pagingCookie.getStart();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#getTotal()
	 */
	public int getTotal() {
		return pagingCookie.getTotal();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#hasNext()
	 */
	public boolean hasNext() {
		return pagingCookie.hasNext();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#hasPrevious()
	 */
	public boolean hasPrevious() {
		return pagingCookie.hasPrevious();
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#pageBackward()
	 */
	public void pageBackward() throws DirectoryException {
		try {
			// Portal paging errors are rethrown wrapped in DirectoryException, and pageForward
			// does the same.
			pagingCookie.pageBackward();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#pageForward()
	 */
	public void pageForward() throws DirectoryException {
		try {
			pagingCookie.pageForward();
		} catch (PortalException e) {
			throw new DirectoryException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setEnd(int)
	 */
	public void setEnd(int end) {
		pagingCookie.setEnd(end);

	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setOrderAtoZ(boolean)
	 */
	public void setOrderAtoZ(boolean order) {
		// true becomes ascending and false becomes descending; the read side, getOrderAtoZ,
		// returns the portal cookie's own boolean without converting it.
		pagingCookie.setOrder((order) ? "ascending" : "descending");
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setPageIndex(int)
	 */
	public void setPageIndex(int pageIndex) {
		pagingCookie.setPageIndex(pageIndex);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setPageSize(int)
	 */
	public void setPageSize(int pageSize) {
		pagingCookie.setPageSize(pageSize);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setSort(java.lang.String)
	 */
	public void setSort(String sortKey) {
		pagingCookie.setSort(sortKey);
	}

	/* (non-Javadoc)
	 * @see com.talrero.sc.directory.IDirectoryPagingCookie#setStart(int)
	 */
	public void setStart(int start) {
		pagingCookie.setStart(start);
	}

	/**
	 * @return The underlying IPagingCookie object.
	 */
	public IPagingCookie getPagingCookie() {
		// Returns the same object that was passed to the constructor.
		return pagingCookie;
	}
}
