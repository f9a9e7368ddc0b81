/*
 * Deep-copies a data entity by walking its type metadata. A public clone opens a trace span,
 * creates an instance of the target type and fills it through CopyData. When source and copy share
 * a type and the source is a DynamicObject, CopyData copies its data storage in one step;
 * otherwise it copies writable simple properties matched by name. Complex and collection
 * properties are then cloned recursively, and multilingual values are copied last. Both
 * constructor flags hold for the whole run: one limits which property lists are walked, and the
 * other resets primary keys and marks copies dirty where it is passed down. A failure in a nested
 * copy adds a "parentType.property" trace tag before it is rethrown.
 */
package kd.bos.dataentity.entity;

import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ILocaleProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.dataentity.utils.StringUtils;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public final class CloneUtils {

	private static final String ERROR_CODE = "??????";

	private static final String BOS_DATAENTITY = "bos-dataentity";

	private static final String SPAN_PARAM_ERRPROP = "err.prop";

	/**
	 * This is passed to getSimpleProperties, getComplexProperties and getCollectionProperties, so
	 * it filters every level of the copy.
	 */
	private boolean isOnlyDbProperty = false;
	private boolean isClearPrimaryKeyValue = false;

	public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		this.isOnlyDbProperty = onlyDbProperty;
		isClearPrimaryKeyValue = clearPrimaryKeyValue;
	}

	public Object clone(IDataEntityBase dataEntity) {
		IDataEntityType dt = dataEntity.getDataEntityType();
		return clone(dt, dataEntity);
	}

	public Object clone(IDataEntityType dt, Object dataEntity) {
		EntityTraceSpan span = null;
		try {
			span = EntityTracer.create("CloneUtils", "copyData", EntityTraceHint.getHintDisLinkAPM());

			// The root entity uses the instance flag. Nested levels may pass false instead, as
			// CopyData shows.
			return clone(dt, dataEntity, isClearPrimaryKeyValue);
		} catch (RuntimeException e) {
			if (span != null) {
				span.addLocaleTag("dt", dt);
				span.addLocaleTag("srcData", dataEntity);
				span.throwException(e);
			}
			// The span is tagged with the type and the source data before the runtime exception
			// propagates.
			throw e;
		} finally {
			if (span != null) {
				span.close();
			}
		}
	}

	private Object clone(IDataEntityType dt, Object dataEntity, boolean clearPrimaryKeyValue) {
		if (dataEntity == null) {
			return null;
		}
		// A null source returns null before any instance is created, so a null nested value or
		// collection item comes out as null.
		Object newEntity = dt.createInstance();

		CopyData(dt, dataEntity, newEntity, clearPrimaryKeyValue);
		return newEntity;
	}

	private void CopyData(IDataEntityType dt, Object dataEntity, Object newEntity, boolean clearPrimaryKeyValue) {
		// Both types default to the given dt and are replaced by each entity's own type when it
		// has one.
		IDataEntityType dtOld = dt;
		IDataEntityType dtNew = dt;

		if (dataEntity instanceof IDataEntityBase) {
			dtOld = ((IDataEntityBase) dataEntity).getDataEntityType();
		}

		if (newEntity instanceof IDataEntityBase) {
			dtNew = ((IDataEntityBase) newEntity).getDataEntityType();
		}

		// Complex and collection properties are still processed after this storage shortcut.
		if ((dataEntity instanceof DynamicObject) && (dtOld == dtNew)) {
			// 同类型的动态实体直接克隆数据存储
			((DynamicObject) newEntity).setDataStorage(((DynamicObject) dataEntity).getDataStorage().memberClone());
		} else {
			for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(isOnlyDbProperty)) {
				IDataEntityProperty dpOldProp = null;
				RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
				TryGetOldProperty(sp, dtOld, oldPropRef);
				dpOldProp = oldPropRef.argvalue;

				// Read-only targets and properties missing from the source type are skipped.
				if ((!sp.getReadOnly()) && (dpOldProp != null)) {
					sp.setValue(newEntity, dpOldProp.getValue(dataEntity));
				}
			}
		}

		// This runs after the simple values are copied, so the key reset overrides any copied key
		// value.
		if (clearPrimaryKeyValue) {
			ISimpleProperty pk = dt.getPrimaryKey();

			if (pk != null) {
				pk.resetValue(newEntity);
			}

			dtNew.setDirty(newEntity, true);
		}

		for (IComplexProperty cpx : dt.getProperties().getComplexProperties(isOnlyDbProperty)) {
			// A complex property that names a ref-id property is not copied in this loop.
			if (StringUtils.isBlank(cpx.getRefIdPropName())) {
				IDataEntityProperty dpOldProp = null;
				RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
				TryGetOldProperty(cpx, dtOld, oldPropRef);
				dpOldProp = oldPropRef.argvalue;

				// A property missing from the source type is skipped, as simple properties are.
				Object cpxValue = (dpOldProp == null) ? null : dpOldProp.getValue(dataEntity);

				if (cpxValue != null) {

					IDataEntityBase cpxEntity = (cpxValue instanceof IDataEntityBase)
							? (IDataEntityBase) cpxValue : null;
					IDataEntityType cpxType = null;

					// The value's own runtime type takes precedence over the declared complex
					// type.
					if (cpxEntity != null) {
						cpxType = cpxEntity.getDataEntityType();
					} else {
						cpxType = cpx.getComplexType();
					}

					// A read-only complex property is filled in place, so the new entity must
					// already supply an instance for it.
					if (cpx.getReadOnly()) {
						Object cpxNewValue = cpx.getValue(newEntity);

						if (cpxNewValue == null) {
							EntityTracer.addLocaleTag(SPAN_PARAM_ERRPROP, cpx.getName());
							throw new ORMDesignException(ERROR_CODE, ResManager.loadKDString("哦，真不幸，只读的属性却返回了NULL值。",
									"CloneUtils_0", BOS_DATAENTITY));
						}
						copySubData(dt, cpx, cpxType, cpxValue, cpxNewValue, false);
					} else {
						Object cpxNewValue;
						// A DB-ignored complex value is cloned without clearing its primary key.
						if (cpx.isDbIgnore()) {
							cpxNewValue = copySubData(dt, cpx, cpxType, cpxValue, false);
						} else {
							cpxNewValue = copySubData(dt, cpx, cpxType, cpxValue, isClearPrimaryKeyValue);
						}
						cpx.setValue(newEntity, cpxNewValue);
					}
				}
			}
		}

		for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(isOnlyDbProperty)) {
			IDataEntityProperty dpOldProp = null;
			RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
			TryGetOldProperty(colp, dtOld, oldPropRef);
			dpOldProp = oldPropRef.argvalue;

			Object colpValue = (dpOldProp == null) ? null : dpOldProp.getValue(dataEntity);

			// A collection missing from the source type, or holding null, is skipped.
			if ((colp == null) || (colpValue == null))
				continue;

			Iterable<?> colpListValue = (colpValue instanceof Iterable<?>) ? (Iterable<?>) colpValue : null;

			if (colpListValue == null) {
				EntityTracer.addLocaleTag(SPAN_PARAM_ERRPROP, colp.getName());
				throw new ORMDesignException(ERROR_CODE, ResManager.loadKDString("哦，真不幸，集合的属性返回值不支持枚举。",
						"CloneUtils_1", BOS_DATAENTITY));
			}

			// The stored value of a DynamicObject is set to null first, so the value read below is
			// whatever the target yields without it.
			if (newEntity instanceof DynamicObject) {
				((DynamicObject) newEntity).getDataStorage().setLocalValue(colp, null);
			}

			Object colpNewValue = colp.getValue(newEntity);

			if (colpNewValue == null) {
				if (colp.getReadOnly()) {
					EntityTracer.addLocaleTag(SPAN_PARAM_ERRPROP, colp.getName());
					throw new ORMDesignException(ERROR_CODE, ResManager.loadKDString("哦，真不幸，集合的属性返回值为null。",
							"CloneUtils_2", BOS_DATAENTITY));
				}

				// The target gets a fresh instance of the declared collection type.
				colpNewValue = TypesContainer.createInstance(colp.getPropertyType());
				colp.setValue(newEntity, colpNewValue);
			}

			List<Object> colpNewListValue = (colpNewValue instanceof List<?>) ? (List<Object>) colpNewValue : null;

			if (colpNewListValue == null) {
				EntityTracer.addLocaleTag(SPAN_PARAM_ERRPROP, colp.getName());
				throw new ORMDesignException(ERROR_CODE, ResManager.loadKDString("哦，真不幸，集合的属性返回值不支持IList。",
						"CloneUtils_3", BOS_DATAENTITY));
			}

			// The list is cleared so that it holds only the cloned items.
			colpNewListValue.clear();

			for (Object item : colpListValue) {

				IDataEntityBase itemAsEntity = (item instanceof IDataEntityBase) ? (IDataEntityBase) item : null;
				IDataEntityType itemType = null;

				// The item type comes from the item itself when it is an entity, and from the
				// declared item type otherwise.
				if (itemAsEntity == null) {
					itemType = colp.getItemType();
				} else {
					itemType = itemAsEntity.getDataEntityType();
				}

				colpNewListValue.add(copySubData(dt, colp, itemType, item, isClearPrimaryKeyValue));
			}
		}
		// Multilingual values are copied on both paths, including the storage-clone shortcut.
		copyGLData2Entity(dt, dtOld, newEntity, dataEntity);
	}

	private void copySubData(IDataEntityType parentType, IDataEntityProperty parentProp, IDataEntityType dt,
			Object dataEntity, Object newEntity, boolean clearPrimaryKeyValue) {
		try {
			CopyData(dt, dataEntity, newEntity, clearPrimaryKeyValue);
		} catch (RuntimeException e) {
			// The tag key is "parentType.property" and its value is the child type's name, which
			// lets the trace show where a nested copy failed.
			EntityTracer.addLocaleTag(parentType.getName() + "." + parentProp.getName(), dt.getName());
			throw e;
		}
	}

	private Object copySubData(IDataEntityType parentType, IDataEntityProperty parentProp, IDataEntityType dt,
			Object dataEntity, boolean clearPrimaryKeyValue) {
		try {
			return clone(dt, dataEntity, clearPrimaryKeyValue);
		} catch (RuntimeException e) {
			EntityTracer.addLocaleTag(parentType.getName() + "." + parentProp.getName(), dt.getName());
			throw e;
		}
	}

	/**
	 * 将旧实体中ILocaleProperty类型属性的多语言值复制到新实体中
	 */
	private void copyGLData2Entity(IDataEntityType dt, IDataEntityType dtOld, Object newEntity, Object dataEntity) {
		for (ISimpleProperty sp : dt.getProperties().getSimpleProperties(this.isOnlyDbProperty)) {
			// Only writable ILocaleProperty properties are copied, and a non-null source value is
			// turned into a string with String.valueOf.
			if ((!sp.getReadOnly()) && (sp instanceof ILocaleProperty)) {
				IDataEntityProperty dpOldProp = null;
				RefObject<IDataEntityProperty> oldPropRef = new RefObject<IDataEntityProperty>(dpOldProp);
				TryGetOldProperty(sp, dtOld, oldPropRef);
				dpOldProp = oldPropRef.argvalue;
				if (dpOldProp != null) {
					Object glValue = dpOldProp.getValue(dataEntity);
					((ILocaleProperty) sp).setGlangValue(newEntity, (glValue == null) ? null : String.valueOf(glValue));
				}
			}
		}
	}

	private boolean TryGetOldProperty(IDataEntityProperty dp, IDataEntityType dtOldData,
			RefObject<IDataEntityProperty> dpOldProperty) {
		// The out value is cleared first, so a false result always leaves it null.
		dpOldProperty.argvalue = null;

		if ((dtOldData == null) || (dp == null)) {
			return false;
		}

		// Properties are matched by name, not ordinal, which lets types with different layouts be
		// copied.
		return dtOldData.getProperties().tryGetValue(dp.getName(), dpOldProperty);
	}
}
