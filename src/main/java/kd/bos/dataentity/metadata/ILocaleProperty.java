package kd.bos.dataentity.metadata;

/**
 * A property with a text per language.
 */
public interface ILocaleProperty extends IDataEntityProperty {

    /**
     * Sets the general-language value of the entity.
     */
    void setGlangValue(Object dataEntity, Object value);
}
