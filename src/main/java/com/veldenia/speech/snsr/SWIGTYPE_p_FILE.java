package com.veldenia.speech.snsr;

/** SWIGTYPE_p_FILE instances wrap native objects of type FILE * */
public class SWIGTYPE_p_FILE {
  private transient long swigCPtr;

  protected SWIGTYPE_p_FILE(long cPtr, boolean futureUse) {
    // The futureUse flag is ignored; only the pointer is kept, and this class never frees it.
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_FILE() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_FILE obj) {
    // A null wrapper gives 0, the native null pointer.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

}
