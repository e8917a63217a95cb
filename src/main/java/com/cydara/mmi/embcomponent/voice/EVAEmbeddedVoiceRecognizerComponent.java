/*
 * Connects an IM event bus to an embedded speech recognizer. handleEvent queues IMEvents on a
 * MessageQueue, and processMessage runs them one at a time, dispatching setup, start, stop,
 * suspend, resume, activateEngine and deactivateEngine. Setup parses a JSON configuration on an
 * AsyncTask, unpacking bundled model and dictionary zips into RESOURCE_DIR when they are missing.
 * It then builds a recognizer and one SpeechModuleSearch per grammar, kept in searchModules and in
 * the id-keyed grammarObjMap that the callbacks consult. Recognizer callbacks turn hypotheses into
 * speechResult events and follow each grammar's onResult rules to beep or switch grammars, while
 * two Timers raise speechError for the noInput and tooMuchInput timeouts. setIMHandler must run
 * before init, and mGrammarBeforeBackground_ carries the active grammar id from suspend and the
 * background or pause hooks to the matching resume and foreground hooks.
 */
package com.cydara.mmi.embcomponent.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.audio.TonePlayer;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.embcomponent.voice.speech.CuemeHypothesis;
import com.cydara.mmi.embcomponent.voice.speech.CuemeRecognitionListener;
import com.cydara.mmi.embcomponent.voice.speech.CuemeSpeechRecognizer;
import com.cydara.mmi.embcomponent.voice.speech.CuemeSpeechRecognizerSetup;
import com.cydara.mmi.embcomponent.voice.speech.SpeechModuleSearch;
import com.cydara.mmi.embcomponent.voice.support.EMBVoiceEvents;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;

