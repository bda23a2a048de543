// Stand-in for the portal server's interface IAliasValue (com.talrero.portal.service.cache.caches.IAliasValue): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.cache.caches;

public interface IAliasValue {
    com.talrero.portal.system.IURI getUri();
}
