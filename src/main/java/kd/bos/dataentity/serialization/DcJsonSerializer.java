/*
 * Public JSON entry point over the DcSerializer settings. Each call builds a fresh writer or
 * reader worker from the binder and the locale-value flag, so no worker state is shared between
 * calls. Serialization passes the current entity and a base entity to the writer. Deserialization
 * parses the text, or takes the map as given, reads it into the given entity and then calls
 * endInitialize, all inside a tracing span that is closed on every path.
 */
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
@KSObject
public class DcJsonSerializer extends DcSerializer {

	public static final String ExtAttributes = "_Type_";
	public static final String ElementName = "Name";

	private static final String SPAN_TYPE_DCJSONSERIALIZER = "DcJsonSerializer";

	public DcJsonSerializer(DcBinder binder) {
		super(binder);
	}

	public DcJsonSerializer(Iterable<IDataEntityType> dts) {
		super(dts);
	}

	public final String serializeToString(Object currentEntity, Object baseEntity) {
		DcJsonSerializerWriteImplement worker = new DcJsonSerializerWriteImplement(getBinder(), // dataEntityBinder
				getSerializeComplexProperty(),
				isLocaleValueFull());
		// The update-on-create flag is copied onto the worker before serialize runs.
		worker._callUpdateFuncWhenCreated = this.isCallUpdateFuncWhenCreated();
		// The worker returns a map, which SerializationUtils renders as JSON text.
		Object value = worker.serialize(null, currentEntity, baseEntity);
		return SerializationUtils.toJsonString(value);
	}

	public final Map<String, Object> serializeToMap(Object currentEntity, Object baseEntity) {
		DcJsonSerializerWriteImplement worker = new DcJsonSerializerWriteImplement(getBinder(), // dataEntityBinder
				getSerializeComplexProperty(),
				isLocaleValueFull());
		return worker.serialize(null, currentEntity, baseEntity);
	}

	@KSMethod
	public final Object deserializeFromString(String jsonString, Object entity) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(SPAN_TYPE_DCJSONSERIALIZER, "deserializeFromString", EntityTraceHint.getHintDisLinkAPM());
			DcJsonSerializerReaderImplement worker = new DcJsonSerializerReaderImplement(getBinder(),
					isLocaleValueFull());

			// fastjson parses the text into a JSONObject, which is a Map and can be read directly.
			Map<String, Object> map = JSON.parseObject(jsonString);
			Object v = worker.readElement(map, null, entity);
			// endInitialize runs only after the whole element has been read.
			worker.endInitialize();
			return v;
		} catch (RuntimeException e) {
			// If span creation itself threw, span is null and the exception propagates without
			// tags. Otherwise the input JSON, the locale flag and the base entity are attached
			// before the span records the exception.
			if (span != null) {
				span.addLocaleTag("json", jsonString);
				span.addLocaleTag("localeValueFull", isLocaleValueFull());
				span.addLocaleTag("base", entity);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	/**
	 * Same flow as deserializeFromString without parsing; on failure the input map itself is
	 * tagged.
	 */
	public final Object deserializeFromMap(Map<String, Object> jsonMap, Object entity) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(SPAN_TYPE_DCJSONSERIALIZER, "deserializeFromMap", EntityTraceHint.getHintDisLinkAPM());
			DcJsonSerializerReaderImplement worker = new DcJsonSerializerReaderImplement(getBinder(),
					isLocaleValueFull());
			Object v = worker.readElement(jsonMap, null, entity);
			worker.endInitialize();
			return v;
		} catch (RuntimeException e) {
			if (span != null) {
				span.addLocaleTag("jsonMap", jsonMap);
				span.addLocaleTag("localeValueFull", isLocaleValueFull());
				span.addLocaleTag("base", entity);
				span.throwException(e);
			}
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

}
