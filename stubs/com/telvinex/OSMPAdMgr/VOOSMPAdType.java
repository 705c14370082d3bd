// Stand-in for the OSMP player SDK's ad manager types (com.telvinex.OSMPAdMgr.VOOSMPAdType): only the
// constants VOOSMPIMADAITrackingAdaptor uses.
package com.telvinex.OSMPAdMgr;

public class VOOSMPAdType {
    public enum VO_OSMP_AD_RETURN_CODE { VO_OSMP_AD_ERR_NONE, VO_OSMP_AD_ERR_UNKNOWN }

    public enum VO_OSMP_SDK_ID { VO_OSMP_SDK_IMADAI }

    public enum VO_OSMP_APP_NOTIFICATION_ID { VO_OSMP_APP_NOTIFICATION_CLICK_THROUGH }
}
