package com.veldenia.speech.snsr;

/** SWIGTYPE_p_p_char instances wrap native objects of type char ** */
public class SWIGTYPE_p_p_char {
  private transient long swigCPtr;

  protected SWIGTYPE_p_p_char(long cPtr, boolean futureUse) {
    // futureUse has no effect, and this class never frees the char array.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_p_char() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_p_char obj) {
    // A null wrapper becomes native pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
