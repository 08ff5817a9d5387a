/*
 * Holds one int constant, assigned once in the static initializer block.
 */
package resource2;

public final class ResourceIds {
  public final static int resourceId;

  static {
    resourceId = 2131363671;
  }
}
