/*
 * Speaks text through the Android TextToSpeech engine for a synthesizer adapter, and reports
 * start, pause, resume, abort and completion through a registered events handler. playText splits
 * the input into sentence blocks and starts a background thread. That thread takes a lock from
 * AudioPlayer and plays one block at a time, cutting long blocks into word chunks of about
 * CHUNK_SIZE characters. The engine's progress callbacks move the shared state: onDone advances
 * textBlockIndex, which the play thread polls, and wakes speakChunk's wait on syncLock. init must
 * run first and registerEventHandler before any play, pause or stop call, because those use tts,
 * logger and eventsHandler without null checks.
 */
package com.cydara.mmi.voice.espeak;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.cydara.cueme.platform.audio.AudioEncoding;
import com.cydara.cueme.platform.audio.AudioPlayer;
import com.cydara.cueme.platform.audio.IPlayerCallback;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.PropertyReader;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.voice.adapter.IMMISynthesizer;
import com.cydara.mmi.voice.adapter.IMMISynthesizerEventsHandler;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Acts as its own TextToSpeech progress listener and player callback, so engine and player events
 * land in the methods below.
 */
public class ESpeakSynthesizer extends UtteranceProgressListener implements
		IPlayerCallback, IMMISynthesizer{
	
	/**
	 * Sanitized blocks shorter than this are spoken in one call; longer ones are cut at spaces
	 * into chunks that reach at least this length, e.g. sixty nine-letter words become chunks of
	 * 25, 25 and 10 words.
	 */
	private static final int CHUNK_SIZE = 250;
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Fallback used when the tts.* properties cannot build an AudioEncoding.
	 */
	private static final AudioEncoding DEFAULT_ENCODING = AudioEncoding.ENCODING_PCM_8k_16Bit_Mono;
	
	private IMMISynthesizerEventsHandler eventsHandler=null;
	/**
	 * Set by stopPlay and by playText when aborting, and cleared at the start of each play thread
	 * run; read by the play thread, the chunk loop and the engine callbacks.
	 */
	private volatile boolean stopRequested=false;
	private AudioPlayer audioPlayer=null;
	private TextToSpeech tts=null;
	/**
	 * Token from audioPlayer.acquireLock, non-null while held; a pause keeps it, so a resumed play
	 * thread reuses it instead of acquiring again.
	 */
	private Object playerLock=null;
	private AudioEncoding audioEncoding=null;
	private Logger logger = null;
	/**
	 * Block being spoken; only onDone advances it and clearText resets it to 0, while the play
	 * thread polls it to know when to speak the next block.
	 */
	private volatile int textBlockIndex=0;
	/**
	 * Sentence blocks of the current text; null after clearText or during an abort.
	 */
	private volatile String[] textBlocks=null;
	/**
	 * While true the play thread leaves its loop and engine callbacks are ignored; textBlockIndex
	 * is kept, so resumePlay restarts the current block from its beginning.
	 */
	private volatile boolean paused=false;
	/**
	 * Set only when onDone finishes the last block and reset by playText, which uses it with
	 * isSpeaking to decide whether a running play must be aborted first.
	 */
	private boolean playCompleted=false;
	/**
	 * Guards pendingChunks and is the monitor for speakChunk's timed wait, which onDone and
	 * onError cut short through wakeWaiters.
	 */
	private Object syncLock=new Object();
	/**
	 * Chunks of the current block whose onDone must still be absorbed before the block counts as
	 * finished.
	 */
	private int pendingChunks=0;
	private Thread playThread=null;
	/**
	 * Set by resumePlay so the next onStart raises a resumed event instead of a started one;
	 * onStart and clearText clear it.
	 */
	private boolean resuming=false;
	/**
	 * Options from the last prepare call; only its volume entry is read, by speakChunk. Null after
	 * blank or unparsable input.
	 */
	private JSONObject speechOptions=null;
	/**
	 * Locale name last applied by prepare; read only by onInit's log messages.
	 */
	private String language="en";

	@Override
	public void init(Hashtable<String, Object> config) {
		// The config must carry the Logger under this key; every method logs through it without a
		// null check.
		logger = (Logger)config.get("Logger");
		String encodingName=PropertyReader.getProperty("tts.encoding", DEFAULT_ENCODING.getEncoding());
		int speechBits = PropertyReader.getIntegerProperty("tts.bits",16);
		int speechRate = PropertyReader.getIntegerProperty("tts.rate",8000);
		int speechChannel = PropertyReader.getIntegerProperty("tts.channel",1);
		// If AudioEncoding rejects the values read from the tts.* properties, the whole setting
		// falls back to DEFAULT_ENCODING.
		try{
			audioEncoding=new AudioEncoding(encodingName, speechBits, speechRate, speechChannel);
		}catch(Exception ex){
			logger.error(ex);
			audioEncoding=DEFAULT_ENCODING;
		}
		audioPlayer=new AudioPlayer(this, null,logger);
		// The engine binds asynchronously and reports its outcome later through initListener, so
		// the success log below is written before that outcome is known.
		tts = new TextToSpeech(Application.getContext().getApplicationContext(),
                initListener);
		// Routes the engine's onStart, onDone, onError and onStop callbacks to this instance; they
		// drive block advancement.
		tts.setOnUtteranceProgressListener(this);
		logger.debug("ESpeakSynthesizer : init() :  initialized TTS engine successfully.");
	}
	
/**
 * An instance field initializer, so it exists before init hands it to the engine; onInit only logs
 * the status and changes no state.
 */
TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {

     @Override
     public void onInit(int status) {
    	 logger.debug("ESpeakSynthesizer : onInit() : initialization Status : "+status);
         if (status ==TextToSpeech.SUCCESS) {
        	 logger.error("ESpeakSynthesizer : onInit() : Successfully initialized the TextToSpeech engine.");
         } else if(status == TextToSpeech.LANG_AVAILABLE){
        	 logger.error("ESpeakSynthesizer : onInit() : LANG_AVAILABLE : Language Available status="+status+" language="+language);
         }else if (status == TextToSpeech.ERROR) {
        	 logger.error("ESpeakSynthesizer : onInit() : Failed to initialize TextToSpeech engine: Status : "+status);
         } else if(status == TextToSpeech.LANG_MISSING_DATA){
        	 logger.error("ESpeakSynthesizer : onInit() : LANG_MISSING_DATA : Language data is missing. status="+status+" langauge="+language);
         } else if(status == TextToSpeech.LANG_NOT_SUPPORTED){
        	 logger.error("ESpeakSynthesizer : onInit() : LANG_NOT_SUPPORTED : Language not supported. status="+status+" language="+language);
         }
     }};
	

	@Override
	public void prepare(String option) {
		logger.debug("ESpeakSynthesizer : prepare() : begin : speechOptions="+option);
		// Each call starts from no options, so a blank or unparsable option string leaves
		// speechOptions null and keeps the previous locale.
		speechOptions=null;
		if(StringUtil.isNotBlank(option)){
			JSONObject jsonObj=JSONUtils.getJsonObject(option, logger);
			if(jsonObj!=null) {
				speechOptions=jsonObj;
				// This local shadows the language field, which is why the field is written through
				// this.language below.
				String language = jsonObj.optString("language",null);
				logger.debug("ESpeakSynthesizer : prepare() : speechOption language="+language);
				// With no language given, the engine's default locale is used, or Locale.US when
				// it has none; the early return skips the end log.
				if(StringUtil.isBlankOrNull(language)){
					Locale defaultLocale=tts.getDefaultLanguage();
					if(defaultLocale==null) {
						logger.debug("ESpeakSynthesizer : prepare() : TTS engine default locale  is null, using 'en_US' as default locale");
						defaultLocale=Locale.US;
					}
					logger.debug("ESpeakSynthesizer : prepare() : setting default locale : "+defaultLocale+" ...");
					this.language=defaultLocale.toString();
					tts.setLanguage(defaultLocale);
					logger.debug("ESpeakSynthesizer : prepare() : setting default locale : "+defaultLocale+" ...done");
					return;
				}else {
					// A name matching no available locale leaves both the engine language and the
					// field unchanged.
					Locale matchingLocale=findMatchingLocale(language);
					if(matchingLocale!=null){
						logger.debug("ESpeakSynthesizer : prepare() : setting locale : "+matchingLocale+" ...done");
						this.language=matchingLocale.toString();
						tts.setLanguage(matchingLocale);
						logger.debug("ESpeakSynthesizer : prepare() : setting locale : "+matchingLocale+" ...done");
					}else {
						logger.error("ESpeakSynthesizer : prepare() : unable to load locale for language : "+language+".");
					}
				}
			} 
		}
		logger.debug("ESpeakSynthesizer : prepare() : end");
	}

	/**
	 * Searches Locale.getAvailableLocales in four passes of falling strictness and returns the
	 * first hit of the earliest pass that finds one, or null. For "en-GB" it looks for en/GB with
	 * an empty variant, then any en/GB, then any en locale. The last pass compares the raw string
	 * with each locale's toString, exactly or as a prefix, and runs only when no locale shares the
	 * language.
	 */
	private Locale findMatchingLocale(String language) {
		logger.debug("ESpeakSynthesizer : getMatchingLocale() : begin : "+language);
		Locale matchingLocale=null;
		Locale input=parseLocale(language);
		System.out.println("input locale : "+input);
		if(input==null) {
			input=Locale.ENGLISH;
		}
		Locale[] locales=Locale.getAvailableLocales();
		if(locales!=null && locales.length>0) {
			//format : language-country-variant
			for(Locale locale : locales) {
				if(locale.getLanguage().equalsIgnoreCase(input.getLanguage()) &&
					locale.getCountry().equalsIgnoreCase(input.getCountry()) &&
					locale.getVariant().equalsIgnoreCase(input.getVariant())) {
					logger.debug("ESpeakSynthesizer : getMatchingLocale() : found matching language/country/variant locale : "+locale+" ...");
					matchingLocale=locale;
					break;
				}
			}
			
			if(matchingLocale==null) {
				for(Locale locale : locales) {
					if(locale.getLanguage().equalsIgnoreCase(input.getLanguage()) &&
						locale.getCountry().equalsIgnoreCase(input.getCountry())) {
						logger.debug("ESpeakSynthesizer : getMatchingLocale() : found matching language/country locale : "+locale+" ...");
						matchingLocale=locale;
						break;
					}
				}
			}
			
			if(matchingLocale==null){
				for(Locale locale : locales) {
					if(locale.getLanguage().equalsIgnoreCase(input.getLanguage())) {
						logger.debug("ESpeakSynthesizer : getMatchingLocale() : found matching language locale : "+locale+" ...");
						matchingLocale=locale;
						break;
					}
				}
			}
			
			if(matchingLocale == null) {
				for(Locale locale : locales) {
					if(language.equalsIgnoreCase(locale.toString())) {
						logger.debug("ESpeakSynthesizer : getMatchingLocale() : found name matching locale : "+locale+" ...");
						matchingLocale=locale;
						break;
					}else if(locale.toString().toLowerCase().startsWith(language.trim().toLowerCase())){
						logger.debug("ESpeakSynthesizer : getMatchingLocale() : found appropriate matching locale : "+locale+" ...");
						matchingLocale=locale;
						break;
					}
				}
			}
		}
		
		logger.debug("ESpeakSynthesizer : getMatchingLocale() : end : matchingLocale : "+matchingLocale);
		return matchingLocale;
	}

	/**
	 * Splits on "-" when present, otherwise on "_", and fills language, country and variant from
	 * the first three tokens, leaving missing parts empty; "pt_BR" gives language pt and country
	 * BR. Blank or null input yields Locale.ENGLISH.
	 */
	private Locale parseLocale(String language) {
		//format-1 : language_country_variant
		//format-2 : language-country-variant
		Locale locale=null;
		
		if(language==null || language.trim().length()==0) {
			locale=Locale.ENGLISH;
		}else {
			String[] token=new String[]{language};
			if(language.trim().indexOf("-")!=-1) {
				token=language.split("-");
			}else if(language.trim().indexOf("_")!=-1) {
				token=language.split("_");
			}
			
			String aLanguage="";
			String aCountry="";
			String aVariant="";
			
			if(token!=null && token.length>0) {
				aLanguage=token[0];
			}
			
			if(token!=null && token.length>1) {
				aCountry=token[1];
			}
			
			if(token!=null && token.length>2) {
				aVariant=token[2];
			}
			
			locale=new Locale(aLanguage,aCountry,aVariant);
		}
		return locale;
	}

	/**
	 * Logs the message at debug level; the log argument is not used.
	 */
	public void reportPlayError(String msg, Logger log) {
		logger.debug("ESpeakSynthesizer:: errorInPlaying() : %s", msg);
	}

	@Override
	public void playText(String inText) {
		logger.error("ESpeakSynthesizer : playText() : begin");
		// Because && binds tighter than ||, this aborts when an uncompleted play is still
		// speaking, or whenever playback is paused; the aborted event goes out before the engine
		// is stopped.
		if((!playCompleted) && tts.isSpeaking() || paused){
			logger.error("ESpeakSynthesizer : playText() : aborting current playText...");
			eventsHandler.raisePlayAbortedEvent();
			stopRequested=true;
			// Nulling the blocks ends the old thread's loop even if it has not yet read
			// stopRequested.
			textBlocks=null;
			tts.stop();
			logger.error("ESpeakSynthesizer : playText() : aborting current playText...done");
		}
		
		// Polls every 100 ms so the new thread does not start while the old one still runs.
		if(playThread!=null){
			while(playThread.isAlive()){
				logger.debug("ESpeakSynthesizer : playText() : previous playThread is still running, waiting for it to to end.");
				try{
					Thread.sleep(100);
				}catch(Exception ex){}
			}
		}
			
		// Resets index, paused and resuming; stopRequested stays set until the new thread clears
		// it.
		clearText();
		playCompleted=false;
		// Splits at whitespace that follows "." or "?", except after abbreviations shaped like
		// "e.g." or "Mr.": "Hello Mr. Smith. How are you? Fine." gives three blocks. "!" does not
		// end a block.
		textBlocks=inText.split("(?<!\\w\\.\\w.)(?<![A-Z][a-z]\\.)(?<=\\.|\\?)\\s");
		logger.error("ESpeakSynthesizer : playText() : no of textblocks to play : "+((textBlocks!=null)?textBlocks.length:0));
		startPlayThread();
		logger.error("ESpeakSynthesizer : playText() : end");
	}

	/**
	 * textBlockIndex_ starts at -1 in each run, so the first pass speaks the block at
	 * textBlockIndex; after a pause that is the interrupted block, replayed from its start.
	 */
	private void startPlayThread() {
		playThread=new Thread(new Runnable() {
				@Override
				public void run() {
					stopRequested=false;
					// Without the player lock nothing is spoken and no event is raised.
					boolean lockAcquired=acquirePlayerLock();
					if(!lockAcquired){
						logger.error("ESpeakSynthesizer : playText() : Failed to play text, unable to acquire player lock.");
					}else{
						int textBlockIndex_=-1;
						// A finished last block ends this loop through onDone's clearText, which
						// nulls textBlocks.
						while(!stopRequested && !paused && textBlocks!=null && textBlockIndex<textBlocks.length) {
							// A block is spoken only after onDone has moved the index past the one
							// last played; otherwise the thread sleeps a second, so the next block
							// can start up to a second late.
							if(textBlockIndex>textBlockIndex_) {
								// Locks on a local copy of the array, so another thread setting
								// textBlocks to null after the loop check cannot make the lock or
								// the index access fail.
								String[] blocks=textBlocks;
								int index=textBlockIndex;
								if(blocks!=null && index<blocks.length) {
									synchronized (blocks){
										textBlockIndex_=index;
										playTextBlock(blocks[index]);
									}
								}
							}else {
								try{
									logger.debug("ESpeakSynthesizer : playText() :  waiting for sentence[%d] / [%d] to finish.", 
											(textBlockIndex+1),(textBlocks!=null?textBlocks.length:0));
									Thread.sleep(1000);
								}catch(Exception ex){
									logger.error("ESpeakSynthesizer : playText() : exception while waiting for sentence to finish : "+ex);
								}
							}
						}
						
						logger.debug("ESpeakSynthesizer : playText()#playThread : -- reached outside loop -- : " +
								"reason isCanceled:%b : isPaused :%b  textBlockIndex=%d", stopRequested, 
								paused, textBlockIndex);
					}
				}
			});
			
			playThread.start();
	}
	
	/**
	 * Runs on the play thread and returns once speakChunk's wait for the block's final chunk ends.
	 */
	protected void playTextBlock(String inText) {
		try {
			int queueMode = 0;
			
			synchronized(syncLock){
				// Reset per block so counts left by an interrupted block cannot swallow this
				// block's onDone.
				pendingChunks=0;
			}
			
			StringBuffer dataBuffer = new StringBuffer();
			
			int counter = 0;
			
			int startIndex = 0;
			
			int endIndex = 0;
			
			String playString;
			
			// Sanitized before measuring, so the CHUNK_SIZE test and the word split see the
			// cleaned text.
			inText = TextSanitizer.sanitize(inText, ' ');
			
			int textSize = inText.length();
			
			logger.debug("ESpeakSynthesizer : playTextSentence() : playing sentence : [%d] / [%d] : %s", 
					(textBlockIndex+1), (textBlocks!=null?textBlocks.length:0), inText);
			
			// A short block is one call with queue mode 0, the value of TextToSpeech.QUEUE_FLUSH,
			// and leaves pendingChunks at 0.
			if (textSize <  CHUNK_SIZE) {
				logger.debug("Playing the Whole text in one shot....");
				HashMap<String, String> params = null;
				params=speakChunk(inText, 0, params);		
			} else {
				logger.debug("Playing the text in chunks....");
				HashMap<String, String> params = null;
				while (startIndex < textSize) {
					
					dataBuffer = new StringBuffer();
					
					int curDataLen = 0;
					
					// Each word is prefixed with a space, so a chunk starts with a space and can
					// overrun CHUNK_SIZE by its last word; text with no further space is taken
					// whole as the last word.
					while ((startIndex < textSize) & curDataLen < CHUNK_SIZE) {
						String curWord = null;
						
						int index = inText.indexOf(' ', startIndex);
						
						if (index != -1) {
							endIndex = index;
							curWord = inText.substring(startIndex, endIndex);
							startIndex = endIndex + 1;
						} else {
							curWord = inText.substring(startIndex);
							startIndex = textSize;
						}
						
						dataBuffer.append(" ");
						dataBuffer.append(curWord);
						curDataLen = dataBuffer.length();
					}
					
					playString = dataBuffer.toString();
					
					
					// The first chunk flushes the queue; later ones use 1, TextToSpeech.QUEUE_ADD,
					// so a chunk sent while the engine still speaks is appended instead of cutting
					// off its predecessor.
					if (counter > 0) {
						queueMode = 1;
					}
					counter++;
					logger.debug("Playing Text : %s : with Queue mode : %s", playString, queueMode);
					
					// Once stop or pause is set, remaining chunks are skipped, though the outer
					// loop still walks the rest of the text.
					if (!stopRequested && !paused) {
						// The params map, including its utteranceId, is reused for every chunk of
						// one block. All chunks of a block therefore share one utterance id, and
						// onDone fires per chunk with that id. Chunks before the last are counted
						// so that only the last chunk's onDone advances the block.
						if (startIndex < textSize) {
							// For three chunks the count reaches 2; the first two onDone calls
							// consume it and the third advances the block.
							synchronized(syncLock){
								pendingChunks++;
							}
						}
						params=speakChunk(playString, queueMode, params);
					}
				}
			}

		} catch (Exception ex) {
			logger.error(ex);
		}
	}

	/**
	 * Builds the params once per block, with a random utteranceId and the volume from
	 * speechOptions (default "1"), and returns the same map for reuse. The keys equal
	 * TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID and KEY_PARAM_VOLUME.
	 */
	private HashMap<String,String> speakChunk(String playString, int queueMode, HashMap<String,String> params) {
		// Play the Chunk of Data.
		if(params==null){
			params=new HashMap<String, String>();
			params.put("utteranceId", UUID.randomUUID().toString());
			params.put("volume", "1");
			if(speechOptions!=null) {
				String volume=speechOptions.optString("volume", "1");
				params.put("volume",volume);
				logger.debug("ESpeakSynthesizer : startPlaying() : setting KEY_PARAM_VOLUME = "+volume);
			}
		}
		
		tts.speak(playString, queueMode, params);
		// Waits while the engine reports speaking, rechecking at least every second; onDone and
		// onError notify syncLock to end the wait early. If isSpeaking is already false here, the
		// method returns at once.
		while (tts.isSpeaking()) {
			// Just wait for the tts to finish the Text to Speech =). 
			synchronized(syncLock){
				try{
					syncLock.wait(1000);
				}catch(InterruptedException ex){}
			}
		}
		return params;
	}

	@Override
	public void playUrl(String url) {
		// Throws on every call; only text is spoken.
		throw new UnsupportedOperationException("ESpeakSynthesizer : playUrl() : This method is not supported by this synthesizer : eSpeak");
	}

	@Override
	public void registerEventHandler(IMMISynthesizerEventsHandler handler) {
		this.eventsHandler=handler;
	}

	/**
	 * The flag is set before tts.stop so the play thread and callbacks treat the engine stop as a
	 * cancellation; the lock release and aborted event follow even when nothing was playing.
	 */
	@Override
	public void stopPlay() {
		logger.debug("ESpeakSynthesizer : stopPlay() : begin : tts.isSpeaking="+tts.isSpeaking());
		logger.debug("ESpeakSynthesizer : stopPlay() : canceling play text...");
		stopRequested=true;
		tts.stop();
		releasePlayerLock();
		eventsHandler.raisePlayAbortedEvent();
		clearText();
		logger.debug("ESpeakSynthesizer : stopPlay() : canceling play text...done");
		logger.debug("ESpeakSynthesizer : stopPlay() :  end");
	}

	@Override
	public void pausePlay() {
		logger.debug("ESpeakSynthesizer : pausePlay() : begin");
		// Counts the gap between blocks as playing, so a pause landing while the play thread
		// sleeps still takes effect.
		boolean isPlaying_=isPlaying(true);
		logger.debug("ESpeakSynthesizer : pausePlay() : isPlaying="+isPlaying_+" isPaused="+paused);
		if(!isPlaying(true) && !paused){
			logger.debug("ESpeakSynthesizer : pausePlay() : play text is not active...ignoring request.");
		}else{
			logger.debug("ESpeakSynthesizer : pausePlay() : pausing play text...");
			// Set before tts.stop so the engine's resulting callbacks are ignored; textBlockIndex
			// and the player lock are kept for resumePlay.
			paused=true;
			eventsHandler.raisePlayPausedEvent();
			tts.stop();
			logger.debug("ESpeakSynthesizer : pausePlay() : pausing play text...done");
		}
		
		logger.debug("ESpeakSynthesizer : pausePlay() : end");
	}

	@Override
	public void resumePlay() {
		logger.debug("ESpeakSynthesizer : resumePlay() :  begin");
		// Only the engine's own speaking state is checked here, not the between-blocks phase.
		if(isSpeaking()){
			logger.error("ESpeakSynthesizer : resumePlay() : playing text is already on. ignoring request.");
		}else{
			// resuming makes onStart raise the resumed event; the new thread replays the current
			// block from its start.
			resuming=true;
			paused=false;
			startPlayThread();
			logger.debug("ESpeakSynthesizer : resumePlay() :  end");
		}
	}

	private boolean isSpeaking() {
		boolean speaking=false;
		try{
			if(tts.isSpeaking()){
				speaking=true;
			}
		}catch(Exception ex){
			logger.error("ESpeakSynthesizer : isPlaying() : exception "+ex.toString());
		}
		return speaking;
	}

	/**
	 * With considerTransitionPhase, also true between blocks: three blocks, index 1, engine
	 * silent, no stop or pause gives true. An exception from the engine counts as not playing.
	 */
	private boolean isPlaying(boolean considerTransitionPhase) {
		boolean isPlaying=false;
		try{
			if(tts.isSpeaking()) {
				isPlaying=true;
			}else if(considerTransitionPhase){
				if((!stopRequested) && (!paused) && textBlocks!=null && textBlocks.length>0 && 
						textBlockIndex<textBlocks.length){
					logger.error("ESpeakSynthesizer : isPlaying() : TTS player may be getting ready to play next block of text, assuming isPlaying=true.");
					isPlaying=true;
				}	
			}
		}catch(Exception ex){
			logger.error("ESpeakSynthesizer : isPlaying()#considerTransitionPhase : exception "+ex.toString());
		}
		return isPlaying;
	}
	
	/**
	 * Tries up to MAX_ATTEMPTS+1 times, that is 6 attempts for 5. An already held lock counts as
	 * success without calling acquireLock again; a null lock (the owner would not give it up) is a
	 * failed attempt. A failure is reported only once noOfAttempts exceeds MAX_ATTEMPTS.
	 */
	private boolean acquirePlayerLock() {
		boolean acquired=true;
		int noOfAttempts=0;
		while(noOfAttempts<=MAX_ATTEMPTS){
			try{
				if(playerLock==null)
				playerLock=audioPlayer.acquireLock();
				if(playerLock!=null)
				break;
				logger.error("ERROR : Failed to get player lock. Attempt no = %d",noOfAttempts);
				noOfAttempts++;
			}catch(Exception ex){
				logger.error("ERROR : Failed to get player lock. Attempt no = %d",noOfAttempts,ex);
				noOfAttempts++;
				continue;
			}
		}
		
		if(noOfAttempts>MAX_ATTEMPTS){
			acquired=false;
		}
		return acquired;
	}
	
	/**
	 * Called from onStart for the first block of a fresh play.
	 */
	@Override
	public void playStarted() {
		logger.debug("Raising Play Started Event from eSpeak Synthesizer.");
		eventsHandler.raisePlayStartedEvent();
	}

	/**
	 * Player callback that frees the lock and raises the stopped event only for a play that was
	 * neither stopped nor paused, since those raised their own event.
	 */
	@Override
	public void playStopped() {
		logger.debug("ESpeakSynthesizer : playStopped() : begin");
		releasePlayerLock();
		if (stopRequested || paused) {
			logger.debug(
					"ESpeakSynthesizer : playStopped() : PlayText is canceled, mStopRequested_="+stopRequested+". PlayAborted event is already raised, ignoring callback.");		
		} else {
			logger.debug("ESpeakSynthesizer : playStopped() : raising playComplete event.");
			eventsHandler.raisePlayStoppedEvent();
		}
		logger.debug("ESpeakSynthesizer : playStopped() : end");
	}

	@Override
	public Logger getLogger() {
		return logger;
	}

	/**
	 * Frees the lock before shutting the engine down; failures are logged, not rethrown.
	 */
	@Override
	public void unInit() {
		try{
			logger.debug("ESpeakSynthesizer : unInit() : shutdown tts engine...");
			releasePlayerLock();
			tts.shutdown();
			logger.debug("ESpeakSynthesizer : unInit() : shutdown tts engine...done");
		}catch(Exception ex){
			logger.error("ESpeakSynthesizer : unInit() : shutdown tts engine...exception "+ex.toString());
			logger.error(ex);
		}
	}

	@Override
	public void errorInPlaying(String message) {
		logger.error("ESpeakSynthesizer : errorInPlaying() : error="+message);
	}

	/**
	 * Returns false on every request and leaves playerLock as it is.
	 */
	@Override
	public boolean relinquishPlayerLock() {
		logger.debug("ESpeakSynthesizer : relinquishLock() : requested for relinquishing player lock.");
		return false;
	}

	/**
	 * Only logs; the passed lock is not stored in playerLock.
	 */
	@Override
	public void playerLockReacquired(Object lock) {
		logger.debug("ESpeakSynthesizer : lockReacquired() : acquired player lock.");

	}

	@Override
	public void playerLockRelinquished() {
		logger.debug("ESpeakSynthesizer : lockRelinquished() : relinguished player lock.");
	}
	
	/**
	 * Once playerLock is null, further calls do nothing; if releaseLock throws, the field stays
	 * set and the next call tries again.
	 */
	private void releasePlayerLock() {
		logger.debug("ESpeakSynthesizer : releaseLock() : begin");
		if(playerLock!=null){
			try{
				audioPlayer.releaseLock(playerLock);
				playerLock=null;
			}catch(Exception ex){
				logger.error("ESpeakSynthesizer : releaseLock() : releasing player lock exception %s",ex.toString());
			}
		}
		logger.debug("ESpeakSynthesizer : releaseLock() : end");
	}

	/**
	 * Goes through stopPlay, so it raises an aborted event even with nothing playing; the extra
	 * clearText repeats stopPlay's reset.
	 */
	@Override
	public void unprepare() {
		logger.debug("ESpeakSynthesizer : unprepare() : begin");
		stopPlay();
		clearText();
		logger.debug("ESpeakSynthesizer : unprepare() : end");
	}
	
	/**
	 * Called by the engine after each chunk. It wakes speakChunk first, then decides in order:
	 * paused ignores it, stopped clears text, a pending chunk is consumed, the last block
	 * completes the play, otherwise textBlockIndex moves on. With three blocks, onDone at index 0
	 * and 1 advances to 1 and 2; at index 2 it frees the lock and raises the stopped event.
	 */
	@Override
	public void onDone(String utteranceId){
		logger.debug("ESpeakSynthesizer : onDone() : begin");
		wakeWaiters();
		if(paused){
			logger.debug("ESpeakSynthesizer : onDone() : playText is paused, 'playPaused' event is already raised, ignoring tts.onDone() callback.");
		}else if(stopRequested){
			clearText();
			logger.debug("ESpeakSynthesizer : onDone() : playText is canceled, 'playAborted' event is already raised. ignoring tts.onDone() callback.");
		}else if(takePendingChunk()){
			logger.debug("ESpeakSynthesizer : onDone() : chunk of current text block finished, waiting for remaining chunks.");
		}else if(isLastBlock()){
			logger.debug("ESpeakSynthesizer : onDone() : playing text completed successfully, raising 'playComplete' event...");
			clearText();
			releasePlayerLock();
			playCompleted = true;
			eventsHandler.raisePlayStoppedEvent();
			logger.debug("ESpeakSynthesizer : onDone() : playing text completed successfully, raising 'playComplete' event...done");
			logger.debug("ESpeakSynthesizer : onDone() : end");
		}else{
			textBlockIndex++;
			logger.debug("ESpeakSynthesizer : onDone() : playing next text block. index="+textBlockIndex);
			logger.debug("ESpeakSynthesizer : onDone() : end");
		}
	}
	
	/**
	 * An engine error outside pause or stop ends the whole play with an aborted event and frees
	 * the lock.
	 */
	@Override
	public void onError(String utteranceId){
		logger.debug("ESpeakSynthesizer : onError() : begin :  error="+utteranceId);
		wakeWaiters();
		if(paused || stopRequested){
			logger.debug("ESpeakSynthesizer : onError() : pauseRequested="+paused+" stopRequested="+stopRequested+" ignoring error.");
		}else{
			logger.debug("ESpeakSynthesizer : onError() : raising playAborted event...");
			clearText();
			releasePlayerLock();
			eventsHandler.raisePlayAbortedEvent();
			logger.debug("ESpeakSynthesizer : onError() : raising playAborted event...done");
		}
		logger.debug("ESpeakSynthesizer : onError() : end");
	}
	
	/**
	 * Runs per chunk. The started check precedes clearing resuming, so a resume at block 0 raises
	 * only the resumed event.
	 */
	@Override
	public void onStart(String utteranceId){
		logger.debug("ESpeakSynthesizer : onStart() : begin");
		if(isFirstBlock() && (!resuming)){
			logger.debug("ESpeakSynthesizer : onStart() : play text started...");
			playStarted();
			logger.debug("ESpeakSynthesizer : onStart() : play text started...done");
		}
		
		if(resuming){
			logger.debug("ESpeakSynthesizer : onStart() : play text resumed...");
			notifyResumed();
			resuming=false;
			logger.debug("ESpeakSynthesizer : onStart() : play text resumed...done");
		}
		logger.debug("ESpeakSynthesizer : onStart() : end");
	}
	
	/**
	 * Only logs; pause and stop are handled through the paused and stopRequested flags.
	 */
	@Override
	public void onStop(String utteranceId,boolean interrupted){
		logger.debug("ESpeakSynthesizer : onStop() : utteranceId="+utteranceId+" interrupted="+interrupted);
	}

	private void notifyResumed() {
		eventsHandler.raisePlayResumedEvent();
	}
	
	private void wakeWaiters() {
		synchronized(syncLock){
			syncLock.notifyAll();
		}
	}
	
	/**
	 * Leaves stopRequested and pendingChunks untouched.
	 */
	private void clearText(){
		logger.debug("ESpeakSynthesizer : clearText() : begin");
		textBlockIndex=0;
		textBlocks=null;
		paused=false;
		resuming=false;
		logger.debug("ESpeakSynthesizer : clearText() : end");
	}
	
	/**
	 * Shares syncLock with the increments in playTextBlock so the engine thread and play thread
	 * see one count.
	 */
	private boolean takePendingChunk(){
		synchronized(syncLock){
			if(pendingChunks>0){
				pendingChunks--;
				return true;
			}
			return false;
		}
	}
	
	private boolean isFirstBlock(){
		return (textBlockIndex==0);
	}
	
	private boolean isLastBlock(){
		// False when textBlocks is null, so onDone then takes the advance branch.
		return (textBlocks!=null && textBlocks.length-1==textBlockIndex);
	}

}
