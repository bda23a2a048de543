// Stand-in for the portal server's paging cookies (com.talrero.portal.service.view.IPagingCookie):
// the portal host can't be had here. Start is 1-based; a page size of 0 means one page of all.
package com.talrero.portal.system.impl;

import com.talrero.portal.PortalException;
import com.talrero.portal.service.view.IPagingCookie;

public class PagingCookie implements IPagingCookie {
    private int start;
    private int pageSize;
    private int total;
    private String sort = "name";
    private boolean ascending = true;
    private boolean released;

    public PagingCookie(int start, int pageSize) {
        this.start = Math.max(1, start);
        this.pageSize = pageSize;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public boolean isReleased() {
        return released;
    }

    @Override
    public int getEnd() {
        return pageSize > 0 ? Math.min(total, start + pageSize - 1) : total;
    }

    @Override
    public void setEnd(int e) {
        pageSize = Math.max(0, e - start + 1);
    }

    @Override
    public boolean getOrderAtoZ() {
        return ascending;
    }

    @Override
    public void setOrder(String o) {
        ascending = !"descending".equalsIgnoreCase(o);
    }

    @Override
    public int getPageCount() {
        return pageSize > 0 ? Math.max(1, (total + pageSize - 1) / pageSize) : 1;
    }

    @Override
    public int getPageIndex() {
        return pageSize > 0 ? (start - 1) / pageSize : 0;
    }

    @Override
    public void setPageIndex(int i) {
        start = pageSize > 0 ? i * pageSize + 1 : 1;
    }

    @Override
    public int getPageSize() {
        return pageSize;
    }

    @Override
    public void setPageSize(int s) {
        pageSize = s;
    }

    @Override
    public String getSort() {
        return sort;
    }

    @Override
    public void setSort(String s) {
        sort = s;
    }

    @Override
    public int getStart() {
        return start;
    }

    @Override
    public void setStart(int s) {
        start = Math.max(1, s);
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    public boolean hasNext() {
        return pageSize > 0 && start + pageSize <= total;
    }

    @Override
    public boolean hasPrevious() {
        return start > 1;
    }

    @Override
    public void pageBackward() throws PortalException {
        if (!hasPrevious()) {
            throw new PortalException("No previous page");
        }
        start = Math.max(1, start - pageSize);
    }

    @Override
    public void pageForward() throws PortalException {
        if (!hasNext()) {
            throw new PortalException("No next page");
        }
        start += pageSize;
    }

    @Override
    public void release() {
        released = true;
    }
}
