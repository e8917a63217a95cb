package com.cydara.cueme.platform.audio;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;

import org.json.JSONObject;

public class TonePlayer
{
    private static final String BEEP_TONE = "beep";
    private static final String BEEP_DURATION = "beepDuration";
    private static final String BEEP1 = "beep1";
    private static final String BEEP2 = "beep2";
    private static final String BEEP3 = "beep3";
    private static final String BEEP4 = "beep4";
    private static final String BEEP5 = "beep5";
    private static final String BEEP6 = "beep6";

    // The generator of the last beep, kept so that it can be released before the next one.
    private static ToneGenerator lastGenerator;
    
	/**
	 * Plays the beep of that name (beep1 .. beep6), as a beep config with only that name.
	 */
	public static void playBeep(String beep, Logger logger)
	{
		JSONObject beepConfig = new JSONObject();
		JSONUtils.addValue(beepConfig, BEEP_TONE, beep, logger);
		playBeep(beepConfig, logger);
	}

	protected static void playBeep(JSONObject beepConfig, Logger logger)
	{
        logger.debug("Recorder :: playBeep : start :: beepConfig : %s", beepConfig);
		try
		{
			// With no config, or an unknown beep name, no tone is played.
			if (JSONUtils.isNotEmpty(beepConfig))
			{
				if (beepConfig.has(BEEP_TONE) &&
						StringUtil.isBlankOrNull(beepConfig.optString(BEEP_TONE)) == false)
				{
					// ToneGenerator tone type for each configured beep
					int beepType;
					String beep = beepConfig.optString(BEEP_TONE);
					if (StringUtil.equals(beep, BEEP1))
					{
						// Each beep name maps to a ToneGenerator tone type.
						beepType = 24;
					}
					else if (StringUtil.equals(beep, BEEP2))
					{
						beepType = 28;
					}
					else if (StringUtil.equals(beep, BEEP3))
					{
						beepType = 27;
					}
					else if (StringUtil.equals(beep, BEEP4))
					{
						beepType = 25;
					}
					else if (StringUtil.equals(beep, BEEP5))
					{
						beepType = 32;
					}
					else if (StringUtil.equals(beep, BEEP6))
					{
						beepType = 97;
					}
					else
					{
						return;
					}
					
					// A duration of -1 makes ToneGenerator play the tone until it is stopped.
					int beepDuration = -1;
					if (beepConfig.has(BEEP_DURATION) &&
							StringUtil.isBlankOrNull(beepConfig.optString(BEEP_DURATION)) == false)
					{
						// A value that is not a number throws NumberFormatException; the catch
						// below logs it and no beep plays.
						beepDuration = Integer.parseInt(beepConfig.optString(BEEP_DURATION));
					}
					
					logger.debug("Recorder : beepType : %s :: beepDuration : %s", beepType, beepDuration);
					// Volume 100 is the maximum for ToneGenerator. The generator of the previous
					// beep is released before a new one is made.
					synchronized (TonePlayer.class)
					{
						if (lastGenerator != null)
						{
							lastGenerator.release();
							lastGenerator = null;
						}
						ToneGenerator generator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
						lastGenerator = generator;
						// startTone returns immediately, so the beep may overlap the start of the
						// recording.
						generator.startTone(beepType, beepDuration); // specify the beep sound, and the duration
					}
				}
				else
				{
					logger.debug("AudioRecorder : beep attribute is not taken");
				}
			}
			else
			{
				logger.debug("AudioRecorder : no beep");
			}
		}
		catch (Exception e)
		{
			logger.error(e);
		}
		logger.debug("Recorder :: playBeep : end");
	}
}
