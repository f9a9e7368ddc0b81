/*
 * Stores a dynamic object's field values packed into a long array, and keeps values of other types
 * in an Object array. reCalcBitPos lays out all properties of a property collection together. Long
 * and Date fields come first, then 32-bit ints two per long, then one bit per boolean plus a null
 * bit for each packed property; other types get a slot in otherData. getLocalValue and
 * setLocalValue compute that layout when a property has no position yet, then read or write by the
 * property's type.
 */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ILongDataProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

class LongDataStorage implements IDataStorage, Serializable
{
  private static final int LONGSIZE = 64;
  private static final int INTSIZE = 32;
  /**
   * Shifting a bit position right by 6 divides it by 64, giving the index into storageData.
   */
  private static final int LONGBIT = 6;
  // Single-bit masks, most significant bit first
  private static final long[] _masks = { -9223372036854775808L, 4611686018427387904L, 2305843009213693952L, 1152921504606846976L, 576460752303423488L, 288230376151711744L, 144115188075855872L, 72057594037927936L, 36028797018963968L, 18014398509481984L, 9007199254740992L, 4503599627370496L, 2251799813685248L, 1125899906842624L, 562949953421312L, 281474976710656L, 140737488355328L, 70368744177664L, 35184372088832L, 17592186044416L, 8796093022208L, 4398046511104L, 2199023255552L, 1099511627776L, 549755813888L, 274877906944L, 137438953472L, 68719476736L, 34359738368L, 17179869184L, 8589934592L, 4294967296L, 2147483648L, 1073741824L, 536870912L, 268435456L, 134217728L, 67108864L, 33554432L, 16777216L, 8388608L, 4194304L, 2097152L, 1048576L, 524288L, 262144L, 131072L, 65536L, 32768L, 16384L, 8192L, 4096L, 2048L, 1024L, 512L, 256L, 128L, 64L, 32L, 16L, 8L, 4L, 2L, 1L };
  /**
   * Bit width for each packed type; property types not in the map are kept in otherData.
   */
  private static final Map<Class<?>, Integer> bitSizeMap = new HashMap<>();

  /**
   * Packed bits: a long-width field fills a whole element, ints take its high or low half, and
   * booleans and null bits take single bits.
   */
  private long[] storageData = null;

  /**
   * Values of unpacked types, indexed by the property's bit position.
   */
  private Object[] otherData;

  /**
   * Used by the clone methods, which fill both arrays themselves.
   */
  private LongDataStorage()
  {
  }

  public LongDataStorage(DynamicObjectType dt)
  {
    init(dt.getProperties());
  }

  /**
   * Empty or missing properties leave both arrays unallocated. A layout is computed only when both
   * sizes are still zero; the long array always gets one extra element, so 100 bits give 100/64+1
   * = 2 longs.
   */
  private void init(DataEntityPropertyCollection properties) {
    if ((properties == null) || (properties.size() == 0))
      return;
    if ((properties.getBitSize() == 0) && (properties.getOtherSize() == 0)) {
      reCalcBitPos(properties);
    }
    this.storageData = new long[(properties.getBitSize() >> LONGBIT) + 1];
    this.otherData = new Object[properties.getOtherSize()];
  }

  /**
   * A null value clears the null bit, and a present value sets it.
   */
  private void setNullBit(int nullBit, boolean flag) {
    setBoolean(nullBit, !flag);
  }

  /**
   * True when the null bit is clear, so a packed property with a null bit reads as null until a
   * value is written.
   */
  private boolean getNullBit(int nullBit) {
    int pos = nullBit >> LONGBIT;
    int offSet = nullBit % LONGSIZE;
    return (this.storageData[pos] & _masks[offSet]) != _masks[offSet];
  }

  /**
   * Example: bit 98 lands in element 1 at offset 34.
   */
  private void setBoolean(int bitPos, boolean data) {
    int pos = bitPos >> LONGBIT;
    int offset = bitPos % LONGSIZE;
    if (data)
      this.storageData[pos] |= _masks[offset];
    else
      this.storageData[pos] &= ~_masks[offset];
  }

