/*
 * Enumerates three appearance modes: DARK, LIGHT and AUTO.
 */
package valvovo.nsmenufx.de.jangassen.model;

public enum AppearanceMode {
    DARK, LIGHT, AUTO
}
