/*
 * Wraps a native stream address as an opaque long; the package passes it back to native calls
 * through getCPtr.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_SnsrStream_ instances wrap native objects of type SnsrStream * */
public class SWIGTYPE_p_SnsrStream_ {
  private transient long swigCPtr;

  /**
   * The boolean argument is ignored, and only cPtr is kept.
   */
  protected SWIGTYPE_p_SnsrStream_(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SnsrStream_() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_SnsrStream_ obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