  @Override
  public Object getLocalValue(IDataEntityProperty property)
  {
    ILongDataProperty longDataProperty = (ILongDataProperty)property;
    int bitPos = longDataProperty.getBitPos();
    // A negative position means no layout yet, so all properties of the owning type are laid out
    // again.
    if (bitPos < 0) {
      reCalcBitPos(property.getParent().getProperties());
      bitPos = longDataProperty.getBitPos();
    }
    int nullBit = longDataProperty.getNullBit();
    if ((nullBit >= 0) && (getNullBit(nullBit))) {
      return null;
    }
    Class propertyType = property.getPropertyType();

    if ((propertyType == Boolean.class) || (propertyType == Boolean.TYPE)) {
      int pos = bitPos >> LONGBIT;
      int offSet = bitPos % LONGSIZE;
      return (this.storageData[pos] & _masks[offSet]) == _masks[offSet] ? Boolean.TRUE : Boolean.FALSE;
    }if ((propertyType == Long.class) || (propertyType == Long.TYPE)) {
      // Long and Date fields start on a multiple of 64, so they use the whole element.
      int pos = bitPos >> LONGBIT;
      return Long.valueOf(this.storageData[pos]);
    }if ((propertyType == Integer.class) || (propertyType == Integer.TYPE)) {
      int pos = bitPos >> LONGBIT;
      int offset = bitPos % LONGSIZE;
      // Offset 0 is the high half, read with an unsigned shift; offset 32 is the low half, taken
      // by the narrowing cast.
      if (offset == 0)
        return Integer.valueOf((int)(this.storageData[pos] >>> INTSIZE));
      return Integer.valueOf((int)this.storageData[pos]);
    }
    if (propertyType == Date.class)
    {
      long lValue = this.storageData[(bitPos >> LONGBIT)];
      return new Date(lValue);
    }
    // For unpacked types the bit position is the otherData index.
    return this.otherData[bitPos];
  }

  @Override
  public void setLocalValue(IDataEntityProperty property, Object value)
  {
    ILongDataProperty longDataProperty = (ILongDataProperty)property;
    int bitPos = longDataProperty.getBitPos();
    if (bitPos < 0) {
      reCalcBitPos(property.getParent().getProperties());
      bitPos = longDataProperty.getBitPos();
    }
    int nullBit = longDataProperty.getNullBit();
    // A null value only clears the null bit and leaves the stored bits as they were. When this
    // branch is skipped, a null for a packed type fails unboxing with NullPointerException, and a
    // value of the wrong class fails the cast.
    if (nullBit > 0) {
      if (value == null) {
        setNullBit(nullBit, true);
        return;
      }
      setNullBit(nullBit, false);
    }
    Class propertyType = property.getPropertyType();

    if ((propertyType == Boolean.class) || (propertyType == Boolean.TYPE)) {
      setBoolean(bitPos, ((Boolean)value).booleanValue());
    }
    else if ((propertyType == Long.class) || (propertyType == Long.TYPE)) {
      this.storageData[(bitPos >> LONGBIT)] = ((Long)value).longValue();
    }
    else if ((propertyType == Integer.class) || (propertyType == Integer.TYPE)) {
      int pos = bitPos >> LONGBIT;
      int offset = bitPos % LONGSIZE;
      int i = ((Integer)value).intValue();
      // Two ints share one long: offset 0 is the high half, offset 32 the low half
      if (offset == 0) {
        this.storageData[pos] = this.storageData[pos] & 0xffffffffL | (long) i << INTSIZE;
      } else {
        // Masking the int keeps a negative value's sign extension from overwriting the high half.
        this.storageData[pos] = this.storageData[pos] & ~0xffffffffL | (i & 0xffffffffL);
      }
    } else if (propertyType == Date.class) {
      // Dates are kept as epoch milliseconds.
      this.storageData[(bitPos >> LONGBIT)] = ((Date)value).getTime();
    }
    else
      this.otherData[bitPos] = value;
  }

