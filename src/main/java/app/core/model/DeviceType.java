/*
 * The kind of device, sent in the device info as PHONE or TABLET by name.
 */
package app.core.model;

public enum DeviceType {
  PHONE,
  TABLET
}
