/*
 * Names four orientation modes, two automatic and two locked.
 */
package feed.reader.app.enums;

public enum Orientation {
    AUTO, AUTO_START_WITH_LANDSCAPE, ONLY_LANDSCAPE, ONLY_PORTRAIT
}
