/*
 * Opaque handle carrying a native decoder address as a raw long.
 */
package edu.cmu.pocketsphinx;

public class SWIGTYPE_p_ps_decoder_t {
  private transient long swigCPtr;

  protected SWIGTYPE_p_ps_decoder_t(long cPtr, boolean futureUse) {
    this.swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_ps_decoder_t()
  {
    this.swigCPtr = 0L;
  }

  protected static long getCPtr(SWIGTYPE_p_ps_decoder_t obj) {
    // A null handle maps to address zero.
    return obj == null ? 0L : obj.swigCPtr;
  }
}
