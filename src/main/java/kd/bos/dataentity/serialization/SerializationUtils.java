/*
 * Converts objects to and from JSON with Jackson, and to and from Java binary serialization,
 * optionally as Base64 text. Every JSON mapper comes from createStdObjectMapper and shares one
 * date format. That format parses strings of ten characters or fewer with the date-only pattern
 * and longer strings with the date-time pattern. Two shared mappers are built lazily: one writes
 * null properties and one drops them. Options for locale strings, date patterns or a time zone
 * make toJsonString build a fresh mapper for that call. Checked failures are rethrown as
 * RuntimeExceptions that carry their cause only when a system property is true.
 */
package kd.bos.dataentity.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

/**
 * 进行序列化,JSON,以及二进制对象序列化等操作。
 * 
 */
@SdkPublic
public final class SerializationUtils {

	/**
	 * Shared mapper with default inclusion, so null properties are written; built on first call to
	 * getObjectMapper.
	 */
	private static ObjectMapper omap;
	/**
	 * Shared mapper that omits null bean properties; assigned only after its Map module is
	 * registered.
	 */
	private static ObjectMapper omap2;
	/**
	 * Date format given to every mapper from createStdObjectMapper; per-call mappers in
	 * toJsonString replace it.
	 */
	private static SimpleDateFormat sdf;
	private static String defDateFmtStr = "yyyy-MM-dd HH:mm:ss";
	private static String defShortDateFmtStr = "yyyy-MM-dd";
	private static String SPAN_TYPE_SERIALIZATION = "SerializationUtils";
	private static String SPAN_PARAM_CONTENT = "content";
	private static String SPAN_PARAM_TYPE = "type";

	static {
		// Only parse is overridden, so writing dates always uses the full pattern. A date-only
		// string of yyyy-MM-dd shape (10 characters) takes the short path, and a 19-character
		// date-time string takes super.parse.
		sdf = new SimpleDateFormat(defDateFmtStr) {

			private static final long serialVersionUID = 1L;
			private SimpleDateFormat shortSDF = new SimpleDateFormat(defShortDateFmtStr);

			@Override
			public Date parse(String source) throws ParseException {
				// A null source yields a null date instead of an exception.
				if (source == null) {
					return null;
				}

				// Clones of this format share shortSDF, so its parses are serialized.
				if (source.length() <= 10) {
					synchronized (shortSDF) {
						return shortSDF.parse(source);
					}
				}

				return super.parse(source);
			}
		};
	}

