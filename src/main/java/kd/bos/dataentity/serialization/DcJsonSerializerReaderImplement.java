package kd.bos.dataentity.serialization;

import java.util.Map;

/**
 * TODO(dc helper)
 */
class DcJsonSerializerReaderImplement {

    DcJsonSerializerReaderImplement(DcBinder binder, boolean localeValueFull) {
    }

    Object readElement(Map<String, Object> json, Object x, Object entity) {
        throw new UnsupportedOperationException();
    }

    void endInitialize() {
    }
}
