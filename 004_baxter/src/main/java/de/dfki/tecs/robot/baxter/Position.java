/*
 * Holds six string fields, X, Y and Z for a left and a right side, and turns them into and back
 * from Apache Thrift messages. A field counts as set only when it is non-null, and that one rule
 * drives the copy constructor, equals, compareTo and both wire formats. read and write pick one of
 * two codecs through the schemes map, keyed by the protocol's scheme class: a tagged format that
 * writes field ids, or a compact tuple format that writes a presence bitmap. Java serialization
 * goes through the same write and read, using the compact protocol.
 */
package de.dfki.tecs.robot.baxter;

import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

public class Position implements TBase<Position, Position._Fields>, java.io.Serializable, Cloneable {
  private static final TStruct STRUCT_DESC = new TStruct("Position");

  /**
   * Each descriptor pairs a wire name with a type and a field id from 1 to 6; the standard writer
   * puts the id and type in front of each value it emits, so readers match on the id, not on the
   * name.
   */
  private static final TField X_LEFT_FIELD_DESC = new TField("X_left", TType.STRING, (short)1);
  private static final TField Y_LEFT_FIELD_DESC = new TField("Y_left", TType.STRING, (short)2);
  private static final TField Z_LEFT_FIELD_DESC = new TField("Z_left", TType.STRING, (short)3);
  private static final TField X_RIGHT_FIELD_DESC = new TField("X_right", TType.STRING, (short)4);
  private static final TField Y_RIGHT_FIELD_DESC = new TField("Y_right", TType.STRING, (short)5);
  private static final TField Z_RIGHT_FIELD_DESC = new TField("Z_right", TType.STRING, (short)6);

  /**
   * Filled once in the static block below with one factory per scheme class; read and write look
   * up their codec here by the protocol's getScheme() result.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new PositionStandardSchemeFactory());
    schemes.put(TupleScheme.class, new PositionTupleSchemeFactory());
  }

  /**
   * Public and mutable; a null here means unset, and that field is left out of both wire formats.
   */
  public String X_left; // default
  public String Y_left; // default
  public String Z_left; // default
  public String X_right; // default
  public String Y_right; // default
  public String Z_right; // default

  /** The set of fields this struct contains, along with convenience methods for finding and manipulating them. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Each constant carries the numeric id used on the wire and the name used by findByName;
     * findByThriftId's switch must list the same ids.
     */
    X_LEFT((short)1, "X_left"),
    Y_LEFT((short)2, "Y_left"),
    Z_LEFT((short)3, "Z_left"),
    X_RIGHT((short)4, "X_right"),
    Y_RIGHT((short)5, "Y_right"),
    Z_RIGHT((short)6, "Z_right");

