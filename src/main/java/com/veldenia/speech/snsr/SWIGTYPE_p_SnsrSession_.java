/*
 * Keeps a native session address in a long field that code outside this package can neither set
 * nor read.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_SnsrSession_ instances wrap native objects of type SnsrSession * */
public class SWIGTYPE_p_SnsrSession_ {
  private transient long swigCPtr;

  protected SWIGTYPE_p_SnsrSession_(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SnsrSession_() {
    swigCPtr = 0;
  }

  /**
   * Null maps to 0, matching an object built with the no-argument constructor.
   */
  protected static long getCPtr(SWIGTYPE_p_SnsrSession_ obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
