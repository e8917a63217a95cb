package com.cydara.mmi.ink.data;

/**
 * represents the audio.
 */
public final class InkAudio {
    
    /**
     * Represents the name of the audio file.
     */
    public String name;
    
    /**
     * Represents the start time of the audio.
     */
    public long startTime;
    
    /**
     * Represents the duration of the audio.
     */
    public long duration;
    
    /**
     * Represents the audio data.
     */
    public byte data[];
    
    /**
     * Returns the String representation of <code>InkAudio</code>.
     * @return The String representation of <code>InkAudio</code>.
     */
    @Override
    public String toString() {
        // Leaves out the data bytes so logging an entry never prints the audio content.
        final StringBuffer sb = new StringBuffer();
        sb.append("InkAudio").append(" :: ");
        sb.append("name=").append(name).append(" :: ");
        sb.append("startTime=").append(startTime).append(" :: ");
        sb.append("duration=").append(duration);
        return sb.toString();
    }
}
