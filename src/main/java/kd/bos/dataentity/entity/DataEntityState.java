/*
 * Holds an entity's change-tracking state: an instance id, a from-database flag, a primary-key
 * snapshot set, a bit set of business-change flags, a removed-items flag and per-entry paging
 * info. Subclasses supply dirty tracking through the abstract methods. setFromDatabase(true) ties
 * these together by calling setDirty(false), clearing the removed-items flag and clearing every
 * bit in _bizChanged. Bit 0 of _bizChanged is the push-change flag and bits from 1 up mark
 * business changes by property ordinal, so isBizChanged skips bit 0 while isChanged counts it.
 * Entry paging info lives in a map keyed by entry name that is created on first write.
 */
package kd.bos.dataentity.entity;

import dm.jdbc.util.IDGenerator;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
* description: 数据实体基类的状态的抽象类型概念
*
*/
@KSObject
@SdkPublic
public abstract class DataEntityState implements Serializable {

	private static final long serialVersionUID = 3109603972951301325L;

	private  PkSnapshotSet _pkSnapshotSet;
    //数据是否来自数据库
    private  boolean _fromDatabase;
    private long _instanceId;
    /**
     * Guards setInstanceId so only its first call replaces the generated id; compareAndSet makes
     * this hold even when two threads call it at once.
     */
    private final AtomicBoolean _instanceIdSetFlag = new AtomicBoolean(false);
    //第0位是push变更标记
    protected  BitSet _bizChanged = new BitSet();
    
    /**
     * Stays null until the first setEntry call; every getter below treats null as "no info".
     */
    private Map<String,EntryInfo> entryInfos;

    protected DataEntityState(){
        // Every state gets a generated id up front, so getInstanceId has a value before
        // setInstanceId is ever called.
        this._instanceId = IDGenerator.generate();
    }
    
    @KSMethod
    public  long getInstanceId(){
        return _instanceId;
    }

    @KSMethod
    public  void setInstanceId(long instanceId){
        //实例Id只能设置一次
        if(_instanceIdSetFlag.compareAndSet(false,true)){
            this._instanceId = instanceId;
        }
    }

    @KSMethod
    public abstract void setPropertyChanged(PropertyChangeEvent e);

    @KSMethod
    public abstract boolean getDataEntityDirty();
    
    @KSMethod
    public abstract List<IDataEntityProperty> GetDirtyProperties();

    @KSMethod
    public abstract List<IDataEntityProperty> GetDirtyProperties(boolean includeNonDb);
    
    //Int64 Bit 位转的 Flags
    @KSMethod
    public abstract long[] getDirtyFlags();
    
    @KSMethod
    public abstract void setDirtyFlags(long[] value);
    
    //设实体是否为脏
    @KSMethod
    public abstract void setDirty(boolean value);

    //设置实体属性是否为脏
    public void setDirty(ISimpleProperty p, boolean value){
    	
    }
    
    public final PkSnapshotSet getPkSnapshotSet()
    {
        return this._pkSnapshotSet;
    }

    @KSMethod
    public final void setPkSnapshotSet(PkSnapshotSet value)
    {
        this._pkSnapshotSet = value;
    }

    @KSMethod
    public final boolean getFromDatabase()
    {
        return this._fromDatabase;
    }

    @KSMethod
    public final void setFromDatabase(boolean value)
    {
        this._fromDatabase = value;

        // Only a true value resets tracking; passing false changes the flag and leaves dirty,
        // removed-items and change bits as they were.
        if (this._fromDatabase)
        {
            this.setDirty(false);

            this.setRemovedItems(false);
            // length() is one past the highest set bit; because bits are cleared from the low end,
            // the highest bit stays set until the last pass, so every bit, including the push bit
            // 0, is reached.
            for(int i = 0;i < this._bizChanged.length();i++){
            	this._bizChanged.set(i,false);
            }
        }
    }

    @KSMethod
    public final void setFromDatabase(boolean value, boolean clearDirty)
    {
        this._fromDatabase = value;

        // Delegates to the one-argument overload, which clears only when value is true: (false,
        // true) sets the flag and clears nothing.
        if (clearDirty)
        {
            this.setFromDatabase(value);
        }
    }

    public Iterable<IDataEntityProperty> getBizChangedProperties(){
    	// A new empty list on every call in this class.
    	return new ArrayList<IDataEntityProperty>();
    }

    @KSMethod
    public final boolean isBizChanged(){
    	boolean changed = false;
        // Starts at 1 to skip the push bit: bits {0} give false, bits {0, 3} give true.
        for(int i = 1;i< this._bizChanged.length();i++){
        	changed = this._bizChanged.get(i)?true:changed;
        	if(changed){
        		break;
        	}
        }
        return changed;
    }

