package kd.bos.dataentity;

import java.util.ArrayList;

import kd.bos.dataentity.exception.OrmException;

/**
 * Creates instances of the types the entity layer only knows by class or by name.
 */
public final class TypesContainer {

    private TypesContainer() {
    }

    /**
     * An empty instance of the class; a list interface gets an {@link ArrayList}.
     */
    @SuppressWarnings("unchecked")
    public static <T> T createInstance(Class<T> type) {
        // Covers only an interface that ArrayList implements, such as List or Collection; any
        // other interface fails in newInstance.
        if (type.isInterface() && type.isAssignableFrom(ArrayList.class)) {
            return (T) new ArrayList<Object>();
        }
        try {
            // Needs an accessible no-argument constructor; a failure becomes an OrmException
            // carrying only the cause's text.
            return type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new OrmException("TypesContainer.createInstance", e.toString());
        }
    }

    public static Object createInstance(String className) {
        try {
            // An unknown class name ends in an OrmException too.
            return createInstance(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new OrmException("TypesContainer.createInstance", e.toString());
        }
    }
}
