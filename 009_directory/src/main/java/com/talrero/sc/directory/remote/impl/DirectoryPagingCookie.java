/*
 * Holds paging and sort state for a directory listing in a caller-supplied map, reading it through
 * typed getters and moving the start position one page at a time. Positions are 1-based:
 * pageForward and pageBackward shift start by pageSize, guarded by hasNext and hasPrevious.
 * Because the constructor keeps the map reference itself, every setter and page move writes
 * straight into the caller's map.
 */
package com.talrero.sc.directory.remote.impl;

import com.talrero.portal.service.view.IPagingCookie;
import com.talrero.sc.directory.DirectoryException;
import com.talrero.sc.directory.IDirectoryPagingCookie;

import java.util.Map;

public class DirectoryPagingCookie implements IDirectoryPagingCookie {
   /**
    * Keys used are start, end, total, pageSize, pageIndex, pageCount, sort, order and view; a
    * missing or non-Integer numeric entry reads as 0.
    */
   protected Map<String,Object> backingData;
   
   public static final String ASCENDING  = "ascending";
   public static final String DESCENDING = "descending";
   
   /**
    * Constructor. Creates a new paging cookie.
    */
   public DirectoryPagingCookie(Map<String,Object> backingData) {
      this.backingData = backingData;
   }
   
   @Override
   public boolean hasPrevious() {
      // Start is 1-based, so only a start of 2 or more means an earlier page exists; a missing
      // start reads as 0 and yields false.
      return getStart() > 1;
   }

   @Override
   public boolean hasNext() {
      // Example: start 21, pageSize 10, total 25 gives 31 <= 25, so false; start 11 gives 21 <=
      // 25, so true.
      return getStart() + getPageSize() <= getTotal();
   }

   @Override
   public int getStart() {
      Object value = backingData.get("start");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }
   
   @Override
   public void setStart(int start) {
      backingData.put("start", start);
   }
   
   @Override
   public int getEnd() {
      Object value = backingData.get("end");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }
   
   @Override
   public void setEnd(int end) {
      backingData.put("end", end);
   }

   @Override
   public int getTotal() {
      Object value = backingData.get("total");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }

   @Override
   public int getPageSize() {
      Object value = backingData.get("pageSize");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }
   
   @Override
   public void setPageSize(int pageSize) {
      backingData.put("pageSize", pageSize);
   }

   @Override
   public int getPageIndex() {
      Object value = backingData.get("pageIndex");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }

   @Override
   public void setPageIndex(int pageIndex) {
      backingData.put("pageIndex", pageIndex);
   }

   @Override
   public int getPageCount() {
      Object value = backingData.get("pageCount");
      if (value instanceof Integer)
         return ((Integer) value).intValue();
      else
         return 0;
   }

   @Override
   public String getSort() {
      // A non-String value under the sort key makes this cast throw ClassCastException; a missing
      // key gives null.
      return (String)backingData.get("sort");
   }

   @Override
   public void setSort(String sortKey) {
      backingData.put("sort", sortKey);
   }

   @Override
   public boolean getOrderAtoZ() {
      // A missing order yields false, while any stored value other than the descending constant
      // counts as ascending.
      Object order = backingData.get("order");
      if(order != null) {
         return !DESCENDING.equals(order);
      }
      return false;
   }
       
   @Override
   public void setOrderAtoZ(boolean order) {
      if (order) {
         backingData.put("order", ASCENDING);
      } else {
         backingData.put("order", DESCENDING);
      }

   }

   
   
   @Override
   public void pageForward() throws DirectoryException {
      // A total of 0, as when none is stored, skips the check, so forward paging is then never
      // refused.
      if (getTotal() > 0 && !hasNext())
         throw new DirectoryException("CannotPageForward");
      int start = getStart() + getPageSize();
      setStart(start);
   }

   @Override
   public void pageBackward() throws DirectoryException {
      if (!hasPrevious())
         throw new DirectoryException("CannotPageBackward");
      int start = getStart() - getPageSize();
      // Clamps to the first position: start 5 with pageSize 10 would give -5 and becomes 1.
      if (start < 1)
         start = 1;
      setStart(start);
   }
   
   public String getView() {
      return (String) backingData.get("view");
   }
 
   
   
   /**
    * {@inheritDoc}
    */
   @Override
   public String toString() {
      return "DirectoryPagingCookie [getStart()=" + getStart() + ", getEnd()=" + getEnd() + ", getTotal()=" + getTotal()
            + ", getPageSize()=" + getPageSize() + ", getPageIndex()=" + getPageIndex() + ", getPageCount()="
            + getPageCount() + ", getSort()=" + getSort() + ", getOrderAtoZ()=" + getOrderAtoZ() + "]";
   }

@Override
public IPagingCookie getPagingCookie() {
	return null;
}
}
