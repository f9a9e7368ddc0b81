package kd.bos.dataentity.metadata;

/**
 * A property's place in the packed long storage; -1 means not assigned yet.
 */
public interface ILongDataProperty {

    int getBitPos();

    void setBitPos(int bitPos);

    int getNullBit();

    void setNullBit(int nullBit);
}
