// Stand-in for the portal server's interface ITOTPConfigService (com.talrero.portal.framework.auth.totp.ITOTPConfigService): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.framework.auth.totp;

public interface ITOTPConfigService {
    void updateConfiguration(ITOTPConfiguration c);
    ITOTPConfiguration getConfiguration();
}
