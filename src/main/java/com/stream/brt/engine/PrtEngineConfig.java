/*
 * Holds configuration key names and default values for FEC, stream change type and heartbeat, plus
 * two static fields set at run time.
 */
package com.stream.brt.engine;

public class PrtEngineConfig {
    public static final String KEY_FEC_ON= "prt_fec_on";
    public static final int DFT_FEC_ON= 1;
    public static final String NKEY_FEC_ON="fecon";

    public static final String KEY_STREAM_CHANGE= "prt_ssctype";
    public static final int DFT_STREAM_CHANGE= 0;

    public static final String KEY_HEARTBEAT_TIME= "prt_heartbeat";
    /**
     * Five seconds, in milliseconds.
     */
    public static final int DFT_HEARTBEAT_TIME= 1000 * 5;

    public static final String KEY_PRT_PARAMS="prt_params";


    public static String prtParams="";
    public static int sscType= 0;

}
