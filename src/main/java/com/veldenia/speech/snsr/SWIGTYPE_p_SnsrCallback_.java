/*
 * Carries a native callback address as an opaque long that only this package can set or read back
 * through getCPtr.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_SnsrCallback_ instances wrap native objects of type SnsrCallback * */
public class SWIGTYPE_p_SnsrCallback_ {
  private transient long swigCPtr;

  protected SWIGTYPE_p_SnsrCallback_(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SnsrCallback_() {
    swigCPtr = 0;
  }

  /**
   * A null wrapper gives 0, the same value the no-argument constructor stores.
   */
  protected static long getCPtr(SWIGTYPE_p_SnsrCallback_ obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
