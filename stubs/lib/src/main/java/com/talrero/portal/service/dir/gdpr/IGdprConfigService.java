// Stand-in for the portal server's interface IGdprConfigService (com.talrero.portal.service.dir.gdpr.IGdprConfigService): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.service.dir.gdpr;

public interface IGdprConfigService {
    void updateConfig(IGdprConfig c) throws Exception;
    IGdprConfig getConfig();
}
