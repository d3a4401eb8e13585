/*
 * Thread-safe string store for engine settings, with typed lookup and change notification. The
 * application calls merge to add or replace values, and merge then calls every registered
 * RefreshListener with this provider so the listener can read the new values through val. Values
 * live in a ConcurrentHashMap and listeners in a CopyOnWriteArrayList, so lookups and listener
 * registration can run while a merge is in progress.
 */
package com.stream.brt.engine;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 引擎配置值，由应用创建并传入引擎。merge之后通知所有刷新监听者。
 */
public class ValueProvider {

    public interface RefreshListener {
        void onValueRefresh(ValueProvider provider);
    }

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final List<RefreshListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * 返回key对应的值，按dft的类型转换；没有值或无法转换时返回dft
     */
    @SuppressWarnings("unchecked")
    public <T> T val(String key, T dft) {
        String value = values.get(key);
        // A null default also returns null, since the default's type decides the conversion.
        if (value == null || dft == null) {
            return dft;
        }
        try {
            Object ret;
            if (dft instanceof Integer) {
                ret = Integer.valueOf(value.trim());
            } else if (dft instanceof Short) {
                ret = Short.valueOf(value.trim());
            } else if (dft instanceof Long) {
                ret = Long.valueOf(value.trim());
            } else if (dft instanceof Double) {
                ret = Double.valueOf(value.trim());
            } else if (dft instanceof Boolean) {
                // Anything other than "true" or "false", ignoring case, gives the default; for
                // example "yes" with default false gives false.
                ret = "true".equalsIgnoreCase(value.trim()) ? Boolean.TRUE
                        : "false".equalsIgnoreCase(value.trim()) ? Boolean.FALSE : dft;
            } else {
                // Any other default type, such as String, gets the raw stored text.
                ret = value;
            }
            return (T) ret;
        } catch (NumberFormatException e) {
            return dft;
        }
    }

    public void merge(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Entries with a null key or value are skipped, since ConcurrentHashMap rejects nulls.
            if (entry.getKey() != null && entry.getValue() != null) {
                values.put(entry.getKey(), entry.getValue());
            }
        }
        // Listeners run on the caller's thread after all entries are stored, once per merge even
        // when nothing changed.
        for (RefreshListener listener : listeners) {
            listener.onValueRefresh(this);
        }
    }

    public void addRefreshListener(RefreshListener listener) {
        listeners.add(listener);
    }
}
