/*
 * Lists the view attributes the inflater handles. fromString maps an XML attribute name to its
 * constant by exact, case-sensitive match, and any other name, or null, to NO_VAL.
 */
package com.cydara.android.view;

enum SupportedAttributes {
    id, text, src, orientation, background, layout_width, layout_height, focusable,
    focusableInTouchMode, nextFocusDown, nextFocusLeft, nextFocusRight,
    nextFocusUp, padding, paddingBottom, paddingLeft, paddingRight, paddingTop, scaleType,
    adjustViewBounds, NO_VAL;

    public static SupportedAttributes fromString(String s) {
        try {
            return valueOf(s);
        }
        catch (Exception ex) {
            return NO_VAL;
        }
    }
}