    @KSMethod
    public final void setBizChanged(boolean value){
    	if(value){
    		// A true value only marks bit 1 as a generic change marker; it does not say which
    		// property changed.
    		_bizChanged.set(1, true);
    	}else{
	        // Clears business bits from 1 up and leaves the push bit 0 untouched.
	        for(int i = 1;i< this._bizChanged.length();i++){
	        	this._bizChanged.set(i, false);
	        }
    	}
    }

    @KSMethod
    public final void setBizChanged(int propOrdinal ,boolean value) {
    	// Ordinals of 0 or below are ignored, so the push bit cannot be changed here and BitSet
    	// never sees a negative index.
    	if(propOrdinal>0) {
    		_bizChanged.set(propOrdinal, value);
    	}
    }

    public final boolean isPushChanged() {
    	return this._bizChanged.get(0);
    }

    @KSMethod
    public final void setPushChanged(boolean value){
    	this._bizChanged.set(0, value);
    }

    public final long[] getBizChangeFlags(){
        // Packs 64 bits per long, lowest bits first: bits {0, 65} give two longs, the second with
        // bit 1 set; an empty set gives an empty array.
        return this._bizChanged.toLongArray();
    }

    @KSMethod
    public final void setBizChangeFlags(long[] values){
        // Replaces the whole set, push bit included; feeding back the result of getBizChangeFlags
        // restores the same bits.
        this._bizChanged = BitSet.valueOf(values);
    }

    public final boolean isChanged(){
    	boolean changed = false;
        // Unlike isBizChanged this starts at 0, so a push-only change counts.
        for(int i = 0;i< this._bizChanged.length();i++){
        	changed = this._bizChanged.get(i)?true:changed;
        	if(changed){
        		break;
        	}
        }
        return changed;
    }
    
    /**
     * A Boolean wrapper: the setter accepts null, so getRemovedItems can return null even though
     * it starts as false.
     */
    private Boolean removedItems = false;

	@KSMethod
	public void setRemovedItems(Boolean removedItems) {
		this.removedItems = removedItems;
	}
	
	@KSMethod
	public Boolean getRemovedItems() {
		return removedItems;
	}
	
	public Map<String, EntryInfo> getEntryInfos() {
		return entryInfos;
	}

	public void setEntryInfos(Map<String, EntryInfo> entryInfos) {
		this.entryInfos = entryInfos;
	}
	
    public void setEntryStartRowIndex(String entryName, int startRowIndex) {
    	// Creates the map and the entry's EntryInfo on demand; the same lookup-or-create pattern
    	// is used by setEntryPageSize and setEntryRowCount.
    	if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setStartRowIndex(startRowIndex);
    }
    
    public int getEntryStartRowIndex(String entryName) {
    	if (entryInfos == null) {
			// Returns 0 both when nothing is known and when the entry really starts at row 0.
			return 0;
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return 0;
		}
		return entryInfo.getStartRowIndex();
    }
    
    public void setEntryPageSize(String entryName, int pageSize) {
    	if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setPageSize(pageSize);
    }
    
    Integer getEntryPageSize(String entryName) {
    	if (entryInfos == null) {
			// Unlike getEntryStartRowIndex, a missing map or entry yields null here rather than 0.
			return null;
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return null;
		}
		return entryInfo.getPageSize();
    }
    
    public void setEntryRowCount(String entryName, int rowCount) {
    	if (entryInfos == null) {
			entryInfos = new HashMap<>();
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			entryInfo = new EntryInfo();
			entryInfos.put(entryName, entryInfo);
		}
		entryInfo.setRowCount(rowCount);
    }
    
    public Integer getEntryRowCount(String entryName) {
    	if (entryInfos == null) {
			return null;
		}
    	EntryInfo entryInfo = entryInfos.get(entryName);
		if (entryInfo == null) {
			return null;
		}
		return entryInfo.getRowCount();
    }
    
    public EntryInfo getEntryInfo(String entryName) {
    	if (entryInfos == null) {
			return null;
		}
    	return entryInfos.get(entryName);
    }
    
    public boolean isSplitPage() {
    	if (getEntryInfos() == null) {
			return false;
		}
    	for(Map.Entry<String, EntryInfo> entry : getEntryInfos().entrySet()) {
    		// An entry is split when a row count is known and exceeds the page size, e.g. rowCount
    		// 120 with pageSize 50 is true; entries with a null row count are skipped.
    		if (entry.getValue().getRowCount() != null && entry.getValue().getRowCount().intValue() > entry.getValue().getPageSize()) {
				return true;
			}
    	}
    	return false;
    }
}
