// Stand-in for the portal server's interface IGdprConfig (com.talrero.portal.service.dir.gdpr.IGdprConfig): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir.gdpr;

public interface IGdprConfig {
}
