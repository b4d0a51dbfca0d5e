package de.dfki.tecs.robot.baxter;

import org.apache.thrift.TEnum;

/**
 * Numeric values 0 and 1 are the Thrift wire values and must stay fixed.
 */
public enum Reference_sys implements TEnum {
  ABSOLUTE(0),
  RELATIVE(1);

  private final int value;

  private Reference_sys(int value) {
    this.value = value;
  }

  /**
   * Get the integer value of this enum value.
   */
  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value.
   * @return null if the value is not found.
   */
  public static Reference_sys findByValue(int value) { 
    // Any other value, such as 2, gives null rather than an exception.
    switch (value) {
      case 0:
        return ABSOLUTE;
      case 1:
        return RELATIVE;
      default:
        return null;
    }
  }
}
