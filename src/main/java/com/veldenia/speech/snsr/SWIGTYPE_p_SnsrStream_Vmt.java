/*
 * Holds the address of a native stream method table as an opaque long, readable only within this
 * package through getCPtr.
 */
package com.veldenia.speech.snsr;

/** SWIGTYPE_p_SnsrStream_Vmt instances wrap native objects of type SnsrStream_Vmt * */
public class SWIGTYPE_p_SnsrStream_Vmt {
  private transient long swigCPtr;

  protected SWIGTYPE_p_SnsrStream_Vmt(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_SnsrStream_Vmt() {
    swigCPtr = 0;
  }

  /**
   * Returns 0 both for null and for an object made without an address.
   */
  protected static long getCPtr(SWIGTYPE_p_SnsrStream_Vmt obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
