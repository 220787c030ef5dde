/*
 * Holds one view resource identifier as a compile-time constant.
 */
package app.ids;

public abstract class ViewIds {

    public static final int viewId = 2131755369;
}