  /**
   * Example with properties Long, Integer, Boolean, String in that order: Long is at bit 0 and
   * Integer at 64 (the high half of element 1). The third pass gives null bits 96 and 97, then the
   * Boolean bit 98 with null bit 99, for a bit size of 100. String gets otherData slot 0 and no
   * null bit.
   */
  private void reCalcBitPos(DataEntityPropertyCollection collection)
  {
    int bitCount = 0;
    int otherCount = 0;

    // First pass: unpacked types get consecutive otherData slots and no null bit, and 64-bit types
    // take whole longs first, so the ints placed next start on a long boundary.
    for (IDataEntityProperty property : collection) {
      ILongDataProperty prop = (ILongDataProperty)property;
      Integer size = bitSizeMap.get(property.getPropertyType());
      if (size == null) {
        prop.setBitPos(otherCount);
        prop.setNullBit(-1);
        otherCount++;
      }
      else if (size.intValue() % LONGSIZE == 0)
      {
        prop.setBitPos(bitCount);
        bitCount += size.intValue();
      }
    }

    // Second pass: ints follow, two per long.
    for (IDataEntityProperty property : collection) {
      ILongDataProperty prop = (ILongDataProperty)property;
      Integer size = bitSizeMap.get(property.getPropertyType());
      if ((size == null) || (size.intValue() != INTSIZE))
        continue;
      prop.setBitPos(bitCount);
      bitCount += size.intValue();
    }

    // Third pass: each boolean gets its value bit followed by its null bit; other packed types get
    // only a null bit.
    for (IDataEntityProperty property : collection) {
      ILongDataProperty prop = (ILongDataProperty)property;
      Integer size = bitSizeMap.get(property.getPropertyType());
      if (size == null)
        continue;
      if (size.intValue() == 1) {
        prop.setBitPos(bitCount);
        bitCount++;
      }
      prop.setNullBit(bitCount);
      bitCount++;
    }

    collection.setBitSize(bitCount);
    collection.setOtherSize(otherCount);
  }

  /**
   * The copy sets ILocaleValue entries to null; other otherData entries are shared with this
   * instance.
   */
  @Override
  public IDataStorage memberClone() {
    long[] newValues = new long[this.storageData.length];
    System.arraycopy(this.storageData, 0, newValues, 0, this.storageData.length);
    Object[] newOtherData = new Object[this.otherData.length];
    System.arraycopy(this.otherData, 0, newOtherData, 0, this.otherData.length);
    for (int i = 0; i < newOtherData.length; i++) {
      if (!(newOtherData[i] instanceof ILocaleValue))
        continue;
      newOtherData[i] = null;
    }
    LongDataStorage longDataStorage = new LongDataStorage();
    longDataStorage.storageData = newValues;
    longDataStorage.otherData = newOtherData;
    return longDataStorage;
  }

  /**
   * The new instance gets its own copies of the arrays, so writes through one leave the other as
   * it was.
   */
  @Override
  public LongDataStorage clone() {
    LongDataStorage longDataStorage = new LongDataStorage();
    longDataStorage.storageData = this.storageData.clone();
    longDataStorage.otherData = this.otherData.clone();
    return longDataStorage;
  }

  @Override
  public String toString() {
    // Prints the number of longs and the unpacked values.
    return this.storageData.length + " " + Arrays.asList(this.otherData);
  }

  static
  {
    bitSizeMap.put(Boolean.class, Integer.valueOf(1));
    bitSizeMap.put(Boolean.TYPE, Integer.valueOf(1));
    bitSizeMap.put(Integer.class, Integer.valueOf(INTSIZE));
    bitSizeMap.put(Integer.TYPE, Integer.valueOf(INTSIZE));
    bitSizeMap.put(Long.class, Integer.valueOf(LONGSIZE));
    bitSizeMap.put(Long.TYPE, Integer.valueOf(LONGSIZE));
    bitSizeMap.put(Date.class, Integer.valueOf(LONGSIZE));
  }
}
