/*
 * Callback interface through which resend statistics arrive as ResendMetricInfo.
 */
package com.stream.brt.engine;

import com.stream.brt.engine.model.ResendMetricInfo;

public interface BrtResendStatListener {
    void onStatUpdate(ResendMetricInfo info);
}
