package com.veldenia.speech.snsr;

/** SWIGTYPE_p_int instances wrap native objects of type int * */
public class SWIGTYPE_p_int {
  private transient long swigCPtr;

  protected SWIGTYPE_p_int(long cPtr, boolean futureUse) {
    // futureUse is unused; this class never frees the pointed-to int.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_int() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_int obj) {
    // Null maps to 0, the native null pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
