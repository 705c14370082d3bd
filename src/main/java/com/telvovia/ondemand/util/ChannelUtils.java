package com.telvovia.ondemand.util;

import android.util.SparseArray;

import com.telvovia.ondemand.data.ChannelGroupInfo;

import java.util.List;

/**
 * Channel locks. LiveTvActivity keeps the groups the device would have to rent (priced and not
 * rented) keyed by group id.
 */
public class ChannelUtils {

    /**
     * A channel plays when it belongs to no group or to at least one group that is not in
     * lockedGroups; a channel whose groups are all locked does not.
     */
    public static boolean canPlayChannelGroup(SparseArray<ChannelGroupInfo> lockedGroups, List<Integer> groupIds) {
        if (groupIds == null || groupIds.isEmpty()) {
            return true;
        }
        for (Integer groupId : groupIds) {
            if (lockedGroups.get(groupId) == null) {
                return true;
            }
        }
        return false;
    }
}
