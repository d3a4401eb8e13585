/*
 * Holds a single constant: an 8-entry int table, which is the length a DESKeySpec key needs.
 */
package com.stream.brt.tool;

public class HConstants {

    /** 数据请求附加信息的DES密钥 **/
    public static final int[] live_download_des_key471 = {0x42, 0x52, 0x54, 0x2d, 0x6c, 0x69, 0x76, 0x65};
}
