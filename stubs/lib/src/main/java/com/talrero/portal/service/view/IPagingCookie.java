// Stand-in for the portal server's interface IPagingCookie (com.talrero.portal.service.view.IPagingCookie): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.view;

public interface IPagingCookie {
    int getEnd();
    boolean getOrderAtoZ();
    int getPageCount();
    int getPageIndex();
    int getPageSize();
    String getSort();
    int getStart();
    int getTotal();
    boolean hasNext();
    boolean hasPrevious();
    void pageBackward() throws com.talrero.portal.PortalException;
    void pageForward() throws com.talrero.portal.PortalException;
    void setEnd(int e);
    void setOrder(String o);
    void setPageIndex(int i);
    void setPageSize(int s);
    void setSort(String s);
    void setStart(int s);
    void release();
}
