/*
 * Looks up business-data loading, entity-metadata and metadata-DAO methods by reflection once, at
 * class load, and reaches them through one shared instance. Each public method passes its
 * arguments straight to the matching resolved method and wraps any failure in a KDException with
 * systemError.
 */
package kd.bos.dataentity.utils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class DataCacheReader {

	private static Class<?> cacheReaderClass;
	private static Method loadFromCacheMethod;

	private static Class<?> entityMetadataCacheClass;
	private static Method getDataEntityType;
	private static Method getSubDataEntityType;
	private static Class<?> metadataDaoClass;
	private static Method getAppNumberByEntityNumber;

	static {
		// If any class or method cannot be found, class initialization stops with a KDException,
		// so this class cannot be used with only some of the methods resolved.
		try {
			cacheReaderClass = Class.forName("kd.bos.data.BusinessDataReader");
			loadFromCacheMethod = cacheReaderClass.getDeclaredMethod("loadFromCache", Object[].class,
					DynamicObjectType.class, boolean.class);
			entityMetadataCacheClass = Class.forName("kd.bos.entity.EntityMetadataCache");
			getDataEntityType = entityMetadataCacheClass.getDeclaredMethod("getDataEntityType", String.class);
			getSubDataEntityType = entityMetadataCacheClass.getDeclaredMethod("getSubDataEntityType", String.class,
					Collection.class);
			metadataDaoClass = Class.forName("kd.bos.metadata.dao.MetadataDao");
			getAppNumberByEntityNumber = metadataDaoClass.getDeclaredMethod("getAppNumberByEntityNumber", String.class);
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.systemError, "get kd.bos.dts.DtsMsgSender method error");
		}
	}

	/**
	 * The instance is created on the first call to get(), and JVM class initialization runs that
	 * creation once, even when several threads call get() at the same time.
	 */
	private static class InstanceHolder {
		private static DataCacheReader instance = new DataCacheReader();
	}

	public static DataCacheReader get() {
		return InstanceHolder.instance;
	}

	/**
	 * Returns the delegate's map without changing it, or an immutable empty map when no method is
	 * resolved.
	 */
	public Map<Object, DynamicObject> loadFromCache(Object[] keys, DynamicObjectType entityType, boolean cacheFlag) {
		Map<Object, DynamicObject> result;
		if (loadFromCacheMethod != null) {
			try {
				result = (Map<Object, DynamicObject>) loadFromCacheMethod.invoke(cacheReaderClass, keys, entityType,
						cacheFlag);
			} catch (Exception e) {
				// Errors thrown inside the target method arrive here wrapped by reflection, so the
				// KDException cause may be that wrapper rather than the original error.
				throw new KDException(e, BosErrorCode.systemError, " loadFromCache error");
			}
		} else {
			result = Collections.emptyMap();
		}
		return result;
	}

	/**
	 * Passes the property collection through unchanged and returns null when the method is
	 * unresolved.
	 */
	public DynamicObjectType getSubDataEntityType(String entityNumber, Collection<String> properties) {
		DynamicObjectType dataEntityType = null;
		if (getSubDataEntityType != null) {
			try {
				dataEntityType = (DynamicObjectType) getSubDataEntityType.invoke(entityMetadataCacheClass, entityNumber,
						properties);

			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " getSubDataEntityType error");
			}
		}
		return dataEntityType;
	}

	/**
	 * Returns null when the method is unresolved, so callers must check for null.
	 */
	public DynamicObjectType getDataEntityType(String entityNumber) {
		DynamicObjectType dataEntityType = null;
		if (getDataEntityType != null) {
			try {
				dataEntityType = (DynamicObjectType) getDataEntityType.invoke(entityMetadataCacheClass, entityNumber);

			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " getDataEntityType error");
			}
		}
		return dataEntityType;
	}
	
	/**
	 * The result is cast to String, so a return value of any other type fails here and becomes a
	 * KDException.
	 */
	public String getAppid(String entityNumber) {
		String appid = null;
		if (getAppNumberByEntityNumber != null) {
			try {
				appid = (String) getAppNumberByEntityNumber.invoke(metadataDaoClass, entityNumber);
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.systemError, " getAppid error");
			}
		}
		return appid;
	}
}
