// Stand-in for the portal server's interface IBizPolicyManager (com.talrero.portal.bizPolicy.biz.IBizPolicyManager): the portal host can't be had here, so this
// plain in-memory stand-in carries only the members that the project's code calls.
package com.talrero.portal.bizPolicy.biz;

import com.talrero.portal.bizPolicy.BizException;
import com.talrero.portal.system.IURI;

public interface IBizPolicyManager {
    Object getBizPolicy(String name) throws BizException;
    Object getBizPolicy(IURI thing) throws BizException;
}
