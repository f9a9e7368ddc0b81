package kd.bos.dataentity.serialization;

import java.util.Map;

/**
 * TODO(dc helper)
 */
class DcJsonSerializerWriteImplement {

    boolean _callUpdateFuncWhenCreated;

    DcJsonSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty, boolean localeValueFull) {
    }

    Map<String, Object> serialize(Object x, Object currentEntity, Object baseEntity) {
        throw new UnsupportedOperationException();
    }
}
