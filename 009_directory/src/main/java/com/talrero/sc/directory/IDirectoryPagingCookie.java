package com.talrero.sc.directory;

import com.talrero.portal.service.view.IPagingCookie;

/**
 * Paging state for directory queries. pageForward and pageBackward change this cookie's own start,
 * end and page index.
 */
public interface IDirectoryPagingCookie
{
    /**
     * Get the value indicating if cookie pageable to previous
     * @return true-pageable
     */
	boolean hasPrevious();
	/**
     * Get the value indicating if cookie pageable to next
     * @return true-pageable
     */
	boolean hasNext();
	/**
	 * Get the value of page start from overall records
	 * @return Start index
	 */
	int getStart();
	/**
	 * Set the value of page start from overall records
	 * @param start Start index
	 */
	void setStart(int start);
	/**
	 * Get the value of page end from overall records
	 * @return End index
	 */
	int getEnd();	
	/**
	 * Set the value of page end from overall records
	 * @param end End index
	 */
	void setEnd(int end);
	/**
	 * Get the page total. 
	 * @return 0: none; none-zero:refer to directory query returned total count
	 */
	int getTotal();	
	/**
	 * Get the page size per page
	 * @return Page size
	 */
	int getPageSize();
	/**
	 * Set page size per page.
	 * @param pageSize Page size
	 */
	void setPageSize(int pageSize);	
	/**
	 * Get the page index. Index starts from 0 and does not exceed {@link #getPageCount()}
	 * @return Page index
	 */
	int getPageIndex();	
	/**
	 * Set page index
	 * @param pageIndex Page index
	 */
	void setPageIndex(int pageIndex);	
	/**
	 * Get the page count from overall records 
	 * @return Page count
	 */
    int getPageCount();
	/**
	 * Get the sort string
	 * @return Sort string indicating the column index and sorting type
	 */
    String getSort();	
	/**
	 * Set sort criteria
	 * @param sort Sort string indicating the column index and sorting type
	 */
    void setSort(String sort);	
	/**
	 * Get order indicator
	 * @return true-A to Z;false-Z to A
	 */
    boolean getOrderAtoZ();	
	/**
	 * Set order
	 * @param orderAtoZ true-A to Z;false-Z to A
	 */
    void setOrderAtoZ(boolean orderAtoZ);	
	/**
	 * Page forward to next page
	 * @throws DirectoryException  if operation fails
	 */
    void pageForward() throws DirectoryException;	
	/**
	 * Page backward to previous page
	 * @throws DirectoryException  if operation fails
	 */
    void pageBackward() throws DirectoryException;
	/**
	 * Get the IPagingCookie object
	 * @return IPagingCookie object
	 */
	IPagingCookie getPagingCookie();
}
