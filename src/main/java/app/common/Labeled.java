/*
 * Holds a value with its label, and toString prints them as label(value), for example "Size(10)".
 */
package app.common;

public class Labeled {
  public final String value;
  public final String label;

  public Labeled(String value, String label) {
    this.value = value;
    this.label = label;
  }

  @Override
  public String toString() {
    return label + "(" + value + ")";
  }
}
