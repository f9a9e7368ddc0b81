package kd.bos.dataentity.trace;

import java.util.List;
import java.util.Map;

/**
 * What a listener sees of a trace span.
 */
public interface EntityTraceSpanInfo {

    long getId();

    /**
     * The parent span's id; 0 for a root span.
     */
    long getPId();

    EntityTraceSpanInfo getParent();

    boolean isRootSpan();

    String getType();

    String getName();

    int getCost();

    long getStartTime();

    Map<String, String> getTags();

    Map<String, Object> getLocaleTags();

    /**
     * Type, name and tags of each open span, from the root down to this one.
     */
    List<Map<String, Object>> getCallStack();

    String getCallFrom();

    String buildSpanInfo();

    boolean isWriteTag();

    void setWriteTag(boolean writeTag);
}