    /**
     * Built once when the enum class loads, keyed by the wire names such as "Y_right"; lookups are
     * case-sensitive.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      // Covers every constant, so each of the six names resolves; any other name gives null from
      // findByName.
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only ids 1 through 6 map to a constant, so 0 or 7, for example, yields null and the caller
      // must handle it.
      switch(fieldId) {
        case 1: // X_LEFT
          return X_LEFT;
        case 2: // Y_LEFT
          return Y_LEFT;
        case 3: // Z_LEFT
          return Z_LEFT;
        case 4: // X_RIGHT
          return X_RIGHT;
        case 5: // Y_RIGHT
          return Y_RIGHT;
        case 6: // Z_RIGHT
          return Z_RIGHT;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      // Same lookup as findByThriftId, but an unknown id such as 9 raises IllegalArgumentException
      // instead of returning null.
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      return byName.get(name);
    }

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    @Override
    public short getThriftFieldId() {
      return _thriftId;
    }

    @Override
    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * Per-field metadata: all six entries are STRING values with DEFAULT requirement, so none is
   * required when reading or writing.
   */
  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // An EnumMap keeps the entries in declaration order, X_LEFT first and Z_RIGHT last.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.X_LEFT, new FieldMetaData("X_left", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.Y_LEFT, new FieldMetaData("Y_left", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.Z_LEFT, new FieldMetaData("Z_left", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.X_RIGHT, new FieldMetaData("X_right", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.Y_RIGHT, new FieldMetaData("Y_right", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    tmpMap.put(_Fields.Z_RIGHT, new FieldMetaData("Z_right", TFieldRequirementType.DEFAULT, 
        new FieldValueMetaData(TType.STRING)));
    // Wrapped as unmodifiable before it is published, so callers cannot change the shared map.
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    // Registers the map under Position.class, so library code can find this type's field metadata
    // from the class alone.
    FieldMetaData.addStructMetaDataMap(Position.class, metaDataMap);
  }

  /**
   * Every field starts as the empty string, not null, so a new instance counts all six as set and
   * writes all six.
   */
  public Position() {
    this.X_left = "";

    this.Y_left = "";

    this.Z_left = "";

    this.X_right = "";

    this.Y_right = "";

    this.Z_right = "";

  }

  public Position(
    String X_left,
    String Y_left,
    String Z_left,
    String X_right,
    String Y_right,
    String Z_right)
  {
    // Runs the defaults first; passing null for any argument then leaves that field unset.
    this();
    this.X_left = X_left;
    this.Y_left = Y_left;
    this.Z_left = Z_left;
    this.X_right = X_right;
    this.Y_right = Y_right;
    this.Z_right = Z_right;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public Position(Position other) {
    // This constructor does not call this(), so a field that is null in other stays null here
    // instead of becoming "". Strings are immutable, so sharing the reference is enough for a deep
    // copy.
    if (other.isSetX_left()) {
      this.X_left = other.X_left;
    }
    if (other.isSetY_left()) {
      this.Y_left = other.Y_left;
    }
    if (other.isSetZ_left()) {
      this.Z_left = other.Z_left;
    }
    if (other.isSetX_right()) {
      this.X_right = other.X_right;
    }
    if (other.isSetY_right()) {
      this.Y_right = other.Y_right;
    }
    if (other.isSetZ_right()) {
      this.Z_right = other.Z_right;
    }
  }

  /**
   * Returns a new instance through the copy constructor, so set and unset fields match the source.
   */
  public Position deepCopy() {
    return new Position(this);
  }

  @Override
  public void clear() {
    // Unlike the unset methods, clear puts back the "" defaults, so every field is set again
    // afterwards.
    this.X_left = "";

    this.Y_left = "";

    this.Z_left = "";

    this.X_right = "";

    this.Y_right = "";

    this.Z_right = "";

  }

  public String getX_left() {
    return this.X_left;
  }

  /**
   * Returns this so calls can be chained, for example new
   * Position().setX_left("1").setY_left("2").
   */
  public Position setX_left(String X_left) {
    this.X_left = X_left;
    return this;
  }

  /**
   * Makes the field null, which drops it from equals matching, from compareTo's value step and
   * from both writers.
   */
  public void unsetX_left() {
    this.X_left = null;
  }

  /** Returns true if field X_left is set (has been assigned a value) and false otherwise */
  public boolean isSetX_left() {
    // Presence means non-null only; an empty string still counts as set.
    return this.X_left != null;
  }

  /**
   * Passing true changes nothing; only false clears the field to null.
   */
  public void setX_leftIsSet(boolean value) {
    if (!value) {
      this.X_left = null;
    }
  }

  public String getY_left() {
    return this.Y_left;
  }

  public Position setY_left(String Y_left) {
    this.Y_left = Y_left;
    return this;
  }

  public void unsetY_left() {
    this.Y_left = null;
  }

  /** Returns true if field Y_left is set (has been assigned a value) and false otherwise */
  public boolean isSetY_left() {
    return this.Y_left != null;
  }

  public void setY_leftIsSet(boolean value) {
    if (!value) {
      this.Y_left = null;
    }
  }

  public String getZ_left() {
    return this.Z_left;
  }

  public Position setZ_left(String Z_left) {
    this.Z_left = Z_left;
    return this;
  }

  public void unsetZ_left() {
    this.Z_left = null;
  }

  /** Returns true if field Z_left is set (has been assigned a value) and false otherwise */
  public boolean isSetZ_left() {
    return this.Z_left != null;
  }

  public void setZ_leftIsSet(boolean value) {
    if (!value) {
      this.Z_left = null;
    }
  }

  public String getX_right() {
    return this.X_right;
  }

  public Position setX_right(String X_right) {
    this.X_right = X_right;
    return this;
  }

  public void unsetX_right() {
    this.X_right = null;
  }

  /** Returns true if field X_right is set (has been assigned a value) and false otherwise */
  public boolean isSetX_right() {
    return this.X_right != null;
  }

  public void setX_rightIsSet(boolean value) {
    if (!value) {
      this.X_right = null;
    }
  }

  public String getY_right() {
    return this.Y_right;
  }

  public Position setY_right(String Y_right) {
    this.Y_right = Y_right;
    return this;
  }

  public void unsetY_right() {
    this.Y_right = null;
  }

  /** Returns true if field Y_right is set (has been assigned a value) and false otherwise */
  public boolean isSetY_right() {
    return this.Y_right != null;
  }

  public void setY_rightIsSet(boolean value) {
    if (!value) {
      this.Y_right = null;
    }
  }

  public String getZ_right() {
    return this.Z_right;
  }

  public Position setZ_right(String Z_right) {
    this.Z_right = Z_right;
    return this;
  }

  public void unsetZ_right() {
    this.Z_right = null;
  }

  /** Returns true if field Z_right is set (has been assigned a value) and false otherwise */
  public boolean isSetZ_right() {
    return this.Z_right != null;
  }

  public void setZ_rightIsSet(boolean value) {
    if (!value) {
      this.Z_right = null;
    }
  }

  /**
   * A null value unsets the field and any other value is cast to String, so a non-String argument
   * throws ClassCastException.
   */
  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case X_LEFT:
      if (value == null) {
        unsetX_left();
      } else {
        setX_left((String)value);
      }
      break;

    case Y_LEFT:
      if (value == null) {
        unsetY_left();
      } else {
        setY_left((String)value);
      }
      break;

    case Z_LEFT:
      if (value == null) {
        unsetZ_left();
      } else {
        setZ_left((String)value);
      }
      break;

    case X_RIGHT:
      if (value == null) {
        unsetX_right();
      } else {
        setX_right((String)value);
      }
      break;

    case Y_RIGHT:
      if (value == null) {
        unsetY_right();
      } else {
        setY_right((String)value);
      }
      break;

    case Z_RIGHT:
      if (value == null) {
        unsetZ_right();
      } else {
        setZ_right((String)value);
      }
      break;

    }
  }

  /**
   * Returns the field's current value, which may be null when unset; a null field argument fails
   * in the switch with NullPointerException.
   */
  public Object getFieldValue(_Fields field) {
    switch (field) {
    case X_LEFT:
      return getX_left();

    case Y_LEFT:
      return getY_left();

    case Z_LEFT:
      return getZ_left();

    case X_RIGHT:
      return getX_right();

    case Y_RIGHT:
      return getY_right();

    case Z_RIGHT:
      return getZ_right();

    }
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // Checks for null first, so a null field gives IllegalArgumentException rather than failing
    // inside the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case X_LEFT:
      return isSetX_left();
    case Y_LEFT:
      return isSetY_left();
    case Z_LEFT:
      return isSetZ_left();
    case X_RIGHT:
      return isSetX_right();
    case Y_RIGHT:
      return isSetY_right();
    case Z_RIGHT:
      return isSetZ_right();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    // Any object that is not a Position, null included, is unequal; Position arguments go to the
    // typed overload.
    if (that == null)
      return false;
    if (that instanceof Position)
      return this.equals((Position)that);
    return false;
  }

  public boolean equals(Position that) {
    if (that == null)
      return false;

    // For each field: if both are unset the field matches; if only one is set the objects differ;
    // if both are set the strings must be equal. For example, "" and null differ, while null and
    // null match.
    boolean this_present_X_left = true && this.isSetX_left();
    boolean that_present_X_left = true && that.isSetX_left();
    if (this_present_X_left || that_present_X_left) {
      if (!(this_present_X_left && that_present_X_left))
        return false;
      if (!this.X_left.equals(that.X_left))
        return false;
    }

    boolean this_present_Y_left = true && this.isSetY_left();
    boolean that_present_Y_left = true && that.isSetY_left();
    if (this_present_Y_left || that_present_Y_left) {
      if (!(this_present_Y_left && that_present_Y_left))
        return false;
      if (!this.Y_left.equals(that.Y_left))
        return false;
    }

    boolean this_present_Z_left = true && this.isSetZ_left();
    boolean that_present_Z_left = true && that.isSetZ_left();
    if (this_present_Z_left || that_present_Z_left) {
      if (!(this_present_Z_left && that_present_Z_left))
        return false;
      if (!this.Z_left.equals(that.Z_left))
        return false;
    }

    boolean this_present_X_right = true && this.isSetX_right();
    boolean that_present_X_right = true && that.isSetX_right();
    if (this_present_X_right || that_present_X_right) {
      if (!(this_present_X_right && that_present_X_right))
        return false;
      if (!this.X_right.equals(that.X_right))
        return false;
    }

    boolean this_present_Y_right = true && this.isSetY_right();
    boolean that_present_Y_right = true && that.isSetY_right();
    if (this_present_Y_right || that_present_Y_right) {
      if (!(this_present_Y_right && that_present_Y_right))
        return false;
      if (!this.Y_right.equals(that.Y_right))
        return false;
    }

    boolean this_present_Z_right = true && this.isSetZ_right();
    boolean that_present_Z_right = true && that.isSetZ_right();
    if (this_present_Z_right || that_present_Z_right) {
      if (!(this_present_Z_right && that_present_Z_right))
        return false;
      if (!this.Z_right.equals(that.Z_right))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return 0;
  }

  @Override
  public int compareTo(Position other) {
    // A different runtime class orders by class name; otherwise fields are compared in wire order.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;
    Position typedOther = (Position)other;

    // Unset sorts before set: if this X_left is null and the other's is "1", false.compareTo(true)
    // gives -1 and the comparison stops there.
    lastComparison = Boolean.valueOf(isSetX_left()).compareTo(typedOther.isSetX_left());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetX_left()) {
      // Runs only when both sides are set, because the presence step above already returned on any
      // mismatch; strings then compare lexicographically.
      lastComparison = TBaseHelper.compareTo(this.X_left, typedOther.X_left);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetY_left()).compareTo(typedOther.isSetY_left());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetY_left()) {
      lastComparison = TBaseHelper.compareTo(this.Y_left, typedOther.Y_left);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetZ_left()).compareTo(typedOther.isSetZ_left());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetZ_left()) {
      lastComparison = TBaseHelper.compareTo(this.Z_left, typedOther.Z_left);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetX_right()).compareTo(typedOther.isSetX_right());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetX_right()) {
      lastComparison = TBaseHelper.compareTo(this.X_right, typedOther.X_right);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetY_right()).compareTo(typedOther.isSetY_right());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetY_right()) {
      lastComparison = TBaseHelper.compareTo(this.Y_right, typedOther.Y_right);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    lastComparison = Boolean.valueOf(isSetZ_right()).compareTo(typedOther.isSetZ_right());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetZ_right()) {
      lastComparison = TBaseHelper.compareTo(this.Z_right, typedOther.Z_right);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  /**
   * Delegates to the enum lookup, so ids outside 1 to 6 return null.
   */
  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // The protocol's scheme class picks the codec: the standard one for tagged protocols, the
    // tuple one for TTupleProtocol.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    // Uses the same codec choice as read, so data must be read with the kind of protocol it was
    // written with.
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    // Prints each field as name:value in wire order, writing null for unset fields, for example
    // Position(X_left:1, Y_left:null, ...).
    StringBuilder sb = new StringBuilder("Position(");
    boolean first = true;

    sb.append("X_left:");
    if (this.X_left == null) {
      sb.append("null");
    } else {
      sb.append(this.X_left);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Y_left:");
    if (this.Y_left == null) {
      sb.append("null");
    } else {
      sb.append(this.Y_left);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Z_left:");
    if (this.Z_left == null) {
      sb.append("null");
    } else {
      sb.append(this.Z_left);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("X_right:");
    if (this.X_right == null) {
      sb.append("null");
    } else {
      sb.append(this.X_right);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Y_right:");
    if (this.Y_right == null) {
      sb.append("null");
    } else {
      sb.append(this.Y_right);
    }
    first = false;
    if (!first) sb.append(", ");
    sb.append("Z_right:");
    if (this.Z_right == null) {
      sb.append("null");
    } else {
      sb.append(this.Z_right);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  public void validate() throws TException {
  }

  /**
   * Java serialization goes through the Thrift compact protocol over the object stream instead of
   * default field serialization; a TException surfaces as an IOException wrapping it.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws java.io.IOException {
    try {
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Mirrors writeObject and decodes with the compact protocol, so both sides must use this class's
   * layout.
   */
  private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
    try {
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new java.io.IOException(te);
    }
  }

  /**
   * Gives a new standard codec on each getScheme call.
   */
  private static class PositionStandardSchemeFactory implements SchemeFactory {
    public PositionStandardScheme getScheme() {
      return new PositionStandardScheme();
    }
  }

  private static class PositionStandardScheme extends StandardScheme<Position> {

    public void read(TProtocol iprot, Position struct) throws TException {
      TField schemeField;
      // Reads fields in any order until the STOP marker; ids not sent keep the value they had
      // before, such as "" after the no-argument constructor.
      iprot.readStructBegin();
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        // A field is taken only when both its id and its STRING type match; otherwise the value is
        // skipped, so unknown or mistyped fields don't break decoding.
        switch (schemeField.id) {
          case 1: // X_LEFT
            if (schemeField.type == TType.STRING) {
              struct.X_left = iprot.readString();
              struct.setX_leftIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 2: // Y_LEFT
            if (schemeField.type == TType.STRING) {
              struct.Y_left = iprot.readString();
              struct.setY_leftIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 3: // Z_LEFT
            if (schemeField.type == TType.STRING) {
              struct.Z_left = iprot.readString();
              struct.setZ_leftIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 4: // X_RIGHT
            if (schemeField.type == TType.STRING) {
              struct.X_right = iprot.readString();
              struct.setX_rightIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 5: // Y_RIGHT
            if (schemeField.type == TType.STRING) {
              struct.Y_right = iprot.readString();
              struct.setY_rightIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          case 6: // Z_RIGHT
            if (schemeField.type == TType.STRING) {
              struct.Z_right = iprot.readString();
              struct.setZ_rightIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          // Ids outside 1 to 6 are skipped, so messages carrying extra fields still decode.
          default:
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();

      // validate runs after the whole struct is read, so it sees the final field values.
      struct.validate();
    }

    public void write(TProtocol oprot, Position struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // Only non-null fields are written, each with its id and type header; a null field is simply
      // absent and the reader keeps its own value for it.
      if (struct.X_left != null) {
        oprot.writeFieldBegin(X_LEFT_FIELD_DESC);
        oprot.writeString(struct.X_left);
        oprot.writeFieldEnd();
      }
      if (struct.Y_left != null) {
        oprot.writeFieldBegin(Y_LEFT_FIELD_DESC);
        oprot.writeString(struct.Y_left);
        oprot.writeFieldEnd();
      }
      if (struct.Z_left != null) {
        oprot.writeFieldBegin(Z_LEFT_FIELD_DESC);
        oprot.writeString(struct.Z_left);
        oprot.writeFieldEnd();
      }
      if (struct.X_right != null) {
        oprot.writeFieldBegin(X_RIGHT_FIELD_DESC);
        oprot.writeString(struct.X_right);
        oprot.writeFieldEnd();
      }
      if (struct.Y_right != null) {
        oprot.writeFieldBegin(Y_RIGHT_FIELD_DESC);
        oprot.writeString(struct.Y_right);
        oprot.writeFieldEnd();
      }
      if (struct.Z_right != null) {
        oprot.writeFieldBegin(Z_RIGHT_FIELD_DESC);
        oprot.writeString(struct.Z_right);
        oprot.writeFieldEnd();
      }
      // The stop marker ends the struct; the reader's loop breaks on it.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class PositionTupleSchemeFactory implements SchemeFactory {
    public PositionTupleScheme getScheme() {
      return new PositionTupleScheme();
    }
  }

  private static class PositionTupleScheme extends TupleScheme<Position> {

    @Override
    public void write(TProtocol prot, Position struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit i marks field id i+1. For example, only X_left and Z_right set gives bits 0 and 5, and
      // two strings follow.
      BitSet optionals = new BitSet();
      if (struct.isSetX_left()) {
        optionals.set(0);
      }
      if (struct.isSetY_left()) {
        optionals.set(1);
      }
      if (struct.isSetZ_left()) {
        optionals.set(2);
      }
      if (struct.isSetX_right()) {
        optionals.set(3);
      }
      if (struct.isSetY_right()) {
        optionals.set(4);
      }
      if (struct.isSetZ_right()) {
        optionals.set(5);
      }
      // The bitmap is six bits wide, one per field; the reader must ask for the same width to stay
      // aligned.
      oprot.writeBitSet(optionals, 6);
      // Values carry no ids or types, so they must be written in the same fixed order in which the
      // reader reads them.
      if (struct.isSetX_left()) {
        oprot.writeString(struct.X_left);
      }
      if (struct.isSetY_left()) {
        oprot.writeString(struct.Y_left);
      }
      if (struct.isSetZ_left()) {
        oprot.writeString(struct.Z_left);
      }
      if (struct.isSetX_right()) {
        oprot.writeString(struct.X_right);
      }
      if (struct.isSetY_right()) {
        oprot.writeString(struct.Y_right);
      }
      if (struct.isSetZ_right()) {
        oprot.writeString(struct.Z_right);
      }
    }

    @Override
    public void read(TProtocol prot, Position struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Fields whose bit is clear are left as they were before the read; nothing is skipped, since
      // the tuple layout holds no unknown fields.
      BitSet incoming = iprot.readBitSet(6);
      if (incoming.get(0)) {
        struct.X_left = iprot.readString();
        struct.setX_leftIsSet(true);
      }
      if (incoming.get(1)) {
        struct.Y_left = iprot.readString();
        struct.setY_leftIsSet(true);
      }
      if (incoming.get(2)) {
        struct.Z_left = iprot.readString();
        struct.setZ_leftIsSet(true);
      }
      if (incoming.get(3)) {
        struct.X_right = iprot.readString();
        struct.setX_rightIsSet(true);
      }
      if (incoming.get(4)) {
        struct.Y_right = iprot.readString();
        struct.setY_rightIsSet(true);
      }
      if (incoming.get(5)) {
        struct.Z_right = iprot.readString();
        struct.setZ_rightIsSet(true);
      }
    }
  }

}
