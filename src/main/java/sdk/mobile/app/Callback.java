package sdk.mobile.app;

/**
 * Empty marker handed to reconnect; ApiCallback, NoOpCallback and ReadyCallback carry it.
 */
public interface Callback {
}
