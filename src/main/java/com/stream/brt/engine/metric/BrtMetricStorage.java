package com.stream.brt.engine.metric;

import java.util.Map;

/**
 * 提供BRT Metric的数据实现。
 * Interface for supplying brt metric storage.
 */
public interface BrtMetricStorage {
    void saveBrtMetric(BrtMetricInfo brtMetricInfo);

    void saveBrtMetric(Map statMap);
}
