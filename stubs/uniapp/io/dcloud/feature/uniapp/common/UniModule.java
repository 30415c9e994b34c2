// Stand-in for the uni-app runtime, which is not served: the base class of a native module.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class UniModule {
    /** Set by the host before it calls the module. */
    public UniSDKInstance mUniSDKInstance;
}
