/*
 * Wraps the address of a native pointer-to-session slot as a long, which the package reads back
 * through getCPtr.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_p_SnsrSession_ instances wrap native objects of type SnsrSession_ ** */
public class SWIGTYPE_p_p_SnsrSession_ {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_SnsrSession_(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_SnsrSession_() {
    swigCPtr = 0;
  }

  /**
   * Yields 0 for null, the value the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_p_SnsrSession_ obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