import edu.cmu.pocketsphinx.Hypothesis;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EVAEmbeddedVoiceRecognizerComponent implements IIMComponent,
		MessageProcessor,CuemeRecognitionListener{

	/**
	 * Returned by getSourceId, which raiseEvent passes for every event, so this is the source id
	 * of all events this component raises.
	 */
	public static final String ViewID = "xe-embvoice";
	
	/**
	 * Passed as the request code of a permission request and compared in the callback to decide
	 * whether a setup or a start is resumed once permission is granted.
	 */
	private static int SETUP_PERMISSION_REQUEST_CODE = 1001;
	private static int START_PERMISSION_REQUEST_CODE = 1002;
	protected static final String TAG = EVAEmbeddedVoiceRecognizerComponent.class
			.getSimpleName();    
    /**
     * Obtained from the application context in init; most methods log through it directly, so init
     * must have run before events, callbacks or lifecycle hooks arrive.
     */
    private Logger logger;
   
    private  IApplicationContext mAppContext_;
    private  IM mIMHandler_;
    private MessageQueue mQueue_;
	/**
	 * Grammar id remembered so recognition can be restarted later. suspend,
	 * onApplicationBackground, onApplicationPaused and onContainerBackground set it; resume and
	 * the foreground or resumed hooks read it and clear it. A speech result or a timeout clears
	 * it, so nothing is restarted afterwards.
	 */
	private String mGrammarBeforeBackground_ = null;
	/**
	 * Built by doSetup or doActivate, and set back to null by deactivateEngine and unInit;
	 * callbacks and handlers check it for null before use.
	 */
	private CuemeSpeechRecognizer recognizer = null;
	/**
	 * Grammar id from the setup config; start uses it when the event carries no grammar name, and
	 * autoStart starts it.
	 */
	private String defaultGrammar = null;
	/**
	 * Raw autoStart string from the setup config; when it reads "true", the default grammar is
	 * started right after setup succeeds or after the engine is activated.
	 */
	private String autoStart = null;
	/**
	 * Allowed sound names from the setup config; every playSound value in onActivate and onResult
	 * blocks must appear in this array, or setup fails with E10006.
	 */
	private JSONArray sounds = null;
	/**
	 * Resolved model and dictionary files from the last setup; doActivate needs both to build a
	 * new recognizer after a deactivateEngine.
	 */
	private File acousticFile = null;
	private File dictionaryFile = null;
	/**
	 * Static, so it is shared by every instance of the component. Setup replaces it with a new
	 * map, so grammars from an earlier setup can no longer be looked up by id.
	 */
	private static HashMap<String, SpeechModuleSearch> grammarObjMap = new HashMap<String, SpeechModuleSearch>();
	/**
	 * Searches in config order; doActivate re-registers them on a new recognizer, so a reactivated
	 * engine knows the same grammars as the last setup.
	 */
	private ArrayList<SpeechModuleSearch> searchModules = null;
	String RESOURCE_DIR = Application.getContext().getFilesDir()+ "/openstream/resources";
	/**
	 * Default model and dictionary paths, used when the setup config names none; setup unpacks the
	 * bundled zip when the path does not exist yet.
	 */
	String englishAcousticModel = RESOURCE_DIR +"/model/en-us-ptm";
	String englishDictionary = RESOURCE_DIR + "/dictionary/cmudict-en-us.dict";
	/**
	 * One Timer each; scheduling a new one cancels the old one first, and the stop methods cancel
	 * the timer and set the field to null.
	 */
	Timer noInputTimer = null;
	Timer tooMuchInputTimer = null;
	/**
	 * Last setup event data that was handed to doSetup, recorded once the setup task has been
	 * launched.
	 */
	private  String setUpData = null;

	
	/**
	 * Funnels every outgoing event to the IM handler under this component's source id; pData is
	 * usually a JSON string built by createIMSuccessResponse or createIMErrorResponse, or null.
	 */
	public void raiseEvent(String pEvent,String pTarget,String pData)
	{
		mIMHandler_.addEvent(getSourceId(), pEvent,pTarget,pData);
	}
	
	/**
	 * Rebuilds a recognizer from the files and searches kept by the last setup and re-registers
	 * each search. When setup has not produced all three, it still raises activateEngineSuccess,
	 * without a recognizer. Any exception while building raises activateEngineFail with E10399.
	 */
	private void doActivate()
	{
		logger.debug("Activating engine");
		try {
			// All three fields are filled by a setup that got past the resource checks, so this
			// tests whether such a setup has run.
			if(acousticFile != null && dictionaryFile != null && searchModules != null) {
				CuemeSpeechRecognizerSetup setupConfig = CuemeSpeechRecognizerSetup.defaultSetup()
					.setAcousticModel(acousticFile)
					.setDictionary(dictionaryFile)
					.setBoolean("-allphone_ci", true);
				// Replaces the field with a fresh recognizer; adding this component as listener is
				// what routes speech callbacks back here.
				recognizer = setupConfig.getRecognizer();
				recognizer.addListener(this);
				for(int i=0; i<searchModules.size(); i++) {
					recognizer.addCuemeSearch(searchModules.get(i));
				}
				// Raised before the autoStart attempt, so a startSuccess or startFail event always
				// follows activateEngineSuccess and never precedes it.
				raiseEvent("activateEngineSuccess", null, null);
				if(autoStart != null && autoStart.equalsIgnoreCase("true")) {
					try {
						switchSearch(grammarObjMap.get(defaultGrammar),false);
						String errorResponse = createIMSuccessResponse("xe-embvoice:startSuccess:S10050", EMBVoiceEvents.statusMap.get("xe-embvoice:startSuccess:S10050"));
	    				raiseEvent("startSuccess",defaultGrammar,errorResponse);
	    			}
	    			catch(Exception e) {
	    				logger.error(e);
	    				String errorResponse = createIMErrorResponse("xe-embvoice:startFail:E10099", EMBVoiceEvents.statusMap.get("xe-embvoice:startFail:E10099"));
	    				raiseEvent("startFail",defaultGrammar,errorResponse);
	    			}
				}
			}
			else {
				logger.debug("Engine was not set up yet using setup event.");
				raiseEvent("activateEngineSuccess", null, null);
			}
		}
		catch(Exception e)
		{
			logger.error(e);
			e.printStackTrace();
			String errorResponse = createIMErrorResponse("xe-embvoice:activateEngineFail:E10399", EMBVoiceEvents.statusMap.get("xe-embvoice:activateEngineFail:E10399"));
			raiseEvent("activateEngineFail",null,errorResponse);
		}
	}
	
	/**
	 * Launches the parse on an AsyncTask and returns at once, so the caller's catch only sees
	 * failures to launch the task. doInBackground returns null on success, or an Exception whose
	 * message is a status code such as "xe-embvoice:setupFail:E10002". onPostExecute then looks up
	 * its description in EMBVoiceEvents.statusMap and raises setupFail, or raises setupSuccess.
	 * The fields it fills are written from the background thread.
	 */
	private void doSetup(final String pEventData) throws Exception
	{
		new AsyncTask<String, Void, Exception>()
		{
			
			@Override
			protected Exception doInBackground(String... params) {
				try {
                    String evtData = params[0];
					// Null or empty event data ends setup with E10000 before any JSON parsing.
					if(evtData == null || evtData.equals(""))
					{
        				return new Exception("xe-embvoice:setupFail:E10000");
        			}

					// Malformed JSON throws here; the outer catch turns it into E10049.
					JSONObject config = new JSONObject(evtData);
					String configVersion = config.optString("version", null);
					// The version must be exactly "1.0": a missing version gives E10001, and any
					// other value, for example "2.0", gives E10002.
					if(configVersion == null)
					{
						return new Exception("xe-embvoice:setupFail:E10001");
					}
					else if(!configVersion.equals("1.0") || configVersion.equals(""))
					{
						return new Exception("xe-embvoice:setupFail:E10002");
					}
					else {
						/*
						 * Acoustic model handling. Extract the bundled model or use the
						 * one given in the setup configuration.
						 */
						String cmuAcousticModel_ = config.optString("acousticModel", null);
						logger.debug("cmuAcousticModel_ : "+cmuAcousticModel_);
						
						// Without an acousticModel entry, the bundled English model is used, and
						// /model.zip is read from the classpath and unpacked only if the model
						// directory does not exist yet.
						if(cmuAcousticModel_ == null)
						{
							if(new File(englishAcousticModel).exists())
							{
								logger.debug("acoustic model exists.");
							}
							else {
								InputStream modelStream=EVAEmbeddedVoiceRecognizerComponent.class.getResourceAsStream("/model.zip");
								if(!extractSpeechResources(modelStream))
								{
									return new Exception("xe-embvoice:setupFail:E10049");
								}
							
							}
							cmuAcousticModel_ = englishAcousticModel;
						}
						else
						{
							cmuAcousticModel_ = RESOURCE_DIR + "/"+ cmuAcousticModel_.trim().substring("resource://".length());
						}
	
						/*
						 * Setup Acoustic model. This is required and must be provided.
						 */
						logger.debug("Cmu acoustic model location : "+cmuAcousticModel_);
						// The existence check covers both the bundled and the configured path; a
						// missing model gives E10049.
						acousticFile = new File(cmuAcousticModel_);
						if(!acousticFile.exists())
						{
							logger.debug(TAG+" : doSetup() : Unable to find acoustic model file : "+cmuAcousticModel_);
							return new Exception("xe-embvoice:setupFail:E10049");
						}
						
						/*
						 * Dictionary handling. Extract the bundled dictionary or use the
						 * one which gets provided in setup configuration.
						 */
						String cmuDictionary_ = config.optString("dictionary", null);
						logger.debug("dictionary : "+cmuDictionary_);
						
						// Dictionary handling mirrors the model: the bundled English dictionary
						// comes from /dictionary.zip, and a configured value is resolved under
						// RESOURCE_DIR.
						if(cmuDictionary_ == null)
						{
							if(new File(englishDictionary).exists())
							{
								logger.debug("english dictionary exists.");
							}
							else
							{
								InputStream dictionaryIs=EVAEmbeddedVoiceRecognizerComponent.class
									.getResourceAsStream("/dictionary.zip");
								if(!extractSpeechResources(dictionaryIs))
								{
									return new Exception("xe-embvoice:setupFail:E10049");
								}
							}
							
							cmuDictionary_ = englishDictionary;
						}
						else
						{
							cmuDictionary_ = RESOURCE_DIR + "/"+ cmuDictionary_.trim().substring("resource://".length());
						}
						

						logger.debug("dictionary location : "+cmuDictionary_);
						dictionaryFile = new File(cmuDictionary_);
						if(!dictionaryFile.exists())
						{
							logger.debug(TAG+" : doSetup() : Unable to find dictionary file : "+cmuDictionary_);
							return new Exception("xe-embvoice:setupFail:E10049");
						}

						// optString with a null fallback leaves defaultGrammar null when the key
						// is absent; start then needs an explicit grammar name.
						defaultGrammar = config.optString("defaultGrammar", null);
						logger.debug("defaultGrammar : "+defaultGrammar);

						/*
						 * autoStart needs to be "true" for the engine to start
						 * automatically with the default grammar. Optional.
						 */
						autoStart = config.optString("autoStart", null);
						logger.debug("autoStart : "+autoStart);

						// With autoStart "true", a missing or empty defaultGrammar stops setup,
						// since there would be nothing to start.
						if(autoStart != null && autoStart.equals("true"))
						{
							if(defaultGrammar == null || defaultGrammar.equals("")) {
								return new Exception("xe-embvoice:setupFail:E100003");
							}
						}
						
						/*
						 * Sounds. MUST be provided as an array of sound names.
						 */
						try {
							// getJSONArray throws when "sounds" is missing or is not an array, so
							// the list is required even if no grammar plays a sound.
							sounds = config.getJSONArray("sounds");
							logger.debug("sounds : "+sounds);
						} catch (Exception e) {
							logger.debug(e.toString()+" exception in reading sounds from setup config");
							return new Exception("xe-embvoice:setupFail:E10000");
						}


						logger.debug(TAG+" : doSetup() : initializing recognizer...");
						// The recognizer is built before the grammars are parsed, because each
						// parsed search is added to it straight away.
						CuemeSpeechRecognizerSetup setupConfig = CuemeSpeechRecognizerSetup.defaultSetup()
							.setAcousticModel(acousticFile)
							.setDictionary(dictionaryFile)
							.setBoolean("-allphone_ci", true);
						recognizer = setupConfig.getRecognizer();
						recognizer.addListener(EVAEmbeddedVoiceRecognizerComponent.this);

						// Replacing the map here means only grammars from this config are found by
						// id once setup returns.
						grammarObjMap = new HashMap<String, SpeechModuleSearch>();
						JSONArray grammars = config.optJSONArray("grammars");
						if(grammars!=null)
						{
							// First pass: collects every non-empty id up front, so an onResult
							// switchTo may name a grammar that appears later in the array.
							List<String> lGrammarList = new ArrayList<String>();
							for(int g = 0; g < grammars.length(); g++)
							{
								JSONObject lgrammar = grammars.getJSONObject(g);
								if(lgrammar != null)
								{
									String id = lgrammar.optString("id", null);
									if(id != null && !id.equals(""))
									{
										lGrammarList.add(id);
									}
								}
							}
							searchModules = new ArrayList<SpeechModuleSearch>();
							for(int i = 0;i < grammars.length();i++)
							{
								JSONObject grammar = grammars.getJSONObject(i);	
								if(grammar != null) {

									//grammar id
									String id = grammar.optString("id",null);
									// A missing or empty id gives E10008; an id already put into
									// the map by an earlier entry gives E10004.
									if(id==null||id.equals(""))
									{
										return new Exception("xe-embvoice:setupFail:E10008");
									}
									else
									{
										if(grammarObjMap.get(id) != null) {
											return new Exception("xe-embvoice:setupFail:E10004");
										}
									}

									//Type of grammar
									String type = grammar.optString("type", "jsgf");
									SpeechModuleSearch search = new SpeechModuleSearch(id,type);


									if(type.equals("jsgf"))
									{
										//Handling jsgf
										String grammarUrl = grammar.optString("url", null);
										if(grammarUrl==null || !grammarUrl.trim().toLowerCase().startsWith("resource://"))
										{
											logger.debug("Invalid grammar url : "+grammarUrl+". Only resource:// protocol is supported.");
											return new Exception("xe-embvoice:setupFail:E10008");
										}
										else {
											grammarUrl = grammarUrl.trim().substring("resource://".length());
											grammarUrl = RESOURCE_DIR + "/"+grammarUrl;
											if(!(new File(grammarUrl).exists())) {
												logger.debug("Unable to find GRAMMAR_SEARCH GRAMMAR file : "+grammarUrl);
												return new Exception("xe-embvoice:setupFail:E10008");
											}
											else {	
												search.setGrammarUrl(grammarUrl);
												
												//On Activate handling
												JSONObject onActivate = grammar.optJSONObject("onActivate");
												logger.debug("onActivate of JSGF : "+onActivate);
												// onActivate is optional; its playSound must be one
												// of the configured sounds, and switchSearch checks
												// only that the stored name is non-empty before
												// beeping.
												if(onActivate != null) {
													String onActivateErrorCode = validateOnActivateBlock(onActivate, sounds);
													if(onActivateErrorCode!=null) {
														return new Exception(onActivateErrorCode);
													} else {
														search.setOnKWActivateSound(onActivate.getString("playSound"));
													}
												}
												JSONObject onResult = grammar.optJSONObject("onResult");
												logger.debug("onResult block : "+onResult);
												// For JSGF grammars onResult holds plain strings: a
												// required playSound from the sounds list and an
												// optional switchTo naming a known grammar id.
												if(onResult != null) {
													String onResultErrorCode = validateOnResultBlockForJSGF(onResult, sounds,lGrammarList);
													if(onResultErrorCode!=null) {
														return new Exception(onResultErrorCode);
													} else {
														search.setOnResult(onResult);
													}
												}
											}
										}
									}
									else if(type.equals("keyword") || type.equals("KWS"))
									{	
										//Handling keyword
										JSONArray triggerPhrases = grammar.optJSONArray("triggerPhrases");
										// Keyword grammars need a triggerPhrases array; without it
										// setup fails with E10049.
										if(triggerPhrases == null)
										{
											logger.debug("Trigger phrases not defined.");
											return new Exception("xe-embvoice:setupFail:E10049");
										}
										else {
											for (int j = 0; j < triggerPhrases.length(); j++) {
												/*
												 * Trigger phrases come as phrase/threshold,
												 * e.g. name/1e-5. Only the phrase before the
												 * slash is added as keyword.
												 */
												String triggerPhrase = (String)triggerPhrases.get(j);
												search
												.addKeyword(triggerPhrase.substring(0, triggerPhrase.indexOf("/")).trim());
											}
										}

										// The full phrase lines, thresholds included, are written
										// to a new temp file in the cache directory, and its path
										// becomes the search's grammar URL; each setup creates
										// another such file.
										File kwfileDir = Application.getContext().getCacheDir();
										File keywordsfile = File.createTempFile("eva_embvoice_keywords", ".txt", kwfileDir);
										logger.debug("temporary keywordsfile="+keywordsfile.getAbsolutePath());
										writeToFile(keywordsfile.getAbsolutePath(),triggerPhrases);
										search.setGrammarUrl(keywordsfile.getAbsolutePath());
										
										//playbeeptype
										JSONObject onActivate = grammar.optJSONObject("onActivate");
										logger.debug("onActivate of KW : "+onActivate);
										if(onActivate != null) {
											String onActivateErrorCode = validateOnActivateBlock(onActivate, sounds);
											if(onActivateErrorCode!=null) {
												return new Exception(onActivateErrorCode);
											} else {
												search.setOnKWActivateSound(onActivate.getString("playSound"));
											}
										}
										// For keyword grammars, onResult's playSound and switchTo
										// are objects keyed by the recognized text, or by "*" as a
										// fallback.
										JSONObject onResult = grammar.optJSONObject("onResult");
										logger.debug("onResult block : "+onResult);
										if(onResult != null) {
											String onResultErrorCode = validateOnResultBlockForKWS(onResult, sounds,lGrammarList);
											if(onResultErrorCode!=null) {
												return new Exception(onResultErrorCode);
											} else {
												search.setOnResult(onResult);
											}
										}
									}

									else {
										// Any other type ends setup with E10007.
										logger.debug("Unsupported grammar type : "+type);
										return new Exception("xe-embvoice:setupFail:E10007");
									}

									//Handling timeouts
									JSONObject timeoutsInSeconds = grammar.optJSONObject("timeoutsInSeconds");
									logger.debug("timeoutsInSeconds of KW : "+timeoutsInSeconds);
									if(timeoutsInSeconds != null) {
										search.setOnTimeOut(timeoutsInSeconds);
									}
									 

									//Register CMU search to Cueme search
									searchModules.add(search);
									recognizer.addCuemeSearch(search);
									grammarObjMap.put(search.getId(), search);
								}
							}
						}
						logger.debug(TAG+" : doSetup() : parsing config complete.");
						// A null result tells onPostExecute that setup succeeded.
						return null;
					}
				} catch (Exception e) {
					logger.error(TAG+" : doSetup() : exception "+e.toString());
					logger.error(e);
					e.printStackTrace();
					// Any exception not handled above, such as a JSON type error or a failed temp
					// file, becomes E10049.
					return new Exception("xe-embvoice:setupFail:E10049");
				}
			}
			
			@Override
			protected void onPostExecute(Exception error) {
				// Runs on the main thread after doInBackground; the exception's message is the
				// status code used both as errorCode and as the key into statusMap.
				if(error != null) {
					Log.e(TAG, TAG+"  : AsyncTask#onPostExecute() : Failed to setup recongnizer, exception "+error);			
	    			String errorCode = error.getMessage();
	    			if(errorCode != null) {
	    				String errorResponse = createIMErrorResponse(errorCode, EMBVoiceEvents.statusMap.get(errorCode));
	    				raiseEvent("setupFail",null,errorResponse);
	    			} 
				} else {
					Log.d(TAG, TAG+"  : AsyncTask#onPostExecute() : setup recongnizer successful.");
					String response = createIMSuccessResponse(
							"xe-embvoice:setupSuccess:S10000", "Setup successful");
	    			raiseEvent("setupSuccess",null,response);
	    			// The start attempt follows setupSuccess, so listeners see setupSuccess before
	    			// startSuccess or startFail.
	    			if(autoStart != null && autoStart.equalsIgnoreCase("true")) {
		    			try {
		    				switchSearch(grammarObjMap.get(defaultGrammar), false);
		    				String errorResponse = createIMSuccessResponse("xe-embvoice:startSuccess:S10050", EMBVoiceEvents.statusMap.get("xe-embvoice:startSuccess:S10050"));
		    				raiseEvent("startSuccess",defaultGrammar,errorResponse);
		    			}
		    			catch(Exception e) {
		    				logger.error(e);
		    				String errorResponse = createIMErrorResponse("xe-embvoice:startFail:E10099", EMBVoiceEvents.statusMap.get("xe-embvoice:startFail:E10099"));
		    				raiseEvent("startFail",defaultGrammar,errorResponse);
		    			}
	    			}
				}
				
			}
		}.execute(pEventData);
	}

	/**
	 * Cancels whatever the recognizer is doing, optionally beeps, starts listening with the given
	 * search and arms the noInput timer. A null search or a null recognizer is only logged, and
	 * nothing is thrown for either. The resume flag is not read.
	 */
	private void switchSearch(SpeechModuleSearch search,boolean resume) throws Exception {
		if(search == null) {
			logger.error(TAG+" : switchSearch() : Failed to switch : search is null.");	
		} else {
			logger.debug("Switch search : "+search.getId());
			
			if (recognizer == null)
  			{
    			logger.error(TAG+" : switchSearch() : recognizer instance is null.");	
  			}	
  			else
  			{
    			// Cancelling first stops the previous search, so only one search listens at a
    			// time.
    			recognizer.cancel();
			try {
				String activateBeep = search.getOnKWActivateSound();
				logger.debug(TAG+" : switchSearch() : playing activate beep. activateBeep=%s",activateBeep);
				// The configured sound name only decides whether a beep plays; the tone passed to
				// TonePlayer is "onebeep" in every case.
				if(activateBeep!=null && !activateBeep.trim().equals("")) {
					logger.debug(TAG+" : switchSearch() : playing activate beep.");
					TonePlayer.playBeep("onebeep",logger);
				}
			}
			catch(Exception e) {
				logger.error(TAG+" : switchSearch() : playing activate beep...exception %s",e);
			}
				recognizer.startListening(search);
				// A timer is armed only when the search's timeouts carry a positive noInput value.
				scheduleNoInputTimeout(search);
			}

		}
	}


	@Override
	public void onBeginningOfSpeech() {

		if(recognizer != null) {
    		logger.debug(TAG+" : onBeginningOfSpeech() : currentSearch = "+recognizer.getGrammarId());
    		// Stop the timer for no speech
    		stopNoInputTimer();
    		try {
    			SpeechModuleSearch search = grammarObjMap.get(recognizer.getGrammarId());
    			scheduleTooMuchInputTimer(search);
    		}
    		catch(Exception e)
    		{
    			logger.debug("Error while creating too much input timer.");
    			e.printStackTrace();
    		}
		}
	}

	@Override
	public void onEndOfSpeech() {
		if(recognizer != null) {
    		logger.debug(TAG+" : onEndOfSpeech() : currentSearch = "+recognizer.getGrammarId());
    		stopTooMuchInputTimer();
    		String grammarId = recognizer.getGrammarId();
    		if(grammarId!=null && grammarObjMap.containsKey(grammarId)) {
    			SpeechModuleSearch search = grammarObjMap.get(grammarId);
    			if(search!=null && !"keyword".equals(search.getType()) && !"KWS".equals(search.getType())) {
    				try {
    					recognizer.stop();
    				}
    				catch(Exception e) {
    					logger.error("ERROR : "+TAG+" : onResult() : fail to stop recognizer. exception "+e.toString());
    					logger.error(e);
    	  			}
    			}
    		}
		}
	}

	@Override
	public void onError(Exception arg0) {
		if(recognizer != null) {
    		logger.debug(TAG+" : onError() :  search="+recognizer.getGrammarId()+" exception "+arg0.toString());
		}
	}

	@Override
	public void onPartialResult(CuemeHypothesis cuemeHypothesis) {
		
		Hypothesis hypothesis = null;
		if(cuemeHypothesis != null) {
			hypothesis = cuemeHypothesis.getHypothesis();
		}
		if (hypothesis != null && hypothesis.getHypstr()!=null && recognizer != null) {
			String s = "";
			if (hypothesis.getHypstr() != null) {
				s = hypothesis.getHypstr().trim();
			}
			logger.debug("on partial result : " + s);
			String grammarId = cuemeHypothesis.getGrammarId();
			if(grammarId!=null && grammarObjMap.containsKey(grammarId)) {
				SpeechModuleSearch search = grammarObjMap.get(grammarId);
				if(search!=null && ("keyword".equals(search.getType()) || "KWS".equals(search.getType()))
						&& search.isKeywordFound(s)) {
					try {
						//kws found. Stop listening to further input.
	    				recognizer.stop();
					}
					catch(Exception e) {
						logger.error("ERROR : "+TAG+" : onPartialResult() : fail to stop recognizer. exception "+e.toString());
						logger.error(e);
		  			}
				}
			}
		} else {
			logger.debug("on partial result : hypothesis is NULL");	
		}
	}

	@Override
	public void onResult(CuemeHypothesis cuemeHypothesis) {
		logger.debug("onResult cuemeHypothesis : " + cuemeHypothesis);
		Hypothesis hypoth = null;
		if (cuemeHypothesis != null) {
			hypoth = cuemeHypothesis.getHypothesis();
		}
		if (hypoth != null && hypoth.getHypstr()!=null && recognizer != null) {
			if (hypoth != null) {
				String text = "";
				if (hypoth.getHypstr() != null) {
					text = hypoth.getHypstr().trim();
				}
				logger.debug(TAG+" : onResult() :  result="+text+"");
				String grammarId = cuemeHypothesis.getGrammarId();
				if(grammarId!=null && grammarObjMap.containsKey(grammarId)) {
					SpeechModuleSearch search = grammarObjMap.get(grammarId);
					if(search!=null) {
						if (("keyword".equals(search.getType()) || "KWS".equals(search.getType()))
								&& search.isKeywordFound(text)) {
							/*
							 * Raise event only if keyword is found. 
							 * Otherwise ignore.
							 */
							try {
								JSONObject speechResult = new JSONObject();
								speechResult.put("id", grammarId);
								speechResult.put("resultText",text);
			    				raiseEvent("speechResult", search.getId(), speechResult.toString());
			    				// Clearing the saved grammar means a later resume or foreground
			    				// hook has nothing to restart after a delivered result.
			    				mGrammarBeforeBackground_ = null;
			    				JSONObject onResult = search.getOnResult();
			    				// -1 means no switchTo applied, so the recognizer is cancelled and
			    				// stays idle until the next start event.
			    				if(processOnResultForKWS(onResult, grammarId,text) == -1)
								{
			    					try {
			    						logger.warn("WARNING : "+TAG+" : onResult() :  serachName="+grammarId
			    								+" is a KWS type grammar. It has not defined any onResult action. stopping the recognizer until next START event comes");
			    						recognizer.cancel();
			    					}
			    					catch(Exception e) {
			    						logger.error("ERROR : "+TAG+" : onResult() : fail to stop recognizer. exception "+e.toString());
			    						logger.error(e);
			    					}
			    				}
							}
							catch(Exception e) {
								logger.error(e);
							}
						}
						else if (!"keyword".equals(search.getType()) && !"KWS".equals(search.getType())) {
								try {
									JSONObject speechResult = new JSONObject();
									speechResult.put("id", grammarId);
									speechResult.put("resultText",text);
				    				raiseEvent("speechResult", grammarId, speechResult.toString());
									mGrammarBeforeBackground_ = null;
				    				JSONObject onResult = search.getOnResult();
				    				if(processOnResultForJSGF(onResult, grammarId) == -1)
				    				{
				    					try {
				    						logger.warn("WARNING : "+TAG+" : onResult() :  serachName="+grammarId
				    								+" is a JSGF type grammar. It has not defined any onResult action. stopping the recognizer until next START event comes");
				    						recognizer.cancel();
				    					}
				    					catch(Exception e) {
				    						logger.error("ERROR : "+TAG+" : onResult() : fail to stop recognizer. exception "+e.toString());
				    						logger.error(e);
				    					}
				    				}
								}
								catch(Exception e) {
									logger.error(e);
								}
						   }
					}
				}
			}
		} else {
    		String response = createIMErrorResponse("xe-embvoice:speechError:E10249",
					"Internal error");
    		raiseEvent("speechError", null,response);
		}
	}

	@Override
	public void onTimeout() {
		if (recognizer == null) {
		}
	}
	
	/**
	 * Throws for a null grammar, so the start handlers report startFail. It removes and re-adds
	 * the listener so that it is attached again after a stop or deactivate detached it, then
	 * switches to the grammar.
	 */
	private void startGrammar(SpeechModuleSearch grammar) throws Exception {
		if (grammar == null)
		{
			logger.error(TAG+" : startRecognizer() : recognizer instance is null.");	
			throw new Exception("Invalid grammar null.");
		}
		if (recognizer != null) {
			recognizer.removeListener(this);
			recognizer.addListener(this);
		}
		switchSearch(grammar,false);
	}
	
	@Override
	public int processMessage(Object message) 
	{
		IMEvent event = (IMEvent)message;
		String eventType = event.getTypeStr();
		logger.debug(TAG+" : processMessage() : Begin : eventType=" + eventType+", event data : "+event.getData());
		try
		{
			if(eventType.equals("setup"))
			{
				logger.debug(TAG+"::start setup");
				try {
					// doSetup only launches the background parse; the setupSuccess or setupFail
					// event arrives later from onPostExecute.
					doSetup((String)event.getData());
					setUpData=(String)event.getData();
				} catch (Exception e) {
					logger.debug(TAG+" : processMessage()#startRecognizer : Failed to start recognizer. exception "+e.toString());
					logger.error(e);
	    			raiseEvent("setupFail",null,
	    					createIMErrorResponse("xe-embvoice:setupFail:E10049",
	    							"Internal error"));
				}
				logger.debug(TAG+"::end setup");
			}
			else if(eventType.equals("start"))
			{
				logger.debug(TAG+"::start");
				SpeechModuleSearch search = null;
				// Event data is the grammar id; a null or blank value falls back to
				// defaultGrammar, or raises startFail E10051 when none is configured.
				String grammarName = (String)event.getData();
				// A blank grammar name starts the default grammar, when one is defined.
				if(grammarName == null || grammarName.trim().equals(""))
				{
					if(defaultGrammar==null) {
						raiseEvent("startFail", grammarName,
								createIMErrorResponse("xe-embvoice:startFail:E10051",
										"Missing grammar id and defaultGrammar is not defined"));
						return 0;
					}
					grammarName = defaultGrammar;
				}
				//grammar name given. It has to be validated.
				search = grammarObjMap.get(grammarName);
				// An unknown grammar id raises startFail and ends the start request.
				if(search==null) {
					raiseEvent("startFail", grammarName,
							createIMErrorResponse("xe-embvoice:startFail:E10050",
									"Invalid grammar id"));
					return 0;
				}
				
				String[] requiredRuntimePermissions = { Manifest.permission.RECORD_AUDIO };
				// Without RECORD_AUDIO the start is deferred: the flag makes the container hooks
				// ignore backgrounding, and the permission callback later starts the grammar with
				// this target and grammar name.
				if (shouldAskPermission(requiredRuntimePermissions)) {
					isRuntimePermissionRequestInProgress_ = true;
					logger.error(TAG + " : doProcessEvent()#setup : requires record audio permissions : "+requiredRuntimePermissions);
					requestRuntimePermissions(START_PERMISSION_REQUEST_CODE, requiredRuntimePermissions, event.getTarget(), grammarName);
				} else {
					isRuntimePermissionRequestInProgress_ = false;
					logger.debug(TAG + " : processMessage()#start : adding grammar...");
					try {
						startGrammar(search);
						raiseEvent("startSuccess",search.getId(),
							createIMSuccessResponse("xe-embvoice:startSuccess:S10050",
								"Start successful"));
					} catch (Exception e) {
						logger.error("Failed to start grammar"+e.toString());
						logger.error(e);
						raiseEvent("startFail",search.getId(),
							createIMErrorResponse("xe-embvoice:startFail:E10099",
								"Internal error"));
					}
					logger.debug(TAG+" : processMessage()#start : adding grammar...done");
				}
				
			}
			else if(eventType.equals("stop"))
			{
				logger.debug(TAG+" : processMessage()#stop : stop grammar...");
				try {
					if(recognizer!=null) 
					{
		    			// The id is saved only to name the target of stopSuccess and is cleared
		    			// right after, so a resume after stop fails with E10300.
		    			mGrammarBeforeBackground_ = recognizer.getGrammarId();
						boolean stopRes = recognizer.stop();
						logger.debug("Stop result : "+stopRes);
						try {
							logger.debug("Removing listener while stopping.");
							// After stop the listener is detached, so no further speech callbacks
							// reach this component. A new start or setup adds it back; doActivate
							// adds it to a new recognizer.
							recognizer.removeListener(this);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						raiseEvent("stopSuccess",mGrammarBeforeBackground_,
								createIMSuccessResponse("xe-embvoice:stopSuccess:S10100",
										"Stop successful"));
						mGrammarBeforeBackground_ = null;
						// Timers are cancelled so they cannot raise speechError after the stop.
						stopNoInputTimer();
						stopTooMuchInputTimer();
					}
					else
					{
						// With no recognizer, stop still succeeds, but with code S10101.
						raiseEvent("stopSuccess",null,
								createIMSuccessResponse("xe-embvoice:stopSuccess:S10101",
										"Recognition not in progress. Nothing to stop."));
					}
				} catch (Exception e) {
					logger.error("Failed to stop grammar"+e.toString());
					logger.error(e);
					e.printStackTrace();
					if(recognizer!=null) {
	    				raiseEvent("stopFail",recognizer.getGrammarId(),
	    						createIMErrorResponse("xe-embvoice:stopFail:E10100",
	    								"Unexpected stop request. Setup not complete."));
	    			} else {
	    				raiseEvent("stopFail",null,
	    						createIMErrorResponse("xe-embvoice:stopFail:E10199",
	    								"Internal error"));
	    			}
				}
				logger.debug(TAG+" : processMessage()#stop : stop grammar...done");
			} 
			else if(eventType.equals("suspend"))
			{
				logger.debug(TAG+" : processMessage()#Suspend : suspend recognition...");
				try {
					if(recognizer!=null) 
					{
						// The current grammar is kept for resume; suspend fails only when cancel
						// reports false and no grammar was active.
						String previousActiveGrammar = recognizer.getGrammarId();
		    			mGrammarBeforeBackground_ = recognizer.getGrammarId();
						boolean result = recognizer.cancel();
		    			if(result==false && previousActiveGrammar == null)
		    			{
		    				raiseEvent("suspendFail",null,
									createIMErrorResponse("xe-embvoice:suspendError:E10250",
											"Unexpected suspend request. No current recognition in progress."));
		    			}
		    			else
		    			{
		    				raiseEvent("suspendSuccess", recognizer.getGrammarId(), null);
		    			}
					}
					else
					{
    					raiseEvent("suspendFail",null,
								createIMErrorResponse("xe-embvoice:suspendError:E10250",
										"Unexpected suspend request. No current recognition in progress."));
					}
				} catch (Exception e) {
					logger.error("Failed to stop grammar"+e.toString());
					logger.error(e);
					raiseEvent("suspendFail",null,
							createIMErrorResponse("xe-embvoice:suspendError:E10249",
									"Internal error"));
				}
				logger.debug(TAG+" : processMessage()#stop : stop grammar...done");
			}
			else if(eventType.equals("resume"))
			{
    			logger.debug(TAG+" : processMessage()#Resume : Resuming recognition...");
				try {
					// Resume needs both a recognizer and a saved grammar; unlike the foreground
					// hooks, it restarts JSGF grammars as well as keyword ones.
					if(recognizer!=null && mGrammarBeforeBackground_!= null) 
					{
						try {
							SpeechModuleSearch grammar = grammarObjMap.get(mGrammarBeforeBackground_);
							if(grammar!=null) {
								startGrammar(grammar);
							}
		    			 mGrammarBeforeBackground_ = null;
						}
						catch(Exception e) {
							logger.debug(TAG+" : processMessage()#Resume :  exception "+e.toString());
							logger.error(e);
						}
		    			// The target is read after the restart, so it names the grammar now active
		    			// in the recognizer.
		    			raiseEvent("resumeSuccess", recognizer.getGrammarId(), null);
					}
					else
					{
    					raiseEvent("resumeFail",null,
								createIMErrorResponse("xe-embvoice:resumeError:E10300",
										"Unexpected Resume request. No Suspended progress."));
					}
				} catch (Exception e) {
					logger.error("Failed to stop grammar"+e.toString());
					logger.error(e);
					raiseEvent("resumeFail",null,
							createIMErrorResponse("xe-embvoice:resumeError:E10349",
									"Internal error"));
				}
				logger.debug(TAG+" : processMessage()#resume : resume recognition ..done");
			}
			else if(eventType.equals("deactivateEngine"))
			{
				logger.debug(TAG+" : processMessage()#S_EventdeactivateEngine : S_EventdeactivateEngine...");
				try {
					if(recognizer!=null) 
					{
		    			// Deactivation discards the saved grammar and the recognizer itself;
		    			// activateEngine or a new setup must build another before speech can be
		    			// started again.
		    			mGrammarBeforeBackground_ = null;
						boolean stopRes = recognizer.stop();
						logger.debug("Stop result : "+stopRes);
						try {
							logger.debug("Removing listener while deactivating.");
							recognizer.removeListener(this);
							recognizer.shutdown();
							recognizer=null;
						}
						catch(Exception e) {
							e.printStackTrace();
						}
						raiseEvent("deactivateEngineSuccess",null,null);
						stopNoInputTimer();
						stopTooMuchInputTimer();
					}
					else
					{
						raiseEvent("deactivateEngineSuccess",null,null);
					}
				} catch (Exception e) {
					logger.error("Failed to deactivate engine"+e.toString());
					logger.error(e);
					e.printStackTrace();
    				raiseEvent("deactivateEngineFail",null,
    						createIMErrorResponse("xe-embvoice:deactivateEngineFail:E10499",
    								"xe-embvoice:deactivateEngineInternalError:E10499"));
				}
				logger.debug(TAG+" : processMessage()#S_EventdeactivateEngine : S_EventdeactivateEngine...done");

			}
			else if(eventType.equals("activateEngine"))
			{
				logger.debug(TAG+"::activate engine");
				try {
					// doActivate catches its own failures and raises activateEngineFail itself, so
					// this catch only covers exceptions that escape it.
					doActivate();
				} catch (Exception e) {
					logger.debug(TAG+" : processMessage()#activate engine : Failed to activate engine. exception "+e.toString());
					logger.error(e);
	    			raiseEvent("activateEngineFail",null,
	    					createIMErrorResponse("xe-embvoice:activateEngineFail:E10399",
	    							"xe-embvoice:activateEngineInternalError:E10399"));
				}
				logger.debug(TAG+"::end activate engine");
			}
		}
		catch(Exception e)
		{
			// Exceptions escaping a branch are only logged here; no event is raised for them.
			logger.error(TAG+ " : processMessage() :  exception "+e.toString());
			logger.error(e);
			e.printStackTrace();
		}

		return 0;
	}

	@Override
	public boolean addEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public void clearStateInfo() {

	}

	@Override
	public String getBase() {
		return null;
	}

	@Override
	public String getSourceId() {
		return ViewID;
	}

	@Override
	public void handleEvent(IMEvent pEvent) {
		logger.debug(TAG+ " : handleEvent() : "+pEvent.getTypeStr());
		if(mQueue_ != null)
		{
			mQueue_.addMessageToQueue(pEvent);
		}
	}

	@Override
	public void imReady() {

	}

	@Override
	public void init(Hashtable hash) throws Exception {
		
		mIMHandler_.register(this);
		mAppContext_ = (IApplicationContext) hash.get("appContext");
		logger = mAppContext_!=null ? mAppContext_.getLogger("com.cydara.mmi.embcomponent.voice.EVAEmbeddedVoiceRecognizerComponent"):null;
		logger.error(TAG+" : init() : Begin");
		mQueue_ = new MessageQueue(this);
		mQueue_.startRunning();
		logger.error(TAG+" : init() : End");
        EMBVoiceEvents.init();
	}

	@Override
	public void onApplicationBackground() throws Exception {
		logger.debug(TAG+" : onApplicationBackground() :  Application in background.");
		if(recognizer != null) {
			logger.debug(TAG+" : onApplicationBackground() :  Stopping recognizer.");
			mGrammarBeforeBackground_ = recognizer.getGrammarId();
			try {
				recognizer.cancel();
				stopNoInputTimer();
				stopTooMuchInputTimer();
				logger.debug(TAG+" : onApplicationBackground() :  Application in background : " +
	    				"Stopping recognizer.done");
			}
			catch(Exception e)
			{
				logger.debug(TAG+" : onApplicationBackground() : stopping recognizer : exception "+e.toString());
				logger.error(e);
			}
		}
	}

	@Override
	public void onApplicationForeground() throws Exception {
		logger.debug(TAG+" : onApplicationForeground() :  Begin");
		if(recognizer != null && mGrammarBeforeBackground_ != null) {
			logger.debug(TAG+" : Application in foreground : Starting recognizer.");
    		try {
    			SpeechModuleSearch grammar = grammarObjMap.get(mGrammarBeforeBackground_);
    			if(grammar!=null) {
    				String type = grammar.getType();
    				logger.debug("Application on foreground : grammar type : "+type);
    				if(type.equals("keyword") || type.equals("KWS")) {
    					logger.debug("initialising recorder Start : keyword search");
    					logger.debug("initialising recorder Done!!");
    					startGrammar(grammar);
    				}
    				else {
    					//JSGF search is not restarted.
    					logger.debug("JSGF grammar - Not starting grammar.");
    				}
    			}
    			mGrammarBeforeBackground_ = null;
    		}
    		catch(Exception e)
    		{
    			logger.debug(TAG+" : onApplicationForeground() :  exception "+e.toString());
    			logger.error(e);
    		}
		}
		logger.debug(TAG+" : onApplicationForeground() :  End");
	}
	
	/**
	 * Same steps as onApplicationBackground: remember the grammar, cancel recognition and stop
	 * both timers.
	 */
	public void onApplicationPaused() throws Exception {
		logger.debug(TAG+" : onApplicationPaused() :  Begin");
		if(recognizer != null) {
			logger.debug(TAG+" :  Stopping recognizer.");
			mGrammarBeforeBackground_ = recognizer.getGrammarId();
			try {
				recognizer.cancel();
				stopNoInputTimer();
				stopTooMuchInputTimer();
				logger.debug(TAG+" :  Application in background : " +
	    				"Stopping recognizer.done");
			}
			catch(Exception e)
			{
				logger.debug(TAG+" :  stopping recognizer : exception "+e.toString());
				logger.error(e);
			}
		}
		logger.debug(TAG+" : onApplicationPaused() :  End");
	}
	
	/**
	 * Unlike onApplicationForeground, restarts the remembered grammar whatever its type.
	 */
	public void onApplicationResumed() throws Exception {
		logger.debug(TAG+" : onApplicationResumed() :  Begin");
		if(recognizer != null && mGrammarBeforeBackground_ != null) {
			logger.debug(TAG+" : Application in foreground : Starting recognizer.");
    		try {
    			SpeechModuleSearch grammar = grammarObjMap.get(mGrammarBeforeBackground_);
    			if(grammar!=null) {
    					logger.debug("initialising recorder Start");
    					logger.debug("initialising recorder Done!!");
    					startGrammar(grammar);
    			}
    			mGrammarBeforeBackground_ = null;
    		}
    		catch(Exception e)
    		{
    			logger.debug(TAG+" : onApplicationResumed() :  exception "+e.toString());
    			logger.error(e);
    		}
		}
		logger.debug(TAG+" : onApplicationResumed() :  End");
	}

	@Override
	public boolean onRestoreState(Hashtable<String, Object> arg0, JSONObject arg1)
			throws Exception {
		return false;
	}

	@Override
	public JSONObject onSaveState() throws Exception {
		return null;
	}

	@Override
	public boolean removeEventListener(String arg0, String arg1) {
		return false;
	}

	@Override
	public boolean removeEventListeners() {
		return false;
	}

	@Override
	public void setBase(String arg0) {

	}

	@Override
	public void setIMHandler(IM pIM) {
		mIMHandler_ = pIM;
	}

	@Override
	public void unInit()  throws Exception {
		logger.debug(TAG+" : uninit() : Begin");
		stopNoInputTimer();
		stopTooMuchInputTimer();
		try {
			recognizer.cancel();
		}
		catch(Exception e)
		{
			//do nothing.
		}

		try {
			recognizer.shutdown();
			recognizer = null;
		}
		catch(Exception e)
		{
			//do nothing.
		}

		if(mQueue_ != null)
		{
			mQueue_.stopQueue();
		}

		logger.debug(TAG+" : uninit() : End");
	}
			
	/**
	 * Applies a keyword grammar's onResult, such as {"playSound":{"hello
	 * robot":"beep"},"switchTo":{"*":"menu"}}. The exact result text is tried as key first, then
	 * "*". For "hello robot", the beep plays and the grammar switches to "menu", returning 0. It
	 * returns -1 when no switch happened, even if a beep played, and the caller then cancels the
	 * recognizer.
	 */
	private int processOnResultForKWS(JSONObject onResult,String grammarId, String result) {
		logger.debug("Process on result for kws : "+result);
		if(onResult != null) {
			JSONObject playSound = onResult.optJSONObject("playSound");
			JSONObject switchTo = onResult.optJSONObject("switchTo");
			if(playSound!=null) {
				try {
					// getString throws JSONException when the text is not a key, which leads to
					// the "*" lookup.
					String beeptype = playSound.getString(result);
					TonePlayer.playBeep(beeptype,logger);
				}
				catch(JSONException e) {
					try {
						String wildcardbeeptype = playSound.getString("*");
						TonePlayer.playBeep(wildcardbeeptype,logger);
					}
					catch(JSONException e2)
					{
						logger.debug("processOnResultForKWS::JSONException in reading the Wild card Beep type");
					}	
				}
			}
			logger.debug("Switchto kws : "+switchTo+", text : "+result);
			if(switchTo != null)
			{
				try {
					String nextGrammarId = switchTo.getString(result);
					// Target ids were checked against the grammar list during setup, so the lookup
					// finds a search configured in the same setup.
					SpeechModuleSearch nextGrammar = grammarObjMap.get(nextGrammarId);
					logger.debug("processOnResultForKWS : "+TAG+" : processOnResultForKWS() :  grammar Id="+grammarId+" is a KWS type grammar. " +
							"result: "+result+" onResult:  switching to nextGramar : "+nextGrammarId);
					switchSearch(nextGrammar,false);
					return 0;
				}
				catch(JSONException e) {
					try {
						String wildcardgrammarId = switchTo.getString("*");
						SpeechModuleSearch nextGrammar = grammarObjMap.get(wildcardgrammarId);
						logger.debug("processOnResultForKWS : EMBVoiceComponnt : processOnResultForKWS() :  grammar Id="+grammarId+" is a KWS type grammar. " +
								"result: "+result+" onResult:  switching to wildcard grammar nextGramar : "+wildcardgrammarId);
						switchSearch(nextGrammar, false);
						return 0;
					}
					catch(JSONException e2) 
					{
						logger.debug("processOnResultForKWS::JSONException in reading the Wild card grammar");
					}
					catch(Exception e2)
					{
						e2.printStackTrace();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		return -1;
	}
	
	/**
	 * JSGF onResult values are plain strings. A missing playSound only skips the beep; the result
	 * is 0 only when a switchTo is present and the switch does not throw, and -1 otherwise.
	 */
	private int processOnResultForJSGF(JSONObject onResult,String grammarId)
	{
		
		if(onResult != null) {
			try {
				String beeptype = onResult.getString("playSound");
				TonePlayer.playBeep(beeptype,logger);
			}
			catch(JSONException e)
			{
				logger.debug("processOnResultForJSGF::JSONException in reading the Beep type for JSGF ");
			}
			try {
				String nextGrammarId = onResult.getString("switchTo");
				SpeechModuleSearch nextGrammar = grammarObjMap.get(nextGrammarId);
				logger.debug("processOnResultForJSGF : "+TAG+" : processOnResultForJSGF :  grammar Id="+grammarId+" " +
						"onResult:  switching to nextGramar : "+nextGrammarId);
				switchSearch(nextGrammar, false);
				return 0;
			}
			catch(JSONException e2)
			{
				logger.debug("processOnResultForJSGF::JSONException in reading the switchTo for JSGF");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		return -1;
	}
	
	/**
	 * Builds {"errorCode":code,"errorDescription":message}. A null message leaves the description
	 * key out, as org.json's put removes a key given null; a description missing from statusMap
	 * therefore yields only the code.
	 */
	private String createIMErrorResponse(String code, String message)
	{
	    try
	    {
	      JSONObject responseObj = new JSONObject();
	      responseObj.put("errorCode",code);
	      responseObj.put("errorDescription",message);
	      return responseObj.toString();
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      logger.error(e);
	      return null;
	    }
	}
	
	/**
	 * Same shape as the error response, with successCode and successDescription keys.
	 */
	private String createIMSuccessResponse(String code, String message)
	{
	    try
	    {
	      JSONObject responseObj = new JSONObject();
	      responseObj.put("successCode",code);
	      responseObj.put("successDescription",message);
	      return responseObj.toString();
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace();
	      logger.error(e);
	      return null;
	    }
	}
	
	/**
	 * Returns null when the block is valid, otherwise a setup status code. playSound is required
	 * and must be in the sounds list (E10006); switchTo is optional but must name a grammar id
	 * from the config (E10005).
	 */
	private String validateOnResultBlockForJSGF(JSONObject onResult,JSONArray psoundlist,List<String> lGrammarList)
	{
		String errorCode = null;
		try {
			String psound = onResult.getString("playSound");
			boolean isSoundValid = false;
			for(int s=0;s < psoundlist.length();s++)
			{
				String asound = (String)psoundlist.get(s);
				if(psound.equals(asound))
				{
					isSoundValid = true;
					break;
				}
			}
			if(isSoundValid == false)
			{
				logger.debug("validateOnResultBlockForJSGF::Invalid playSound value="+psound);
				return "xe-embvoice:setupFail:E10006";
			}
		}
		catch(JSONException e)
		{
			logger.debug("validateOnResultBlockForJSGF::JSONException in reading the Beep type for JSGF ");
			return "xe-embvoice:setupFail:E10006";
		}
		try {
			// optString with a null fallback makes switchTo optional; only a present value is
			// checked.
			String nextGrammarId = onResult.optString("switchTo",null);
			if(nextGrammarId != null)
			{
				if(!lGrammarList.contains(nextGrammarId))
				{
					logger.debug("validateOnResultBlockForJSGF::Invalid switchTo value="+nextGrammarId);
					errorCode = "xe-embvoice:setupFail:E10005";
				}
			}
		}
		catch(Exception e2)
		{
			e2.printStackTrace();
			logger.debug(e2.toString()+" in reading switchTo value in validateOnResultBlockForJSGF");
			errorCode = "xe-embvoice:setupFail:E10005";
		}
		return errorCode;
	}
	/**
	 * Both maps are optional; when present, every value is checked: each playSound value must be a
	 * configured sound (E10006) and each switchTo value a configured grammar id (E10005). For
	 * example, {"switchTo":{"*":"menu"}} passes only if a grammar has id "menu".
	 */
	private String validateOnResultBlockForKWS(JSONObject onResult,JSONArray psoundlist,List<String> lGrammarList)
	{
		String errorCode = null;
		JSONObject playSound = onResult.optJSONObject("playSound");
		JSONObject switchTo = onResult.optJSONObject("switchTo");
		if(playSound != null)
		{
			try {
				for(int i = 0;i < playSound.names().length();i++)
				{
					String akey = playSound.names().getString(i);
					String psound = playSound.getString(akey);
					boolean isSoundValid = false;
					for(int s=0;s < psoundlist.length();s++)
					{
						String asound = (String)psoundlist.get(s);
						if(psound.equals(asound))
						{
							isSoundValid = true;
							break;
						}
					}
					if(isSoundValid == false)
					{
						logger.debug("validateOnResultBlockForKWS::Invalid playSound value="+psound);
						return "xe-embvoice:setupFail:E10006";
					}
				}
			}
			catch(JSONException e)
			{
				logger.debug("validateOnResultBlockForKWS::JSONException in reading the Beep type for JSGF ");
				return "xe-embvoice:setupFail:E10006";
			}
		}
		if(switchTo != null)
		{
			try {
				for(int i = 0;i < switchTo.names().length();i++)
				{
					String akey = switchTo.names().getString(i);
					String nextGrammarId = switchTo.getString(akey);
					if(!lGrammarList.contains(nextGrammarId))
					{
						logger.debug("validateOnResultBlockForKWS::Invalid switchTo value="+nextGrammarId);
						return "xe-embvoice:setupFail:E10005";
					}
				}
			}
			catch(JSONException e)
			{
				logger.debug("validateOnResultBlockForKWS::JSONException in reading the switchTo for JSGF");
				return "xe-embvoice:setupFail:E10005";
			}
			catch(Exception e2)
			{
				e2.printStackTrace();
				logger.debug(e2.toString()+" in reading switchTo value in validateOnResultBlockForKWS");
				errorCode = "xe-embvoice:setupFail:E10005";
			}
		}
		return errorCode;
	}
	/**
	 * Returns E10006 when playSound is missing or not in the sounds list, and null when it is
	 * valid.
	 */
	private String validateOnActivateBlock(JSONObject onActivate,JSONArray psoundlist)
	{
		String errorCode = null;
		try {
			String psound = onActivate.getString("playSound");
			boolean isSoundValid = false;
			// Each sounds entry is cast to String; a non-string entry throws ClassCastException,
			// which doSetup turns into E10049.
			for(int s=0;s < psoundlist.length();s++)
			{
				String asound = (String)psoundlist.get(s);
				if(psound.equals(asound))
				{
					isSoundValid = true;
					break;
				}
			}
			if(isSoundValid == false)
			{
				logger.debug("validateOnActivateBlock::Invalid playSound value="+psound);
				return "xe-embvoice:setupFail:E10006";
			}
		}
		catch(JSONException e)
		{
			logger.debug("validateOnActivateBlock::JSONException in reading the Beep type for JSGF ");
			return "xe-embvoice:setupFail:E10006";
		}
		return errorCode;
	}
	/**
	 * Writes each trigger phrase unchanged, threshold included, on its own line. An element that
	 * cannot be read is skipped, and an IOException is only logged, which can leave the file
	 * partial or empty.
	 */
	private void writeToFile(String kwsfile,JSONArray triggerPhrases) {
		FileOutputStream stream;
   		try {
			stream = new FileOutputStream(kwsfile);
			try {
				for(int j = 0;j < triggerPhrases.length();j++)
	   	   		{
					try {
						String akey = triggerPhrases.get(j).toString();
	       				stream.write(akey.getBytes());
	       				stream.write("\n".getBytes());
					}
					catch(JSONException e)
	   				{
	   					
	   				}
	   	   		}
			}
			finally {
				// Closing in finally releases the file even when a write throws.
				stream.close();
			}	
		} catch (IOException e) {
			Log.e("Exception", "eva_embvoice_keywords File write failed: " + e.toString());
		}
	}
	
	
	/**
	 * Reads tooMuchInput seconds from the search's timeouts; a missing, zero or negative value
	 * schedules nothing. A value of 5 fires once after 5000 ms on the Timer's own thread. A
	 * non-numeric value makes getInt throw to the caller.
	 */
	private void scheduleTooMuchInputTimer(final SpeechModuleSearch search) throws Exception {
		logger.debug("Creating too much input timer.");
		JSONObject timeOutObj = search.getOnTimeOut();
		if(timeOutObj != null && timeOutObj.has("tooMuchInput")) {
			int timeout = timeOutObj.getInt("tooMuchInput");
			if(timeout > 0) {
				// Any earlier timer is cancelled first, so none is left running unreferenced.
				stopTooMuchInputTimer();
				tooMuchInputTimer = new Timer();
				logger.debug("Scheduling tooMuchInputTimer for : "+timeout);
    			tooMuchInputTimer.schedule(new TimerTask()
    			{
	    			public void run()
	    			{
		    			// The task reads the recognizer's grammar when it fires, not the search it
		    			// was scheduled for. If that id is known, it raises speechError E10201,
		    			// cancels recognition and clears the saved grammar so nothing is resumed.
		    			logger.debug(TAG+" : tooMuchInput timout :  search="+recognizer.getGrammarId());
		    			String grammarId = recognizer.getGrammarId();
		    			if(grammarId!=null && grammarObjMap.containsKey(grammarId))
		    			{
		    				String response = createIMErrorResponse("xe-embvoice:speechError:E10201",
		    						"Too much input timeout");
		    				raiseEvent("speechError", grammarId,response);
		    				try {
				    			logger.warn("WARNING : "+TAG+" : on too much input Timeout() :  searchName="+grammarId);
				    			recognizer.cancel();
				    			mGrammarBeforeBackground_ = null;
				    		}
				    		catch(Exception e) {
				    			logger.error("ERROR : "+TAG+" : on too much input Timeout() : fail to stop recognizer. "+e.toString());
				    			logger.error(e);
				  			}
		    			}
	    			}
    			}, (timeout*1000));
			}
		}
	}

	/**
	 * cancel drops the pending task and ends the timer's thread; the field is then nulled so the
	 * next schedule creates a new Timer. Calling it when no timer exists does nothing.
	 */
	private void stopTooMuchInputTimer()
	{
		if(tooMuchInputTimer != null)
		{
			logger.debug("Stopping too much input timer");
			tooMuchInputTimer.cancel();
			tooMuchInputTimer.purge();
			tooMuchInputTimer = null;
		}
	}
	
	/**
	 * Armed by switchSearch each time listening starts and cancelled by onBeginningOfSpeech. If no
	 * speech begins within noInput seconds, the task raises speechError E10200 for the current
	 * grammar, cancels recognition and clears the saved grammar.
	 */
	private void scheduleNoInputTimeout(final SpeechModuleSearch search) throws Exception {
		logger.debug("Creating no input timer.");
		JSONObject timeOutObj = search.getOnTimeOut();
		if(timeOutObj != null && timeOutObj.has("noInput")) {
			int timeout = timeOutObj.getInt("noInput");
			if(timeout > 0) {
				stopNoInputTimer();
				noInputTimer = new Timer();
				logger.debug("Scheduling no input timer for : "+timeout);
    			noInputTimer.schedule(new TimerTask()
    			{
	    			public void run()
	    			{
		    			logger.debug(TAG+" : onTimeout() :  search="+recognizer.getGrammarId());
		    			String grammarId = recognizer.getGrammarId();
		    			if(grammarId!=null && grammarObjMap.containsKey(grammarId))
		    			{
		    				String response = createIMErrorResponse("xe-embvoice:speechError:E10200",
		    						"No input timeout");
		    				raiseEvent("speechError", grammarId,response);
		    				try {
				    			logger.warn("WARNING : "+TAG+" : onTimeout() :  searchName="+grammarId);
				    			recognizer.cancel();
				    			mGrammarBeforeBackground_ = null;
				    		}
				    		catch(Exception e) {
				    			logger.error("ERROR : "+TAG+" : onTimeout() : fail to stop recognizer. "+e.toString());
				    			logger.error(e);
				  			}
		    			}
	    			}
    			}, (timeout*1000));
			}
		}
	}
	
	/**
	 * Same teardown as stopTooMuchInputTimer, for the noInput timer.
	 */
	private void stopNoInputTimer()
	{
		if(noInputTimer != null)
		{
			logger.debug("Stopping no input timer");
			noInputTimer.cancel();
			noInputTimer.purge();
			noInputTimer = null;
		}
		
	}
	/**
	 * Unpacks the zip stream under RESOURCE_DIR, keeping each entry's relative path, so an entry
	 * "a/b.txt" becomes RESOURCE_DIR/a/b.txt. Any exception deletes both the model and dictionary
	 * directories and returns false, so a half-written copy does not pass doSetup's later
	 * existence checks.
	 */
	private boolean extractSpeechResources(InputStream is)
	{
		logger.debug("Extracting speech resources for english.");
		try {
		   ZipInputStream zipinputstream = new ZipInputStream(is);
           ZipEntry zipentry = null;
           while ((zipentry = zipinputstream.getNextEntry()) != null) 
           {
                   String entryName = RESOURCE_DIR+"/"+zipentry.getName();
                   // Both slash kinds are mapped to the platform separator, so entries written
                   // with either one land in the same place.
                   entryName = entryName.replace('/', File.separatorChar);
                   entryName = entryName.replace('\\', File.separatorChar);
                   logger.debug("entryname "+entryName);
                   byte[] buf = new byte[1024];

                   File newFile = new File(entryName);
                   if (zipentry.isDirectory())
                   {
                           if (newFile.mkdirs())
                           {
                                   continue;
                           }
                           else
                           {
                                   break;
                           }
                    }
                   else
                   {
                           // Parent directories are created for file entries too, in case the
                           // archive has no directory entry for them.
                           if ((newFile.getParentFile() != null) && (!newFile.getParentFile().exists())
                                 && (!newFile.getParentFile().mkdirs()))
                           {
                                   break;
                           }
                           FileOutputStream fileoutputstream = new FileOutputStream(entryName);
                           int n;
                           // Copies the entry in chunks of up to 1024 bytes until read returns -1
                           // at the end of the entry.
                           while ((n = zipinputstream.read(buf, 0, 1024)) > -1)
                           {
                                   fileoutputstream.write(buf, 0, n);
                           }
                           fileoutputstream.close();
                           zipinputstream.closeEntry();
                   }
           }
           zipinputstream.close();
           return true;
		}
		catch(Exception e)
		{
			  Log.e("Exception", "Exception in extracting resources. " + e.toString());
			  if(new File(RESOURCE_DIR+"/model").exists())
			  {
				FileUtils.deleteDirectory(RESOURCE_DIR+"/model");
			  }
			  if(new File(RESOURCE_DIR+"/dictionary").exists())
			  {
				FileUtils.deleteDirectory(RESOURCE_DIR+"/dictionary");
			  }
		}
		return false;
	}
	
	@Override
	public void onContainerBackground() throws Exception {
		logger.debug(TAG+" : onContainerBackground() :  Begin");
		if(isRuntimePermissionRequestInProgress_)
		{
			logger.error(TAG + " : onContainerBackground() : Runtime permission request is in progress. Ignore onContainerBackground!");
			return;
		}
		if(recognizer != null) {
			logger.debug(TAG+" :  Stopping recognizer.");
			mGrammarBeforeBackground_ = recognizer.getGrammarId();
			try {
				recognizer.cancel();
				stopNoInputTimer();
				stopTooMuchInputTimer();
				logger.debug(TAG+" :  Application in background : " +
	    				"Stopping recognizer.done");
			}
			catch(Exception e)
			{
				logger.debug(TAG+" :  stopping recognizer : exception "+e.toString());
				logger.error(e);
			}
		}
		logger.debug(TAG+" : onContainerBackground() :  End");
	}

	@Override
	public void onContainerForeground() throws Exception {
		logger.debug(TAG+" : onContainerForeground() :  Begin");
		if(isRuntimePermissionRequestInProgress_)
		{
			logger.error(TAG + " : onContainerForeground() : Runtime permission request is in progress. Ignore onContainerBackground!");
			return;
		}
		if(recognizer != null && mGrammarBeforeBackground_ != null) {
			logger.debug(TAG+" : Container in foreground : Starting recognizer.");
    		try {
    			SpeechModuleSearch grammar = grammarObjMap.get(mGrammarBeforeBackground_);
    			if(grammar!=null) {
    				String type = grammar.getType();
    				logger.debug("container on foreground : grammar type : "+type);
    				if(type.equals("keyword") || type.equals("KWS")) {
    					logger.debug("initialising recorder Start : keyword search");
    					logger.debug("initialising recorder Done!!");
    					startGrammar(grammar);
    				}
    				else {
    					//JSGF search is not restarted.
    					logger.debug("JSGF grammar - Not starting grammar.");
    				}
    			}
    			mGrammarBeforeBackground_ = null;
    		}
    		catch(Exception e)
    		{
    			logger.debug(TAG+" : onContainerForeground() :  exception "+e.toString());
    			logger.error(e);
    		}
		}
		logger.debug(TAG+" : onContainerForeground() :  End");
	}

	/**
	 * Set when start asks for RECORD_AUDIO, and cleared by the permission callback or by a failed
	 * request; the container hooks return early while it is set.
	 */
	private boolean isRuntimePermissionRequestInProgress_ = false;

	/**
	 * Returns true when running on API 23 or higher and at least one permission is not granted;
	 * below API 23, with no context, or with a null or empty array it returns false.
	 */
	public boolean shouldAskPermission(String[] permissions) {
		boolean shouldAsk = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = Application.getContext();
			if ((context != null) && (permissions != null) && (permissions.length > 0)) {
				for (int i = 0; i < permissions.length; i++) {
					int permissionResult = context.checkSelfPermission(permissions[i]);
					if(permissionResult != PackageManager.PERMISSION_GRANTED) {
						shouldAsk = true;
						break;
					}
				}
			}
		}
		return shouldAsk;
	}
	
	/**
	 * Hands target and data to Application.requestPermissions in a context map that comes back in
	 * the callback. On success, the callback resumes setup or start according to the request code;
	 * on denial, it raises setupFail or startFail with a permissions error. A failure to send the
	 * request raises the same fail event with the exception text as its description.
	 */
	private void requestRuntimePermissions(final int reqCode, String[] permissions, String target,
										   Object data) {
		try {
			final HashMap<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("target", target);
			contextData.put("data", data);
			Application.requestPermissions(reqCode, permissions, contextData,
					new IRuntimePermissionsResult() {
						@Override
						public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult, HashMap<String, Object> contextData) {
							// Cleared first, whatever the outcome, so the container hooks react
							// again.
							isRuntimePermissionRequestInProgress_ = false;
							// Null or empty result arrays end the callback without raising any
							// event.
							if ((permissions != null) &&
									(permissions.length > 0) &&
									(grantResult != null) &&
									(grantResult.length > 0)){
								boolean success = true;
								// success turns false as soon as any permission is denied; the log
								// line shows the running value, not each permission's own result.
								for(int i =0; i < permissions.length; i++) {
									String permission = permissions[i];
									int grant = grantResult[i];
									if(grant != PackageManager.PERMISSION_GRANTED) {
										success = false;
									}
									logger.debug(TAG+" : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, success);
								}

								String target = (String) contextData.get("target");
								Object eventData = contextData.get("data");

								if(success) {
									logger.debug(TAG + " : requestRuntimePermissions()#onRequestPermissionsResult() : User granted requested permissions.");
									if (requestCode == SETUP_PERMISSION_REQUEST_CODE) {
										logger.debug(TAG + " : activate()#onRequestPermissionsResult() : resuming setup...");
										try {
											doSetup((String) eventData);
											setUpData = (String) eventData;
										} catch (Exception e) {
											logger.debug(TAG+" : processMessage()#startRecognizer : Failed to start recognizer. exception "+e.toString());
											logger.error(e);
											raiseEvent("setupFail",target, createIMErrorResponse("xe-embvoice:setupFail:E10049","Internal error"));
										}
									}
									else if (requestCode == START_PERMISSION_REQUEST_CODE) {
										logger.debug(TAG + " : requestRuntimePermissions()#onRequestPermissionsResult() : resuming start...");
										String grammarName = (String) eventData;
										// Looks the grammar up again at callback time; one removed
										// by a later setup gives null, and startGrammar then raises
										// startFail.
										SpeechModuleSearch search = grammarObjMap.get(grammarName);
										try {
											startGrammar(search);	
											raiseEvent("startSuccess", target, createIMSuccessResponse("xe-embvoice:startSuccess:S10050", "Start successful"));
										} catch (Exception e) {
											logger.error("Failed to start grammar"+e.toString());
											logger.error(e);
											raiseEvent("startFail",target,createIMErrorResponse("xe-embvoice:startFail:E10099","Internal error"));
										}
									}
								}
								else {
									logger.error(TAG + " : requestRuntimePermissions()#onRequestPermissionsResult() : User denied permission.");
									// toJson builds a new object, so adding requiredPermissions
									// does not alter the shared PERMISSIONS_ERROR constant. A
									// denied RECORD_AUDIO yields errorCode 8888, errorMessage
									// "permission_error" and one requiredPermissions entry with
									// isPermissionGranted false.
									JSONObject error = EVAEmbeddedVoiceRecognizerComponentException.PERMISSIONS_ERROR.toJson();
									JSONArray entries = new JSONArray();
									if((permissions != null) &&
											(permissions.length > 0) &&
											(grantResult != null) &&
											(grantResult.length > 0)){
										
										for(int i =0; i < grantResult.length; i++) {
											try {
												JSONObject entry = new JSONObject();
												String permission = permissions[i];
												boolean isGranted = (grantResult[i] == PackageManager.PERMISSION_GRANTED);
												entry.putOpt("permission", permission);
												entry.putOpt("isPermissionGranted", isGranted);
												if(!isGranted) {
													try {
														// When the rationale flag is false for a denied
														// permission, the entry reports
														// isDoNotAskAgainCheckedByUser as true; if the query
														// throws, both keys are left out.
														boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(permission);
														entry.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
														entry.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowRequestPermissionRationale);
													} catch(Exception e2) {
														//do nothing...
													}
												}
												entries.put(entry);
											} catch(Exception e) {
												//do nothing
											}
										}
									}
									try {
										error.putOpt("requiredPermissions", entries);
									} catch(JSONException je) {
										//do nothing
									}

									if (requestCode == SETUP_PERMISSION_REQUEST_CODE) {
										raiseEvent("setupFail", target, error.toString());
									} else if (requestCode == START_PERMISSION_REQUEST_CODE) {
										raiseEvent("startFail", target, error.toString());
									}
								}
							}
						}
					}, logger);

		} catch (Exception e) {
			// Cleared here so the container hooks do not keep ignoring events when the request
			// itself failed.
			isRuntimePermissionRequestInProgress_ = false;
			logger.error(TAG+" : requestRuntimePermissions() : requesting permission failed : exception : %s",e);
			logger.error(e);
			if (reqCode == SETUP_PERMISSION_REQUEST_CODE) {
				raiseEvent("setupFail", target,
						EVAEmbeddedVoiceRecognizerComponentException.PERMISSIONS_ERROR.toJson(e.toString()).toString());
			} else if (reqCode == START_PERMISSION_REQUEST_CODE) {
				raiseEvent("startFail", target,
						EVAEmbeddedVoiceRecognizerComponentException.PERMISSIONS_ERROR.toJson(e.toString()).toString());
			}
		}
	}
	
	/**
	 * Carries a numeric code, a short error name and a description, and renders them as JSON for
	 * event data. The static constants are shared templates, and each toJson call builds a new
	 * object from them.
	 */
	static class EVAEmbeddedVoiceRecognizerComponentException extends Exception {
		public final int errorCode;
		public final String errorMessage;
		public final String errorDescription;
		static final String KEY_ERROR_CODE = "errorCode";
		static final String KEY_ERROR_MESSAGE = "errorMessage";
		static final String KEY_ERROR_DESCRIPTION = "errorDescription";

		private static final long serialVersionUID = 1L;

		public static final EVAEmbeddedVoiceRecognizerComponentException INVALID_EVENT_TARGET = componentEx(
				1000, "invalid_event_target", "Invalid event target");
		public static final EVAEmbeddedVoiceRecognizerComponentException INVALID_EVENT_DATA = componentEx(1001,
				"invalid_event_data", "Invalid event data.");
		public static final EVAEmbeddedVoiceRecognizerComponentException SDK_ERROR = componentEx(1002,"sdk_error", "SDK error.");
		public static final EVAEmbeddedVoiceRecognizerComponentException PERMISSIONS_ERROR = componentEx(8888, "permission_error",
				"User denied requested permissions.");
		public static final EVAEmbeddedVoiceRecognizerComponentException UNKNOWN_ERROR = componentEx(9999,
				"unknown_error", "unknown error.");


		public EVAEmbeddedVoiceRecognizerComponentException(int code, String error,
															String errorDescription, Throwable rootCause) {
			// The description also becomes the Throwable message.
			super(errorDescription, rootCause);
			this.errorCode = code;
			this.errorMessage = error;
			this.errorDescription = errorDescription;
		}

		public JSONObject toJson() {
			JSONObject error = new JSONObject();
			try {
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				error.putOpt(KEY_ERROR_DESCRIPTION, errorDescription);
			} catch (Exception je) {
				// do not throw...
			}

			return error;
		}

		/**
		 * A null description falls back to the constant's own errorDescription, so toJson(null)
		 * matches toJson().
		 */
		public JSONObject toJson(String description) {
			JSONObject error = new JSONObject();
			try {
				error.putOpt(KEY_ERROR_CODE, errorCode);
				error.putOpt(KEY_ERROR_MESSAGE, errorMessage);
				error.putOpt(KEY_ERROR_DESCRIPTION, description == null ? errorDescription : description);
			} catch (Exception je) {
				// do not throw...
			}

			return error;
		}

		/**
		 * Adds a "request" object with eventName and eventData when requestEvent is non-null.
		 * String and JSONObject data are stored as they are, and any other type as its string
		 * form.
		 */
		public JSONObject toJson(String description, String requestEvent,
								 Object requestData) {
			JSONObject error = toJson(description);
			try {
				if (requestEvent != null) {
					JSONObject request = new JSONObject();
					request.putOpt("eventName", requestEvent);
					if (requestData != null) {
						if (requestData instanceof String) {
							request.putOpt("eventData", (String) requestData);
						} else if (requestData instanceof JSONObject) {
							request.putOpt("eventData", (JSONObject) requestData);
						} else {
							request.putOpt("eventData", "" + requestData);
						}
					}
					error.putOpt("request", request);
				}
			} catch (Exception e) {
				//do nothing.
			}
			return error;
		}

		public String toJsonString() {
			return toJson().toString();
		}

		@Override
		public String toString() {
			// Prefixes the JSON form with the class name, so logs show code, name and description
			// together.
			return "EVAEmbeddedVoiceRecognizerComponentException: " + toJsonString();
		}

		/**
		 * Builds the shared constants with no root cause.
		 */
		private static EVAEmbeddedVoiceRecognizerComponentException componentEx(int code,
				String error, String description) {
			return new EVAEmbeddedVoiceRecognizerComponentException(code, error,
					description, null);
		}
	}
	
}
