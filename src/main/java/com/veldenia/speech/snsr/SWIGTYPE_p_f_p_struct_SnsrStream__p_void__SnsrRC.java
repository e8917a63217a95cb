/*
 * Holds the address of a native function taking a stream pointer and a void pointer and returning
 * SnsrRC, kept as an opaque long.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_f_p_struct_SnsrStream__p_void__SnsrRC instances wrap native objects of type SnsrRC (*)(struct SnsrStream *,
    void *) */
public class SWIGTYPE_p_f_p_struct_SnsrStream__p_void__SnsrRC {
  private transient long swigCPtr;

  /**
   * The boolean is ignored, so two objects built with the same cPtr but different flags are the
   * same here.
   */
  protected SWIGTYPE_p_f_p_struct_SnsrStream__p_void__SnsrRC(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_f_p_struct_SnsrStream__p_void__SnsrRC() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_f_p_struct_SnsrStream__p_void__SnsrRC obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
