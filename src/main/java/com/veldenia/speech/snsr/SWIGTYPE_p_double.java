package com.veldenia.speech.snsr;

/** SWIGTYPE_p_double instances wrap native objects of type double * */
public class SWIGTYPE_p_double {
  private transient long swigCPtr;

  protected SWIGTYPE_p_double(long cPtr, boolean futureUse) {
    // futureUse is ignored; the pointer is neither copied from nor freed by this class.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_double() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_double obj) {
    // A null wrapper becomes address 0 for the native side.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
