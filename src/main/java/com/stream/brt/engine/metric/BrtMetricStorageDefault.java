package com.stream.brt.engine.metric;

import java.util.Map;

/**
 * 提供BRT Metric的默认实现。
 * Do nothing when save brt stat metric.
 */
public class BrtMetricStorageDefault implements BrtMetricStorage {

    @Override
    public void saveBrtMetric(BrtMetricInfo brtMetricInfo) {

    }

    @Override
    public void saveBrtMetric(Map statMap) {

    }

}
