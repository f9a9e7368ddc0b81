/*
 * Holds an ordered list of DynamicObject rows that belong to a parent entity, and checks that each
 * added row has the collection's row type. When the collection holds more than 200,000 rows, it
 * refuses adds if the JVM heap is running low. A row loaded from the database is recorded in a
 * delete list when removed or cleared, and the root entity is flagged as having removed items.
 * Insert and update lists are built from each row's state. Paging values are kept in the parent's
 * state under the row type's name, and fetchEntryRows loads a page through a shared entry reader.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTracer;
import kd.bos.script.annotations.KSMethod;
import kd.bos.util.JVMMemoryUsage;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class DynamicObjectCollection extends DataEntityCollection<DynamicObject> implements Serializable {
	private static final long serialVersionUID = 6104399182398478008L;
	private static final String ERROR_CODE = "??????";
	private static final String BOS_DATAENTITY = "bos-dataentity";
	private static final String SPAN_TYPE_DATACOLL = "DynamicObjectCollection";
	private static final String SPAN_TAG_DT = "dt.name";
	private static final String PARAM_ROWS_SIZE = "rows.size";
	private static final String SPAN_LTAG_ROOTDATAENTITY = "rootDataEntity";
	private static final String SPAN_LTAG_DT = "dt";
	private static final String SPAN_LTAG_ENTRY_ROWS = "entry.rows";
	private static final String PARAM_ROWINDEX = "rowIndex";
	private static final String PARAM_OBJ = "obj";
	/**
	 * Rows that were loaded from the database and then removed or cleared; created lazily by
	 * getDeleteRows and only appended to by this class.
	 */
	private List<DynamicObject> deleteRows;
	/**
	 * Row type that every added item must match by name and extend name; null only after the
	 * no-argument constructor, until the first add takes the item's type.
	 */
	private DynamicObjectType dt;
	/**
	 * Cached dotted type path built by getDTFullName and used in trace tags.
	 */
	private String dtFullName;
	/**
	 * True while fetchEntryRows runs; clear and recordClearAction then skip recording deleted
	 * rows.
	 */
	private boolean isInitializing = false;
	/**
	 * Time in milliseconds of the last heap estimate taken in add.
	 */
	private long memoryStatsTime;
	/**
	 * Rows the last heap estimate says still fit; add counts it down by one per row and estimates
	 * again when it reaches zero.
	 */
	private long mayBeAddedRows = 0L;
	/**
	 * Shared by all instances; created on first use by getEntryReader.
	 */
	private static IEntryReader entryReader;
	/**
	 * Heap thresholds in megabytes, compared with JVMMemoryUsage.getLeftMemory_MB.
	 */
	private static final long reservedMinMemory = 20L;
	private static final long reservedMemory = 50L;
	private static final long reservedMaybeObjectMaxSize = 1024L;

	/**
	 * Leaves dt and parent unset; the first add takes both from the added row.
	 */
	public DynamicObjectCollection() {
	}

	/**
	 * Throws ORMArgInvalidException when dt is null, so both typed constructors give a collection
	 * with a row type.
	 */
	public DynamicObjectCollection(DynamicObjectType dt, Object parent) {
		super(parent);
		if (dt == null) {
			throw new ORMArgInvalidException(ERROR_CODE, ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！",
					"DynamicObjectCollection_0", BOS_DATAENTITY));
		}
		this.dt = dt;
	}

	public DynamicObjectCollection(DynamicObjectType dynamicItemPropertyType, Object parent,
			List<DynamicObject> list) {
		super(parent, list);
		if (dynamicItemPropertyType == null) {
			throw new ORMArgInvalidException(ERROR_CODE, ResManager.loadKDString("构造实体集合DynamicObjectCollection失败，构造参数:明细类型dynamicItemPropertyType不能为空！",
					"DynamicObjectCollection_0", BOS_DATAENTITY));
		}
		this.dt = dynamicItemPropertyType;
	}

	@Deprecated
	public final DynamicObjectType getDynamicCollectionItemPropertyType() {
		return getDynamicObjectType();
	}

	@KSMethod
	public final DynamicObjectType getDynamicObjectType() {
		return this.dt;
	}

	@KSMethod
	public DynamicObject addNew() {
		DynamicObject item = (DynamicObject) this.dt.createInstance();
		super.add(item);
		return item;
	}

	@Override
	@KSMethod
	public void add(int index, DynamicObject item) {
		// The span is closed as soon as its tags are set, so it only records the call and its
		// arguments.
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "add",
					new EntityTraceHint(false))) {
				addCommonTag(span);
				span.addTag(PARAM_ROWINDEX, String.valueOf(index));
				span.addLocaleTag(PARAM_OBJ, item);
			}
		}

		if (this.dt != null) {
			// Rows match only when both the type name and the extend name are equal; a mismatch is
			// reported on a trace span and then thrown.
			if ((!this.dt.getName().equals(item.getDynamicObjectType().getName()))
					|| (!this.dt.getExtendName().equals(item.getDynamicObjectType().getExtendName()))) {
				try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "add", new EntityTraceHint(false))) {
					ORMArgInvalidException e = new ORMArgInvalidException(ERROR_CODE,
							ResManager.loadKDString("添加行到DynamicObjectCollection失败，数据行类型与集合类型不匹配！",
									"DynamicObjectCollection_1", BOS_DATAENTITY));

					span.addLocaleTag("this.dt", this.dt);
					span.addLocaleTag("item.dt", item.getDataEntityType());
					span.throwException(e);
					throw e;
				}
			}
			// Large collections: periodically re-estimate how many more rows fit into the remaining heap
			if (size() > 200000) {
				long rowLength = this.dt.getEstimatedRowLen() + 20L;
				// The re-check interval in milliseconds grows with the estimated headroom: 100,000
				// rows of 1,020 bytes is about 97 MB, giving 9,700 ms.
				long intervalTime = this.mayBeAddedRows * rowLength / 1024L / 1024L * 100L;
				// A fresh estimate is taken when the previous one is used up or is older than that
				// interval.
				if ((this.mayBeAddedRows == 0L) || (System.currentTimeMillis() - this.memoryStatsTime > intervalTime)) {
					long leftMemory = JVMMemoryUsage.getLeftMemory_MB();
					// 20 MB stays reserved, and the rest is divided by the row length to estimate
					// how many more rows fit.
					long freeMem = (leftMemory - reservedMinMemory) * 1024L * 1024L;
					this.mayBeAddedRows = (freeMem / rowLength);
					this.memoryStatsTime = System.currentTimeMillis();
					// Example: 45 MB left and 1,020-byte rows give 25 MB / 1,020 = 25,700 rows,
					// which is under 30,000 with less than 50 MB left, so the add is refused.
					if ((leftMemory < reservedMinMemory) || ((leftMemory < reservedMemory) && (this.mayBeAddedRows < 30000L))
							|| (this.mayBeAddedRows == 0L)) {
						throw new OrmException("bos-exception",
								"DynamicObjectCollection exceed max memory limit");
					}
				}
				this.mayBeAddedRows -= 1L;
			}
		} else {
			// An untyped collection takes the first row's type and parent, and later adds are
			// checked against that type.
			this.dt = item.getDynamicObjectType();

			this.parent = item.getParent();
		}
		super.add(index, item);
	}

	@Override
	@KSMethod
	public boolean addAll(Collection<? extends DynamicObject> c) {
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "addAll", new EntityTraceHint(false))) {
				addCommonTag(span);
				span.addTag(PARAM_ROWS_SIZE, String.valueOf(c.size()));
				span.addLocaleTag(PARAM_OBJ, c);
			}
		}

		// One heap reading covers the whole batch; it throws when less than 20 MB is left, or less
		// than 50 MB with fewer than 30,000 incoming rows.
		if (size() + c.size() > 200000) {
			long leftMemory = JVMMemoryUsage.getLeftMemory_MB();
			if ((leftMemory < reservedMinMemory) || ((leftMemory < reservedMemory) && (c.size() < 30000))) {
				throw new OrmException("bos-exception",
						"DynamicObjectCollection exceed max memory limit");
			}
		}
		return super.addAll(c);
	}

	public final List<DynamicObject> getDeleteRows() {
		if (this.deleteRows == null) {
			this.deleteRows = new ArrayList<DynamicObject>();
		}
		return this.deleteRows;
	}

	/**
	 * Rows not loaded from the database count as inserts, dirty or not.
	 */
	public final List<DynamicObject> getInsertRows() {
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		for (DynamicObject o : this) {
			if (!o.getDataEntityState().getFromDatabase()) {
				rows.add(o);
			}
		}
		return rows;
	}

	/**
	 * Only rows that were loaded from the database and are also dirty count as updates.
	 */
	public final List<DynamicObject> getUpdateRows() {
		List<DynamicObject> rows = new ArrayList<DynamicObject>();
		for (DynamicObject o : this) {
			if ((o.getDataEntityState().getFromDatabase()) && (o.getDataEntityState().getDataEntityDirty())) {
				rows.add(o);
			}
		}
		return rows;
	}

	@Override
	public DynamicObject remove(int index) {
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "remove", new EntityTraceHint(false))) {
				addCommonTag(span);
				span.addTag(PARAM_ROWINDEX, String.valueOf(index));
			}
		}

		// The row is fetched before removal so that a database row can be kept in the delete list
		// and the root flagged as having removed items.
		DynamicObject o = get(index);
		if (o.getDataEntityState().getFromDatabase()) {
			getDeleteRows().add(o);
			DynamicObject root = getRootEntity();
			if (root != null) {
				root.getDataEntityState().setRemovedItems(true);
			}
		}
		reduceRowCount();
		return super.remove(index);
	}

	/**
	 * Walks up at most two levels: returns the grandparent when the parent has one, otherwise the
	 * parent, and null without a parent; a parent that is not a DynamicObject makes the cast
	 * throw.
	 */
	public DynamicObject getRootEntity() {
		DynamicObject parent = (DynamicObject) getParent();
		if (parent == null) {
			return null;
		}
		DynamicObject grandpa = (DynamicObject) parent.getParent();
		if (grandpa != null) {
			return grandpa;
		}
		return parent;
	}

	/**
	 * Same two-level walk as getRootEntity, over the row type's parent chain.
	 */
	public DynamicObjectType getRootEntityType() {
		DynamicObjectType parent = (DynamicObjectType) getDynamicObjectType().getParent();
		if (parent == null) {
			return null;
		}
		DynamicObjectType grandpa = (DynamicObjectType) parent.getParent();
		if (grandpa != null) {
			return grandpa;
		}
		return parent;
	}

	@Override
	public boolean remove(Object obj) {
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "remove", new EntityTraceHint(false))) {
				addCommonTag(span);
				span.addTag(PARAM_OBJ, "DynamicObject");
				span.addLocaleTag(PARAM_OBJ, obj);
			}
		}

		// The cast throws ClassCastException for an argument that is not a DynamicObject.
		DynamicObject o = (DynamicObject) obj;
		if (o.getDataEntityState().getFromDatabase()) {
			getDeleteRows().add(o);

			DynamicObject root = getRootEntity();
			if (root != null) {
				root.getDataEntityState().setRemovedItems(true);
			}
		}
		reduceRowCount();
		return super.remove(o);
	}

	@Override
	public void clear() {
		if (EntityTracer.isRealtime()) {
			try (EntityTraceSpan span = EntityTracer.create(SPAN_TYPE_DATACOLL, "clear", new EntityTraceHint(false))) {
				addCommonTag(span);
			}
		}

		// During initialization rows are dropped without being recorded as deletions.
		if (!this.isInitializing) {
			recordClearAction();
		}
		super.clear();
	}

	@SdkInternal
	protected void recordClearAction() {
		// Adds every row loaded from the database to the delete list; the root is flagged whenever
		// that list holds any row, including rows recorded by earlier removals.
		if (!this.isInitializing) {
			for (DynamicObject o : this) {
				if (o.getDataEntityState().getFromDatabase()) {
					getDeleteRows().add(o);
				}
			}
			if (getDeleteRows().size() > 0) {
				DynamicObject root = getRootEntity();
				if (root != null) {
					root.getDataEntityState().setRemovedItems(true);
				}
			}
		}
	}

	@SdkInternal
	protected boolean isInitializing() {
		return this.isInitializing;
	}

	/**
	 * Paging values live in the parent's state under the row type's name, so these methods need a
	 * DataEntityBase parent.
	 */
	public void setStartRowIndex(int rowIndex) {
		((DataEntityBase) getParent()).getDataEntityState().setEntryStartRowIndex(this.dt.getName(), rowIndex);
	}

	public int getStartRowIndex() {
		return ((DataEntityBase) getParent()).getDataEntityState().getEntryStartRowIndex(this.dt.getName());
	}

	public void setRowCount(int rowCount) {
		((DataEntityBase) getParent()).getDataEntityState().setEntryRowCount(this.dt.getName(), rowCount);
	}

	private void reduceRowCount() {
		// Without a parent there is no stored row count to update.
		if (getParent() == null) {
			return;
		}
		Integer rowCount = ((DataEntityBase) getParent()).getDataEntityState()
				.getEntryRowCount(this.dt.getName());
		if (rowCount != null) {
			Integer integer = rowCount;

			rowCount = Integer.valueOf(rowCount.intValue() - 1);
			setRowCount(integer.intValue());
		}
	}

	/**
	 * Total rows across all pages, adjusted for local adds and removals. Example with 120 rows at
	 * 50 per page: on the last page, starting at 100 with 19 rows held, it gives 100+19 = 119; on
	 * the first page with 49 rows held, it gives 120+49-50 = 119.
	 */
	public int getRowCount() {
		EntryInfo entryInfo = ((DataEntityBase) getParent()).getDataEntityState().getEntryInfo(this.dt.getName());
		// Without paging info, the loaded rows are the whole entry.
		if ((entryInfo == null) || (entryInfo.getRowCount() == null)) {
			return size();
		}
		if (entryInfo.getStartRowIndex() + entryInfo.getPageSize() >= entryInfo.getRowCount().intValue()) {
			return entryInfo.getStartRowIndex() + size();
		}
		return entryInfo.getRowCount().intValue() + size() - entryInfo.getPageSize();
	}

	/**
	 * Example: 120 rows at 50 per page gives 120/50+1 = 3; a page size of zero makes this and
	 * getPageIndex throw ArithmeticException.
	 */
	public int getPageCount() {
		return getRowCount() / getPageSize() + 1;
	}

	/**
	 * Example: start row 100 at 50 per page is page 3.
	 */
	public int getPageIndex() {
		return getStartRowIndex() / getPageSize() + 1;
	}

	public int getPageSize() {
		return ((DataEntityBase) getParent()).getDataEntityState().getEntryPageSize(this.dt.getName());
	}

	/**
	 * The reader is looked up by class name through TypesContainer and kept in the static field
	 * for all later calls.
	 */
	private IEntryReader getEntryReader() {
		if (entryReader == null) {
			entryReader = (IEntryReader) TypesContainer.createInstance("kd.bos.orm.dataentity.EntryReader");
		}
		return entryReader;
	}

	/**
	 * Page indexes start at 1: page 3 at 50 per page starts at row 100. isInitializing is reset
	 * even if the reader throws.
	 */
	public void fetchEntryRows(int pageIndex) {
		this.isInitializing = true;

		int startRows = (pageIndex - 1) * getPageSize();
		try {
			getEntryReader().fetchEntryRows(this, startRows, getPageSize());
		} finally {
			this.isInitializing = false;
		}
	}

	public void fetchEntryRows(int startRowIndex, int pageSize) {
		// The page size is stored in the parent's state before reading, so getPageSize below
		// returns it and later paging methods use it.
		this.isInitializing = true;

		((DataEntityBase) getParent()).getDataEntityState().setEntryPageSize(this.dt.getName(), pageSize);
		try {
			getEntryReader().fetchEntryRows(this, startRowIndex, getPageSize());
		} finally {
			this.isInitializing = false;
		}
	}

	/**
	 * Walks dt up its parent chain, putting each name in front; types head, entry, subentry give
	 * "head.entry.subentry". The result is cached on the first call.
	 */
	private String getDTFullName() {
		if (this.dtFullName == null) {
			StringBuilder sBuilder = new StringBuilder();
			IDataEntityType pdt = this.dt;
			String sp = "";
			for (; pdt != null; sp = ".") {
				sBuilder.insert(0, pdt.getName() + sp);pdt = pdt.getParent();
			}
			this.dtFullName = sBuilder.toString();
		}
		return this.dtFullName;
	}

	/**
	 * Tags shared by every trace span of this class: the full type path, the parent, the row type
	 * and the current row count.
	 */
	private void addCommonTag(EntityTraceSpan span) {
		span.addTag(SPAN_TAG_DT, getDTFullName());
		span.addLocaleTag(SPAN_LTAG_ROOTDATAENTITY, getParent());
		span.addLocaleTag(SPAN_LTAG_DT, this.dt);
		span.addLocaleTag(SPAN_LTAG_ENTRY_ROWS, size());
	}
}
