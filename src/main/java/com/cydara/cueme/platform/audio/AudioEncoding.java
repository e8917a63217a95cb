package com.cydara.cueme.platform.audio;

import android.media.MediaRecorder;

import com.cydara.mmi.util.StringUtil;

public class AudioEncoding {
    public static final String GSM = "GSM";
    public static final String PCM = "PCM";
    public static final String AMR = "AMR";
    public static final String THREEGPP = "THREEGPP";
    public static final String MP4 = "MP4";
    public static final String MP3 = "MP3";
    public static final String ULAW = "ULAW";

    public static final int INVALID = 0;
    public static final int Mono = 1;
    public static final int Stereo = 2;
    public static final int BITS_8 = 8;
    public static final int BITS_16 = 16;
    public static final int RATE_8K = 8000;
    public static final int RATE_16K = 16000;

    /** Recorder settings: output format, audio encoder and file extension */
    private int mOutputFormat_ = MediaRecorder.OutputFormat.THREE_GPP;
    /**
     * Defaults for the no-argument constructor and for the descriptive constructor, which leaves
     * these three fields untouched.
     */
    private int mEncodingFormat_ = MediaRecorder.AudioEncoder.AMR_NB;
    private String mExtention_ = "3gpp";

    /** Encoding description: name, sample rate, channels and sample size */
    private String mEncoding_;
    private int mRate_;
    private int mChannel_;
    private int mBits_;

    /** Uses the default 3GPP / AMR-NB recorder settings */
    public AudioEncoding(){}

    /**This allows us to explicitly set encoding types, but could be error prone because valid combinations are not checked */
    public AudioEncoding(int outputFormat, int encodingFormat, String encoding){
        // An unknown output format throws only from the extension lookup, after the other fields
        // are set, so the object keeps the given formats with the default "3gpp" extension.
        try{
            mOutputFormat_ = outputFormat;
            mEncodingFormat_ = encodingFormat;
            mEncoding_ = encoding;
            mExtention_ = getExtention(outputFormat);
        }catch(Exception ex){
            // unknown output format: keep the default extension
        }
    }
    
    /**
     * A blank extension is derived from the output format; an unknown format then makes this
     * constructor throw.
     */
    public AudioEncoding(int outputFormat, int encodingFormat, String encoding, String extention) throws Exception{
        mOutputFormat_ = outputFormat;
        mEncodingFormat_ = encodingFormat;
        mEncoding_ = encoding;
        mExtention_ = extention;
        if(StringUtil.isBlank(extention) ){
            mExtention_ = getExtention(mOutputFormat_);
        }
    }

    /**
     * Describes raw sample layout only; the recorder settings keep the 3GPP / AMR-NB defaults.
     */
    public AudioEncoding(String encoding, int bits, int rate, int channel){
        mEncoding_ = encoding;
        mRate_ = rate;
        mChannel_ = channel;
        mBits_ = bits;
    }

    /** Additional encoding formats */
    public final static AudioEncoding ENCODING_MICROSOFT_GSM_61 = new AudioEncoding(GSM, AudioEncoding.INVALID,
                                                                                    AudioEncoding.INVALID, AudioEncoding.INVALID);
    // Encode as PCM signed 8-bit mono at 8kHz
    public final static AudioEncoding ENCODING_PCM_8k_8Bit_Mono = new AudioEncoding(PCM, AudioEncoding.BITS_8,
                                                                                     AudioEncoding.RATE_8K, AudioEncoding.Mono);

    // Encode as PCM signed 16-bit mono at 8kHz
    public final static AudioEncoding ENCODING_PCM_8k_16Bit_Mono = new AudioEncoding(PCM, AudioEncoding.BITS_16,
                                                                                    AudioEncoding.RATE_8K, AudioEncoding.Mono);

    public final static AudioEncoding ENCODING_AMR = new AudioEncoding(AMR, AudioEncoding.INVALID,
                                                                        AudioEncoding.INVALID, AudioEncoding.INVALID);

    public final static AudioEncoding ENCODING_3GPP = new AudioEncoding(THREEGPP, AudioEncoding.INVALID,
                                                                        AudioEncoding.INVALID, AudioEncoding.INVALID);

    public final static AudioEncoding ENCODING_ULAW = new AudioEncoding(ULAW, AudioEncoding.BITS_8,
                                                                        AudioEncoding.RATE_8K, AudioEncoding.Mono);

    /**
     * MPEG-4 output gets the "mp4" extension through the extension lookup; its rate, channels and
     * bits stay 0.
     */
    public final static AudioEncoding ENCODING_MPEG4 = new AudioEncoding(MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, "MP4");

    /**
     * @return The output format setting for the MediaRecorder
     */
    public int getOutputFormat(){
        return mOutputFormat_;
    }

    /**
     * @return the audio encoder setting for the MediaRecorder
     */
    public int getEncodingFormat(){
        return mEncodingFormat_;
    }

    /**
     * @return the file name extension
     */
    public String getExtention(){
        return mExtention_;
    }

    /**
     * @return the encoding name
     */
    public String getEncoding(){
        return mEncoding_;
    }

    /**
     * @return the sample rate
     */
    public int getRate(){
        return mRate_;
    }

    /**
     * @return the number of channels
     */
    public int getChannel(){
        return mChannel_;
    }

    /**
     * @return the bits per sample
     */
    public int getBits(){
        return mBits_;
    }

    /**
     * Maps the output format to a file name extension
     *
     * @param outputFormat
     * @return String containing the file name extension
     */
    private String getExtention(int outputFormat) throws Exception{
        String ext = null;
        // Only THREE_GPP and MPEG_4 are mapped; any other output format throws.
        switch(outputFormat){
            case MediaRecorder.OutputFormat.THREE_GPP:
                ext = "3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                ext = "mp4";
                break;
            default:
                throw new Exception("Unknown output format");
        }
        return ext;
    }
}
