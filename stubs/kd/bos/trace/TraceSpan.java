/*
 * Stand-in for the platform's APM span kd.bos.trace.TraceSpan: its start time, tags and logged
 * events; getCost() is the elapsed milliseconds.
 */
package kd.bos.trace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TraceSpan {

    private final String type;
    private final String name;
    private final long startTime = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private long endTime;
    private boolean instrumented;

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getCost() {
        return (int) ((endTime == 0 ? System.currentTimeMillis() : endTime) - startTime);
    }

    public void addTag(String key, String value, boolean force) {
        if (force || !tags.containsKey(key)) {
            tags.put(key, value);
        }
    }

    public Map<String, String> getTags() {
        return tags;
    }

    public void logEvent(String event) {
        events.add(event);
    }

    public List<String> getEvents() {
        return events;
    }

    /**
     * Marks the span so that a thread dump shows the method it traces.
     */
    public void methodInstrumentForThreaddump() {
        instrumented = true;
    }

    public boolean isInstrumented() {
        return instrumented;
    }

    public void close() {
        endTime = System.currentTimeMillis();
        Tracer.closed(this);
    }
}
