package com.huawei.hms.push;

import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for Huawei's push SDK (com.huawei.hms:push): a received push message holding its
 * data payload as key/value pairs, with only the member the app reads.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<String, String>(data);
    }

    public Map<String, String> getDataOfMap() {
        return data;
    }
}
