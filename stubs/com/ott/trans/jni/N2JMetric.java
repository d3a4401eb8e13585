/*
 * Stand-in for the native PRT transport SDK (com.ott.trans): a metric record the native side
 * hands to JniPrtListener.onMetric.
 */
package com.ott.trans.jni;

import java.util.HashMap;
import java.util.Map;

public class N2JMetric {
    public final Map<String, String> values = new HashMap<>();

    @Override
    public String toString() {
        return values.toString();
    }
}
