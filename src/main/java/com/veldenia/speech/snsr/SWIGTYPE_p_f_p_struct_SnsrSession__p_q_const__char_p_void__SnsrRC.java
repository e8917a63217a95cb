package com.veldenia.speech.snsr;

/** SWIGTYPE_p_f_p_struct_SnsrSession__p_q_const__char_p_void__SnsrRC instances wrap native objects of type SnsrRC (*)(struct SnsrSession *,
    char const *, void *) */
public class SWIGTYPE_p_f_p_struct_SnsrSession__p_q_const__char_p_void__SnsrRC {
  private transient long swigCPtr;

  protected SWIGTYPE_p_f_p_struct_SnsrSession__p_q_const__char_p_void__SnsrRC(long cPtr, boolean futureUse) {
    // futureUse has no effect; only the function address is stored, and this class never releases
    // it.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_struct_SnsrSession__p_q_const__char_p_void__SnsrRC() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_struct_SnsrSession__p_q_const__char_p_void__SnsrRC obj) {
    // A null wrapper gives 0, so the native side receives a null handler pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
