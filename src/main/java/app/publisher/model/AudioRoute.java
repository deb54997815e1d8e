/*
 * The three audio output routes: earpiece, speaker or Bluetooth.
 */
package app.publisher.model;

public enum AudioRoute {
    EARPIECE, SPEAKER, BLUETOOTH;

}
