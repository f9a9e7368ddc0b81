package kd.bos.dataentity.serialization;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Writes a {@link DynamicObject} as a JSON object of property names to values, for the properties
 * its type serializes to JSON; entry rows are arrays of such objects.
 */
public class DynamicObjectSerializer extends JsonSerializer<DynamicObject> {

    @Override
    public void serialize(DynamicObject value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeStartObject();
        // Properties the type leaves out of its JSON list are not written at all, not even as
        // null.
        for (IDataEntityProperty property : value.getDynamicObjectType().getJsonSerializerProperties()) {
            gen.writeFieldName(property.getName());
            // Each value goes through the provider's serializer for its runtime type; a null value
            // becomes JSON null.
            serializers.defaultSerializeValue(property.getValueFast(value), gen);
        }
        gen.writeEndObject();
    }
}
