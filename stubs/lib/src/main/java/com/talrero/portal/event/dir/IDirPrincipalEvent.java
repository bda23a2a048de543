// Stand-in for the portal server's interface IDirPrincipalEvent (com.talrero.portal.event.dir.IDirPrincipalEvent): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.event.dir;

import com.talrero.portal.system.IURI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public interface IDirPrincipalEvent {
    IURI getPrincipalURI();

    interface IListener {
        void onEvent(IDirPrincipalEvent ev);
    }

    /** The registered listeners; the stand-in's directory fires its events to them. */
    class Listeners {
        private static final List<IListener> LIST = new CopyOnWriteArrayList<>();

        public static void add(IListener l) {
            LIST.add(l);
        }

        public static void remove(IListener l) {
            LIST.remove(l);
        }

        public static void fire(IDirPrincipalEvent ev) {
            for (IListener l : LIST) {
                l.onEvent(ev);
            }
        }
    }
}
