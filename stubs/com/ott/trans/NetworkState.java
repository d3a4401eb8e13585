/*
 * Stand-in for the native PRT transport SDK (com.ott.trans), which is a .so with a Java face and
 * is not available here. Network states an app reports to the engine.
 */
package com.ott.trans;

public enum NetworkState {
    NONE,
    WIFI,
    MOBILE,
    ETHERNET
}
