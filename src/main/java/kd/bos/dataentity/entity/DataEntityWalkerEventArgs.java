/*
 * Walks a tree of data entities level by level, one batch per entity type. The public
 * DataEntityWalker checks its arguments, copies the entities into a list and starts the recursion
 * with a root PropertyStockNode. Each recursive call wraps the current batch in one of these event
 * objects, passes it to the callback, then recurses into complex properties (grouped by property
 * and entity type) and collection properties (items of all parents pooled). The PropertyStockNode
 * chain records the property path from the root and is turned into a dotted path when a runtime
 * exception is tagged through EntityTracer. With onlyDbProperty set, types marked as ignored by
 * the database are skipped along with their subtrees.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.IDataEntityBinder;
import kd.bos.dataentity.trace.EntityTracer;

/**
 * description: 数据实体类型的遍历算法实现
 *
 */
public final class DataEntityWalkerEventArgs extends EventObject{
	private static final long serialVersionUID = -1310202937538372735L;
	private static final String ERROR_CODE = "??????";
	private static final String BOS_DATAENTITY = "bos-dataentity";
	
	private int count;
    public int getCount()
    {
        return count;
    }
    private void setCount(int value)
    {
        count = value;
    }

    private Iterable<Object> dataEntities;
    public Iterable<Object> getDataEntities()
    {
        return dataEntities;
    }
    private void setDataEntities(Iterable<Object> value){
        dataEntities = value;
    }

    public Object[] toArray(){
        // The cast holds for events built by the walker, which always stores a List.
        return ((List) this.dataEntities).toArray();
    }

    private IDataEntityType dataEntityType;

    public IDataEntityType getDataEntityType()
    {
        return dataEntityType;
    }
    private void setDataEntityType(IDataEntityType value){
        dataEntityType = value;
    }

    private PropertyStockNode propertyStock;

    public PropertyStockNode getPropertyStock()
    {
        return propertyStock;
    }
    private void setPropertyStock(PropertyStockNode value){
        propertyStock = value;
    }    

    /**
     * The walker passes the entity batch as the event source as well.
     */
    public DataEntityWalkerEventArgs(Object source){
        super(source);
    }

    /**
     * 数据实体树遍历器
     * @param dataEntities 包含在集合中的一棵分离的数据实体树
     * @param dt 数据实体树的类型
     * @param callback 在树的每个子树都会调用的回调函数
     * @param onlyDbProperty 是否只遍历数据库属性
     */
    public static void DataEntityWalker(Collection<? extends Object> dataEntities, IDataEntityType dt, DataEntityWalkerListner callback , boolean onlyDbProperty){
        //参数验证
        if(dataEntities == null) {
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体dataEntities不能为空！",
							"DataEntityWalkerEventArgs_0", BOS_DATAENTITY));
		}
        if(dt == null){
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:实体类型dt不能为空！",
							"DataEntityWalkerEventArgs_1", BOS_DATAENTITY));
		}
        if(callback == null){
			throw new ORMArgInvalidException(ERROR_CODE,
					ResManager.loadKDString("构造搜索器DataEntityWalker失败,构造参数:回调函数callback不能为空！",
							"DataEntityWalkerEventArgs_2", BOS_DATAENTITY));
		}

        // Copying into an ArrayList gives the recursion a List, which toArray depends on.
        List<Object> list = new ArrayList<>();
        list.addAll(dataEntities);
        // The root node carries only the root type; child nodes are chained from it.
        PropertyStockNode propertyStack = new PropertyStockNode(dt);
        DataEntityWalker(list,dt,callback,propertyStack, onlyDbProperty);
    }
    
    private static void DataEntityWalker(List<Object> dataEntities, IDataEntityType dt, DataEntityWalkerListner callback ,PropertyStockNode propertyStack, boolean onlyDbProperty){    
    	// An empty batch ends this branch, so the callback never receives an event with a count of
    	// 0 from the walker.
    	if(dataEntities.size() == 0){
			return;
    	}

    	if(onlyDbProperty) {
    		// Returning here skips the callback for this type and for everything beneath it.
    		if(dt.isDbIgnore()) {
    			return;
    		}
    	}
    	PropertyStockNode nextPropStock = null;

        try {
            DataEntityWalkerEventArgs e = new DataEntityWalkerEventArgs(dataEntities);
            e.setCount(dataEntities.size());
            e.setDataEntities(dataEntities);
            e.setDataEntityType(dt);
            e.setPropertyStock(propertyStack);

            // The callback runs before any children are walked, so a parent batch is always
            // reported before its descendants.
            callback.callback(e);

            for (IComplexProperty cpx : dt.getProperties().getComplexProperties(onlyDbProperty)) {
                // Each map key pairs the complex property with an entity type, and each group is
                // walked as that type with its own path node.
                Map<Tuple<IComplexProperty, IDataEntityType>, List<Object>> groups = cpx.getDataEntityWalkerItems(dataEntities);

                for (Map.Entry<Tuple<IComplexProperty, IDataEntityType>, List<Object>> group : groups.entrySet()) {
                    nextPropStock = propertyStack.CreateNextNode(group.getKey().item1, group.getKey().item2);
                    DataEntityWalker(group.getValue(), group.getKey().item2, callback, nextPropStock, onlyDbProperty);
                }
            }

            for (ICollectionProperty colp : dt.getProperties().getCollectionProperties(onlyDbProperty)) {
                // One path node per collection property, shared by the pooled items of all
                // parents.
                nextPropStock = propertyStack.CreateNextNode(colp);

                List<Object> items = new ArrayList<>();
                for (Object item : dataEntities) {
                	// Items of every parent go into one batch: two parents holding 3 and 4 rows
                	// give a single child event with count 7.
                	items.addAll((Collection) colp.getValue(item));
                }
                DataEntityWalker(items, colp.getItemType(), callback, nextPropStock, onlyDbProperty);
            }
        }
        catch(RuntimeException e){
            // Every recursive frame has this handler, so a RuntimeException thrown deep in the
            // tree passes through each ancestor's handler on the way out, adding tags under each
            // level's path.
            String propPath = getPropertyPath(propertyStack);
            EntityTracer.addLocaleTag(propPath + ".dt",dt);
            EntityTracer.addLocaleTag(propPath + ".datas",dataEntities);
            EntityTracer.throwException(e);
            // Ends the handler with a throw even if EntityTracer.throwException returns normally.
            throw e;
        }
    }

    /**
     * Builds the path from the root: the root node gives its type name, each later node appends
     * its property name or, without one, its type name, e.g. "Order.entries"; nodes without a type
     * use their own getPropertyPath.
     */
    private static String getPropertyPath(PropertyStockNode propStock){
        if(propStock == null){
            return "none";
        }
        if(propStock.DataEntityType != null){
            if (propStock.Previous == null){
                return propStock.DataEntityType.getName();
            }
            else{
                if(propStock.Property != null){
                    return getPropertyPath(propStock.Previous) + "." + propStock.Property.getName();
                }
                else{
                    return getPropertyPath(propStock.Previous) + "." + propStock.DataEntityType.getName();
                }
            }
        }
        else {
            return propStock.getPropertyPath();
        }
    }

    /**
     * Always serializes DynamicLocaleProperty values whatever the option says, and leaves every
     * other property to the interface's default rule.
     */
    static class DataEntityBinder implements IDataEntityBinder{

		@Override
		public boolean isSerializProperty(IDataEntityProperty prop, DataEntitySerializerOption option) {
			if(prop instanceof DynamicLocaleProperty){
				return true;
			}
			return IDataEntityBinder.super.isSerializProperty(prop, option);
		}
    	
    }
   
}
