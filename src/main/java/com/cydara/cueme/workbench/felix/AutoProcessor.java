/*
 * Declares an empty public class with no fields or methods.
 */
package com.cydara.cueme.workbench.felix;

public class AutoProcessor {
}
