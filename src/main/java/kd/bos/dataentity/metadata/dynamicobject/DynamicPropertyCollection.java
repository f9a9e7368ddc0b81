/*
 * Holds the property list of a dynamic type and makes every structural change ask the owning
 * type's checkUnmodifiable first. Appending with add(property) gives the descriptor an ordinal
 * equal to the current size and makes the owner its parent. When the descriptor is already placed
 * in another type that is frozen somewhere up its chain, add may clone it first so the frozen
 * original is not re-parented. A collection without an owner instead adopts the added property's
 * own parent as its owner. Cloning on add is controlled by a system property that defaults to
 * true.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.script.annotations.KSObject;
import kd.sdk.annotation.SdkPublic;

/**
 * 动态实体字段列表
 */
@KSObject
@SdkPublic
public class DynamicPropertyCollection extends DataEntityPropertyCollection implements Serializable {
    private static final Log logger = LogFactory.getLog(DynamicPropertyCollection.class);
    private static final String DATAENTITY_CLONEUNMODIFIABLEPROP = "dataentity.cloneunmodifiableprop.enable";
    private static final long serialVersionUID = 4119995315629584161L;
    
    public DynamicPropertyCollection() {
        super();
    }
    
    public DynamicPropertyCollection(List<IDataEntityProperty> list, IDataEntityType owner) {
        super(list, owner, true);
    }
    
    /**
     * Decides on cloning before re-parenting, so a clone gets the new parent and ordinal. If
     * cloning throws, the error is logged and the original descriptor is used.
     */
    @Override
    public boolean add(IDataEntityProperty property) {
        int newOrdinal = this.size();

        DynamicProperty prop = (DynamicProperty) property;

        if (this.getParent() != null) {
            if (this.addWithClone(prop)) {
                try {
                    prop = (DynamicProperty) property.clone();
                    // Each successful clone is logged at error level with a stack trace, showing
                    // where the shared descriptor was added.
                    logger.error(String.format(
                            "##DynamicPropertyCollection.add Warnning##, srcProp : %s ,clonedProp : %s",
                            property.toPlainString(), prop.toPlainString()),
                            new RuntimeException("##DynamicPropertyCollection.add Warnning##"));
                } catch (Throwable e) {
                    logger.error(
                            String.format(
                                    "DynamicPropertyCollection.add(prop) error, originProp:%s ; curOwner: %s",
                                    prop.toPlainString(),
                                    owner == null ? "" : owner.getExtendName()),
                            e);
                }
            }
            this.getParent().checkUnmodifiable();
            prop.setParent(this.getParent());
        } else {
            // With no owner, the collection takes the property's parent as its owner, and only
            // that source type is checked for being frozen.
            owner = prop.getParent();
            IDataEntityType srcOwner = prop.getParent();
            if (srcOwner != null) {
                srcOwner.checkUnmodifiable();
            }
        }
        // Assigns the field directly, bypassing setOrdinal's logging. For example, adding to a
        // list of 3 gives ordinal 3.
        prop._ordinal = newOrdinal;
        return super.add(prop);
    }

    /**
     * Clones only when all of these hold: cloning is enabled, the ordinal would change, the
     * descriptor was placed before (ordinal not -1), it belongs to a different type and is a real
     * member of that type's list, and either this owner or the descriptor's parent chain is
     * frozen.
     */
    private boolean addWithClone(DynamicProperty prop) {

        if (!this.enableCloneWhenAddprop()) {
            return false;
        }

        int oldOrdinal = prop.getOrdinal();
        int newOrdinal = this.size();

        // 序号未变化
        if (newOrdinal == oldOrdinal) {
            return false;
        }

        // 场景1： 新字段ordinal为-1，此时属于新加的，
        if (oldOrdinal == DynamicProperty.DEFAULTORDINAL) {
            return false;
        }

        // 场景2： 字段没有父实体
        if (prop.getParent() == null) {
            return false;
        }

        // 场景3：原来的字段和自己在同一个字段集合里
        if (this.getParent() == prop.getParent()) {
            return false;
        }
        
        // 场景4：字段不在其父实体的字段列表中（克隆出来的）
        if (prop.isFromClone()) {
            return false;
        }

        // 其他
        if (!isUnmodifiable(owner, 20) && !isUnmodifiable(prop.getParent(), 20)) {
            return false;
        }

        return true;
    }

    /**
     * 递归判断是否是unmodifiable，递归要限制极限条件
     * 
     * @param parent
     *            父容器
     * @param maxLv
     *            最大递归层次，负数为停止
     * @return 父容器或其上级是否不可修改
     */
    private boolean isUnmodifiable(IDataEntityType parent, int maxLv) {
        if (parent == null) {
            return false;
        }

        if (parent.isUnmodifiable()) {
            return true;
        }

        if (maxLv < 0) {
            return false;
        }

        return isUnmodifiable(parent.getParent(), --maxLv);
    }

    private boolean enableCloneWhenAddprop() {
        // Read on every add. A missing property means true, and any value other than "true"
        // (case-insensitive) disables cloning.
        return Boolean.parseBoolean(System.getProperty(DATAENTITY_CLONEUNMODIFIABLEPROP, "true"));
    }

    /**
     * Each mutator below runs the owner's checkUnmodifiable first. A collection without an owner
     * changes freely, and unlike add(property), these methods set neither ordinal nor parent.
     */
    @Override
    public boolean remove(Object element) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.remove(element);
    }

    @Override
    public IDataEntityProperty remove(int index) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.remove(index);
    }

    @Override
    public void add(int index, IDataEntityProperty element) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        super.add(index, element);
    }

    @Override
    public boolean addAll(Collection<? extends IDataEntityProperty> c) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends IDataEntityProperty> c) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.addAll(index, c);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.removeAll(c);
    }

    @Override
    public boolean removeIf(Predicate<? super IDataEntityProperty> filter) {
        if (this.getParent() != null) {
            this.getParent().checkUnmodifiable();
        }
        return super.removeIf(filter);
    }
}
