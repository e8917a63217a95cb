package com.veldenia.speech.snsr;

/** SWIGTYPE_p_f_p_q_const__void__void instances wrap native objects of type void (*)(void const *) */
public class SWIGTYPE_p_f_p_q_const__void__void {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_q_const__void__void(long cPtr, boolean futureUse) {
    // futureUse is ignored; this holds a function address and never frees it.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_q_const__void__void() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_q_const__void__void obj) {
    // Null yields 0, which native code receives as a null function pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
