package kd.bos.dataentity.metadata;

/**
 * A geographic point stored as a latitude and a longitude property.
 */
public interface IGeoPointProperty {

    IDataEntityProperty getLatitudeProperty();

    IDataEntityProperty getLongitudeProperty();
}
