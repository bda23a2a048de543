// Stand-in for the portal server's interface IListView (com.talrero.portal.service.view.IListView): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.view;

public interface IListView<T> {
    int size();
}
