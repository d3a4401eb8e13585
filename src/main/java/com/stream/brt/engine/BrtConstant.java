/*
 * Holds only static constants: a module version string and integer info codes whose names mark
 * authentication, disconnection, stream, bandwidth, statistics, timeout and internal-error cases.
 */
package com.stream.brt.engine;

public class BrtConstant {

	public static final String LIVE_MODULE_VERSION = "1.0.2";

	public static final int INFO_CODE_AUTH_OK = 101;
	public static final int INFO_CODE_UNAUTHORISED = 102;
	public static final int INFO_CODE_AUTH_EXPIRED = 103;
	public static final int INFO_CODE_RESOURCE_NOT_FOUND = 104;
	public static final int INFO_CODE_SERVER_DISCONNECTED = 110;
	public static final int INFO_CODE_STREAM_DISCONTINUED = 111;
	public static final int INFO_CODE_BW_LOW = 112;
	public static final int INFO_CODE_STAT = 201;
	public static final int INFO_CODE_TIME_OUT = 801;
	public static final int INFO_CODE_INNER_ERROR = 999;

	public static final int INFO_CODE_INVALID_TOKEN2 = 1001;


}
