package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The properties to keep when a type is extracted, per type name.
 */
public class ExtractOption {

    private final Map<String, Set<String>> extractedProperties = new HashMap<>();

    public void setExtractedProperties(String dtName, Set<String> properties) {
        // A later set for the same name replaces the earlier one; the set is kept as passed.
        extractedProperties.put(dtName, properties);
    }

    /**
     * The names to keep of that type; null keeps the type whole.
     */
    public Set<String> GetExtractedProperties(String dtName) {
        return extractedProperties.get(dtName);
    }
}
