/*
 * Keeps the address of a native pointer-to-stream slot as an opaque long that only this package
 * can set or read.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_p_SnsrStream_ instances wrap native objects of type SnsrStream_ ** */
public class SWIGTYPE_p_p_SnsrStream_ {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_SnsrStream_(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_SnsrStream_() {
    swigCPtr = 0;
  }

  /**
   * Null input yields 0 rather than throwing.
   */
  protected static long getCPtr(SWIGTYPE_p_p_SnsrStream_ obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
