// Stand-in for the portal server's interface IAliasKey (com.talrero.portal.service.cache.caches.IAliasKey): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.cache.caches;

public interface IAliasKey {
    String getKeyName();
}
