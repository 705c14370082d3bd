/*
 * Holds the channel list and a map from group id to IPTVGroup, both starting empty.
 */
package com.telvovia.api.data.iptv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPTvChannelResponse {

    public List<IPTVChannel> channels = new ArrayList<>();
    public Map<Integer, IPTVGroup> groups = new HashMap<>();
}
