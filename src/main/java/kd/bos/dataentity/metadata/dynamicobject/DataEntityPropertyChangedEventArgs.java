package kd.bos.dataentity.metadata.dynamicobject;

import java.beans.PropertyChangeEvent;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The change of a property's value on an entity, the event's source.
 */
public class DataEntityPropertyChangedEventArgs extends PropertyChangeEvent {

    private static final long serialVersionUID = 4327911768526853441L;

    /**
     * Transient: after the event is serialized and read back this is null, while the property name
     * kept by PropertyChangeEvent survives.
     */
    private final transient IDataEntityProperty property;
    private boolean isErrorRaise;

    public DataEntityPropertyChangedEventArgs(IDataEntityProperty property, Object dataEntity, Object oldValue,
            Object newValue) {
        super(dataEntity, property.getName(), oldValue, newValue);
        this.property = property;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    /**
     * True when the change failed; such a change is not marked dirty.
     */
    public boolean getIsErrorRaise() {
        return isErrorRaise;
    }

    public void setIsErrorRaise(boolean isErrorRaise) {
        this.isErrorRaise = isErrorRaise;
    }
}
