package com.stream.brt.engine.model;

/**
 * 错误码定义
 */
public class LiveInnerErrorCodeDef {

    /** 未知错误 **/
    public static final int INNER_CODE_UNKNOWN = -1;
    /** 成功 **/
    public static final int INNER_CODE_OK = 0;
    /** 超时 **/
    public static final int INNER_CODE_TIMEOUT = 1;
    /** 掉线 **/
    public static final int INNER_CODE_KICK_OFF = 3;

}