	/**
	 * get ObjectMapper .Containing all non-null properties
	 * 
	 * @return the shared ObjectMapper
	 */
	public static ObjectMapper getObjectMapper2() {
		if (omap2 != null)
			return omap2;

		// Built in a local and published to omap2 only at the end, so omap2 never holds a mapper
		// without its Map module.
		ObjectMapper lomap2 = createStdObjectMapper();
		lomap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);

		
		// Maps are written by a serializer looked up from a separate standard mapper set to
		// ALWAYS, so map contents are not filtered by this mapper's NON_NULL setting.
		SimpleModule module = new SimpleModule("Map", new Version(1, 0, 0, "", "", ""));
		module.addSerializer(Map.class, new JsonSerializer<Map>() {
			private ObjectMapper std;

			@Override
			public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
				ObjectMapper mapper = getStdObjectMapper();
				// Inclusion is reset on every call, before the serializer lookup.
				mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
				JsonSerializer<Object> ser = mapper.getSerializerProviderInstance()
						.findTypedValueSerializer(Map.class, true, null);
				// Uses the outer generator and provider, so the map is written inline in the
				// current output.
				ser.serialize(value, jgen, provider);
			}

			// The inner mapper is created on first use and kept by this serializer instance.
			private ObjectMapper getStdObjectMapper() {
				if (std != null) {
					return std;
				}

				std = createStdObjectMapper();
				return std;
			}

		});
		lomap2.registerModule(module);
		omap2 = lomap2;
		return omap2;
	}

	private static ObjectMapper getObjectMapper() {
		if (omap != null)
			return omap;

		omap = createStdObjectMapper();
		return omap;
	}

	private static ObjectMapper createStdObjectMapper() {
		ObjectMapper lomap = new ObjectMapper();
		lomap.setDateFormat(sdf);
		// JSON fields without a matching property are ignored instead of failing the read.
		lomap.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		// Floating-point values bound to Object or Number become BigDecimal, so 0.1 keeps its
		// exact decimal digits.
		lomap.configure(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS, true);
		return lomap;
	}

	/**
	 * @param content Json String
	 * @param valueType class
	 * @return T
	 */
	public static <T> T fromJsonString(String content, Class<?> valueType) {
		EntityTraceSpan span = null;
		try {
			// The span is created inside try, so if creation fails span stays null and the catch
			// blocks skip tagging.
			span = EntityTracer.create(SPAN_TYPE_SERIALIZATION, "fromJsonString", EntityTraceHint.getHintDisLinkAPM());
			// Realtime spans get the content and type up front; other spans get them only when a
			// RuntimeException is caught.
			if (span.isRealtime()) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
			}
			// Unchecked cast: a mismatch between T and valueType shows up as a ClassCastException
			// at the caller.
			return (T) getObjectMapper().readValue(content, valueType);
		} catch (IOException e) {
			// The RuntimeException thrown here is not caught by the sibling catch, so the span is
			// closed without being tagged for it.
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.formJsonString error");
			}
		} catch (RuntimeException e) {
			if (span != null) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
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
	 * @param content Json String
	 * @param valueType class
	 * @return List<>
	 */
	public static <T> List<T> fromJsonStringToList(String content, Class<T> valueType) {
		// A parametric ArrayList<valueType> makes elements bind to valueType rather than to
		// generic maps.
		ObjectMapper lomap = getObjectMapper();
		JavaType valueTypeAsArray = lomap.getTypeFactory().constructParametricType(java.util.ArrayList.class,
				new Class[] { valueType });
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create(SPAN_TYPE_SERIALIZATION, "fromJsonStringToList",
					EntityTraceHint.getHintDisLinkAPM());
			return lomap.readValue(content, valueTypeAsArray);
		} catch (IOException e) {

			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.fromJsonStringToList err");
			}
		} catch (RuntimeException e) {
			if (span != null) {
				span.addLocaleTag(SPAN_PARAM_CONTENT, content);
				span.addLocaleTag(SPAN_PARAM_TYPE, valueType == null ? "" : valueType.getName());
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
	 * Boolean.getBoolean is true only when the JVM system property equals "true", ignoring case;
	 * otherwise messages are fixed text without the cause.
	 */
	private static boolean showDetailMsg() {
		return Boolean.getBoolean("bos.serializeutil.showdetailerrmsg");
	}

	/**
	 * @param o Object
	 * @return String
	 */
	public static String toJsonString(Object o) {
		// Defaults to dropping null properties.
		return toJsonString(o, true);
	}

	/**
	 * A new mapper is built on each call so it can carry its own date format. With
	 * inclusionNON_NULL it mirrors the Map handling of getObjectMapper2.
	 */
	private static ObjectMapper createAloneObjectMapper(boolean inclusionNON_NULL, boolean ignoreGL) {
		ObjectMapper lomap2 = createStdObjectMapper();

		if (inclusionNON_NULL) {

			lomap2.setSerializationInclusion(JsonInclude.Include.NON_NULL);


			SimpleModule module = new SimpleModule("Map", new Version(1, 0, 0, "", "", ""));
			module.addSerializer(Map.class, new JsonSerializer<Map>() {
				private ObjectMapper std;

				@Override
				public void serialize(Map value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
					ObjectMapper mapper = getStdObjectMapper();
					mapper.setSerializationInclusion(JsonInclude.Include.ALWAYS);
					JsonSerializer<Object> ser = mapper.getSerializerProviderInstance()
							.findTypedValueSerializer(Map.class, true, null);
					ser.serialize(value, jgen, provider);
				}

				private ObjectMapper getStdObjectMapper() {
					if (std != null) {
						return std;
					}

					std = createStdObjectMapper();
					return std;
				}

			});
			lomap2.registerModule(module);
		}

		if (ignoreGL) {

			SimpleModule module = new SimpleModule("ILocaleString", new Version(1, 0, 0, "", "", ""));
			// Writes a locale string as a JSON object of its entries, skipping the GLang key and
			// null keys. For example, entries GLang=a and en=b give {"en":"b"}.
			module.addSerializer(ILocaleString.class, new JsonSerializer<ILocaleString>() {
				@Override
				public void serialize(ILocaleString obj, JsonGenerator jgen, SerializerProvider provider)
						throws IOException {
					jgen.writeStartObject();
					// A null value yields an empty object {}.
					if (obj == null) {
						jgen.writeEndObject();
						return;
					}
					for (Map.Entry<String, String> it : obj.entrySet()) {
						if ("GLang".equals(it.getKey()) || it.getKey() == null)
							continue;

						jgen.writeFieldName(it.getKey());

						jgen.writeObject(it.getValue());
					}
					jgen.writeEndObject();
				}
			});

			lomap2.registerModule(module);
		}

		return lomap2;
	}

	/**
	 * @param o Object
	 * @param inclusionNON_NULL boolean
	 * @param option OperateOption, e.g. ignoreGL=true,datesdf="xx"
	 * @return String
	 */
	public static String toJsonString(Object o, boolean inclusionNON_NULL, OperateOption option) {
		String result = null;

		// option must be non-null. opValue is reused for every lookup, and each branch reads it
		// right after a successful lookup.
		RefObject<String> opValue = new RefObject<>();
		boolean createAloneClient = false;

		boolean ignoreGL = false;
		if (option.tryGetVariableValue("ignoreGL", opValue)) {
			ignoreGL = Boolean.parseBoolean(opValue.getValue());
			// ignoreGL=false leaves the shared mappers in use.
			createAloneClient = ignoreGL;
		}

		String dateFmtStr = defDateFmtStr;
		if (option.tryGetVariableValue("datesdf", opValue)) {
			dateFmtStr = opValue.getValue();
			// Only a non-blank value forces a separate mapper, but the value is kept even when
			// blank and used if another option forces one.
			createAloneClient = createAloneClient || StringUtils.isNotBlank(dateFmtStr);
		}

		String shortDateFmtStr = defShortDateFmtStr;
		if (option.tryGetVariableValue("dateshortsdf", opValue)) {
			shortDateFmtStr = opValue.getValue();
			createAloneClient = createAloneClient || StringUtils.isNotBlank(shortDateFmtStr);
		}

		String zoneId = "";
		if (option.tryGetVariableValue("timeZoneId", opValue)) {
			zoneId = opValue.getValue();
			createAloneClient = createAloneClient || StringUtils.isNotBlank(zoneId);
		}

		ObjectMapper om;
		if (createAloneClient) {
			//需要单独创建objectmapper
			om = createAloneObjectMapper(inclusionNON_NULL, ignoreGL);

			//创建日期转换器
			final SimpleDateFormat aloneShortSDF = new SimpleDateFormat(shortDateFmtStr);
			// Per-call format with the same length rule as sdf; it needs no lock because its short
			// format is not shared between calls.
			SimpleDateFormat aloneSdf = new SimpleDateFormat(dateFmtStr) {

				private static final long serialVersionUID = 1L;

				@Override
				public Date parse(String source) throws ParseException {
					if (source == null) {
						return null;
					}

					if (source.length() <= 10) {
						return aloneShortSDF.parse(source);
					}

					return super.parse(source);
				}
			};

			//设置时区
			if (StringUtils.isNotBlank(zoneId)) {
				// TimeZone.getTimeZone falls back to GMT for unknown IDs. Both formats get the
				// same zone, so date-only and date-time values agree.
				TimeZone tz = TimeZone.getTimeZone(zoneId);
				aloneSdf.setTimeZone(tz);
				aloneShortSDF.setTimeZone(tz);
			}

			// Replaces the shared sdf that createStdObjectMapper installed on this new mapper.
			om.setDateFormat(aloneSdf);
		} else if (inclusionNON_NULL) {
			om = getObjectMapper2();
		} else {
			om = getObjectMapper();
		}

		try {
			// Any failure, including runtime ones, is wrapped here.
			result = om.writeValueAsString(o);
		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.toJsonString err");
			}
		}
		return result;
	}

	/**
	 * @param o Object
	 * @param inclusionNON_NULL boolean
	 * @return  String
	 */
	public static String toJsonString(Object o, boolean inclusionNON_NULL) {
		// An empty option never forces a separate mapper, so one of the shared mappers is used.
		return toJsonString(o, inclusionNON_NULL, OperateOption.create());
	}

	/**
	 * @param array byte[]
	 * @return String
	 */
	public static String intArrayToString(byte[] array) {
		// Null or empty input gives null, not an empty string.
		if (array == null || array.length == 0) {
			return null;
		}

		StringBuilder sb = new StringBuilder(array.length * 3);
		for (int i = 0; i < array.length; ++i) {
			if (i != 0) {
				sb.append(",");
			}
			// Bytes are written as signed decimals: {1,-2,127} becomes "1,-2,127".
			sb.append(array[i]);
		}
		return sb.toString();
	}

	/**
	 * @param arrayString String
	 * @return byte[]
	 */
	public static byte[] stringToIntArray(String arrayString) {

		// Null or empty input gives null, matching intArrayToString.
		if (StringUtils.isEmpty(arrayString)) {
			return null;
		}

		ArrayList<Byte> list = new ArrayList<Byte>(Math.max(arrayString.length() / 3, 1));
		// Limit -1 keeps trailing empty pieces, so "1,2," yields an empty item and parseByte
		// throws NumberFormatException. Values outside -128..127 throw as well.
		for (String item : arrayString.split("[,]", -1)) {
			list.add(Byte.parseByte(item));
		}

		byte[] rets = new byte[list.size()];
		for (int i = 0; i < list.size(); ++i) {
			rets[i] = list.get(i).byteValue();
		}

		return rets;
	}

	/**
	 * @param o Object
	 * @return byte[]
	 */
	public static byte[] toByte(Object o) {

		ObjectOutputStream oos = null;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			// The object and everything it references must be Serializable, or writeObject fails
			// and the error is wrapped below.
			oos = new ObjectOutputStream(baos);
			oos.writeObject(o);

			return baos.toByteArray();

		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.toByte err");
			}
		}
	}

	/**
	 * @param bytes byte[]
	 * @return Object
	 */
	public static Object fromByte(byte[] bytes) {
		ByteArrayInputStream bais = null;
		try {

			// A null array fails in the ByteArrayInputStream constructor and ends up wrapped like
			// any read failure.
			bais = new ByteArrayInputStream(bytes);
			ObjectInputStream ois = new ObjectInputStream(bais);
			// Unknown classes cause ClassNotFoundException, which is wrapped like any read
			// failure.
			return ois.readObject();
		} catch (Exception e) {
			if (showDetailMsg()) {
				throw new RuntimeException(e);
			} else {
				throw new RuntimeException("Serialize.fromByte err");
			}
		}
	}

	/**
	 * @param o Object
	 * @return byte[] to String(base64EncodeToString)
	 */
	public static String serializeToBase64(Object o) {
		// Uses the standard Base64 alphabet with padding, not the URL-safe one.
		return Base64.getEncoder().encodeToString(toByte(o));
	}

	/**
	 * @param base64String String(base64DecodeToString)
	 * @return Object
	 */
	public static <T> T deSerializeFromBase64(String base64String) {
		// Invalid Base64 makes the decoder throw IllegalArgumentException before fromByte runs, so
		// that error is not wrapped. The cast to T is unchecked.
		return (T)SerializationUtils.fromByte(Base64.getDecoder().decode(base64String));
	}
}
