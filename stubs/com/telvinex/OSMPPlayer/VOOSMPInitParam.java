// Stand-in for the proprietary OSMP player SDK's init parameters (com.telvinex.OSMPPlayer.VOOSMPInitParam).
package com.telvinex.OSMPPlayer;

import android.content.Context;

public class VOOSMPInitParam {
    private Context context;
    private String libraryPath;

    public VOOSMPType.VO_OSMP_RETURN_CODE setContext(Context context) {
        this.context = context;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    public VOOSMPType.VO_OSMP_RETURN_CODE setLibraryPath(String libraryPath) {
        this.libraryPath = libraryPath;
        return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
    }

    // Read by the stand-in player's init.
    public Context getContext() { return context; }
}
