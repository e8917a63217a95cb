/*
 * Receives brush color and thickness changes, each as an int value.
 */
package com.cydara.mmi.ink.gui;

public interface BrushChangeListener {

    public void colorChanged(int color);

    public void thicknessChanged(int size);
}
