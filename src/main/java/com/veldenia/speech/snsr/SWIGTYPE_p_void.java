package com.veldenia.speech.snsr;

/** SWIGTYPE_p_void instances wrap native objects of type void * */
public class SWIGTYPE_p_void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_void(long cPtr, boolean futureUse) {
    // futureUse is ignored; the raw pointer is never freed by this class.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_void obj) {
    // Null gives 0, a native null pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
