/*
 * Builds the login request body and pads byte arrays to a block size. buildLoginReqData joins
 * fixed keys in a set order, taking values from its arguments and from the ValueProvider.
 * fixedByteArray rounds a length up to a multiple of the block size.
 */
package com.stream.brt.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 客户端请求数据的组装
 */
public class ClientUtils {

    /**
     * 登录请求数据：UTF-8的key=value，以'&'分隔，值经过URL编码
     */
    public static byte[] buildLoginReqData(String did, String token, String mediaCode, int serverTime,
            int validMinutes, String platform, String appVer, ValueProvider provider)
            throws UnsupportedEncodingException {
        // The LinkedHashMap keeps insertion order, so the body always lists did, token, media,
        // time, valid, platform, ver, chn, nsn, sid and cs in that order.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("did", did);
        params.put("token", token);
        params.put("media", mediaCode);
        params.put("time", String.valueOf(serverTime));
        params.put("valid", String.valueOf(validMinutes));
        params.put("platform", platform);
        params.put("ver", appVer);
        // With the "" default, val returns the stored string as is, or "" when the key is unset.
        params.put("chn", provider.val(BrtEngineConfig.BRT_KEY_CHN, ""));
        params.put("nsn", provider.val(BrtEngineConfig.BRT_KEY_NATIVESN, ""));
        params.put("sid", provider.val(BrtEngineConfig.BRT_KEY_SID, ""));
        params.put("cs", provider.val(BrtEngineConfig.BRT_KEY_CS, ""));
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // A null argument is sent as an empty value instead of reaching URLEncoder; keys are
            // written without encoding.
            String value = entry.getValue() == null ? "" : entry.getValue();
            builder.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return builder.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 以0补齐到blockSize的整数倍
     */
    public static byte[] fixedByteArray(byte[] bytes, int blockSize) {
        // Rounds up to the block size: with blockSize 16, 10 bytes give 16, 16 give 16, 17 give 32
        // and 0 give 0. Arrays.copyOf fills the extra bytes with zeros. A blockSize of 0 throws
        // ArithmeticException.
        int length = (bytes.length + blockSize - 1) / blockSize * blockSize;
        return Arrays.copyOf(bytes, length);
    }
}
