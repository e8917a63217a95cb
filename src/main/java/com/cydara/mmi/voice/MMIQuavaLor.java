/*
 * Connects the IM event bus to a pluggable speech recognizer and speech synthesizer. handleEvent
 * queues incoming IMEvents, and the queue hands each one back through processMessage to
 * doProcessEvent, which resolves its numeric type and drives the current recognizer or
 * synthesizer. Those adapters report back through the raise* callbacks, which forward named events
 * to the IM handler under the x-voice source id. Providers come from key-to-class-name maps read
 * in init, fall back to RemoteRecognizer and ESpeakSynthesizer, and can be swapped at runtime.
 * init has to run before events are processed, because logging and provider setup depend on the
 * context it reads. onSaveState snapshots provider keys, prepare data and grammars and then tears
 * everything down, and onRestoreState rebuilds from that snapshot.
 */
package com.cydara.mmi.voice;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.queue.MessageProcessor;
import com.cydara.cueme.queue.MessageQueue;
import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.gui.IRuntimePermissionsResult;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.ApplicationUtil;
import com.cydara.mmi.util.JSONUtils;
import com.cydara.mmi.util.StringUtil;
import com.cydara.mmi.voice.adapter.IMMIRecognizer;
import com.cydara.mmi.voice.adapter.IMMIRecognizerEventsHandler;
import com.cydara.mmi.voice.adapter.IMMISynthesizer;
import com.cydara.mmi.voice.adapter.IMMISynthesizerEventsHandler;
import com.cydara.mmi.voice.adapter.MMIQuavaLorError;
import com.cydara.mmi.voice.remote.client.RemoteRecognizer;
import com.cydara.mmi.voice.espeak.ESpeakSynthesizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MMIQuavaLor implements IIMComponent, MessageProcessor,IMMIRecognizerEventsHandler, IMMISynthesizerEventsHandler {
	/**
	 * Tags every event sent through sendEvent and is what getSourceId reports to the IM layer.
	 */
	private static final String SOURCE_ID = "x-voice";    
    
    private static final String LOGGER_NAME = "com.cydara.mmi.voice";
    /**
     * Both provider keys are used twice: as the entry in addlInfo.configuration that holds the
     * key-to-class map, and as the entry in the top-level configuration object that names the
     * default provider key.
     */
    private static final String TTS_PROVIDERS_KEY = "TTSProviders";
    private static final String ASR_PROVIDERS_KEY = "ASRProviders";    
    
    /**
     * Passed with the permission request and compared again in the result callback, where it
     * decides whether to resume startRecognize or send recordingAborted.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 1001;
    
    /**
     * Passed as the first argument to the recognizer's addGrammar and removeGrammar, and saved and
     * restored with the component state.
     */
    private String base = null;    
    private IM imHandler = null;
    /**
     * Tracks only the recognizer. prepareRecognizer sets it, unprepareRecognizer and a recognizer
     * switch clear it, and grammar and recognize events are refused while it is false.
     */
    private boolean prepared = false;
    private IMMIRecognizer recognizer = null;
    private IMMISynthesizer synthesizer = null;    
    
    private IApplicationContext appContext;
    /**
     * Key-to-class-name maps. They stay null when addlInfo lacks them, and then useRecognizer and
     * useSynthesizer return false, so only the default providers are used.
     */
    private JSONObject ttsProviders;
    private JSONObject asrProviders;
    private Logger logger = null;
    
    /**
     * Holds curSynthesizer and prepareData, which onSaveState saves. A provider switch replaces
     * the object, so prepare data from the previous provider does not carry over.
     */
    private JSONObject synthesizerConfig = new JSONObject();
    private JSONObject recognizerConfig = new JSONObject();
    
    /**
     * Mirrors the grammars handed to the recognizer so they can be saved and re-added on restore;
     * cleared on a recognizer switch and by removeAllGrammars.
     */
    private List<String> grammars = new ArrayList<String>();
    
    /**
     * Read and reset to true by raisePlayAbortedEvent; set to true before each deliberate
     * stopPlay.
     */
    private boolean suppressPlayAborted = true;
    /**
     * True from the moment RECORD_AUDIO is requested until the result callback, or a failed
     * request, clears it; stopPlayback checks it before stopping the recognizer.
     */
    private boolean permissionRequestPending = false; 
    
    private MessageQueue messageQueue;
    
    public MMIQuavaLor() {
        // Started here so handleEvent can enqueue right away. cleanup stops it and onRestoreState
        // starts a new one.
        this.messageQueue = new MessageQueue(this);        
        this.messageQueue.startRunning();
    }
    
    /**
     * Sets the base URI for a page.
     * 
     * @param base
     *        Base URI to be specified
     */
    public void setBase(final String base) {        
    	this.base = base;
    }
    
    /**
     * Returns the base URI for a page.
     * 
     * @return baseUri
     *        The baseUri used
     */
    public String getBase() {
    	return this.base;
    }
    
    /**
     * Returns the id through which this component is identified.
     * 
     * @return Returns the id information
     */    
    public String getSourceId() {
    	return SOURCE_ID;
	}
    
    /**
     * Sets the IM handler used for raising events.
     * 
     * @param imHandler
     *        IM handler
     */
    public void setIMHandler(final IM imHandler) {
    	this.imHandler = imHandler;
    }
    
    private void sendEvent(final String event, final String fieldId, final Object data) {
		// Events raised before setIMHandler are dropped without notice.
		if(this.imHandler != null) {
			this.imHandler.addEvent(SOURCE_ID, event, fieldId, data);
		}
	}
    
    /**
     * Called when the component gets initialized. Reads the configuration
     * and sets up the recognizer and synthesizer providers.
     * 
     * @param pConfig
     *        Hashtable containing the configuration about the component
     *          
     * @throws Exception
     *         Any error while reading the information from the configuration
     */    
    public void init(final Hashtable<String, Object> pConfig) throws Exception {
    	// The context has to come first: initProviders logs through the logger and reads the
    	// provider maps that initContext loads.
    	initContext(pConfig);    
        initProviders(pConfig);        
    }
    
    private void initContext(final Hashtable<String, Object> pConfig) throws Exception {
    	// A missing appContext entry casts to null, and the next line then throws out of init.
    	this.appContext = (IApplicationContext)pConfig.get("appContext");
        this.logger = appContext.getLogger(LOGGER_NAME);
        readAddlInfo(pConfig);        
        this.logger.debug("MMIQuavaLor :: initialize() : end");
    }
    
    // Provider maps (key -> class name) come from addlInfo.configuration
    private void readAddlInfo(final Hashtable<String, Object> config) {
    	try {               
            // Errors here, including a missing configuration object inside addlInfo (optJSONObject
            // returns null and the next access throws), are caught and logged, and any provider
            // map read earlier is kept.
            JSONObject addlInfo = (JSONObject) config.get("addlInfo");
            logger.debug("addlInfo: %s", addlInfo);

            if (addlInfo != null) {
                JSONObject configAddlInfo = addlInfo.optJSONObject("configuration");
                
                this.ttsProviders = configAddlInfo.optJSONObject(TTS_PROVIDERS_KEY);
                this.asrProviders = configAddlInfo.optJSONObject(ASR_PROVIDERS_KEY);
            }
        }catch (Exception ex) {
            this.logger.error(ex);
        }
    }
    
    private void initProviders(final Hashtable<String, Object> pConfig) {
    	// A null key makes loadProvider look up the default key in the config's configuration
    	// entry.
    	initRecognizer(pConfig, null);
        initSynthesizer(pConfig, null);
    }
    
    private void initRecognizer(final Hashtable<String, Object> pConfig, final String providerKey) {
    	// Set only when useRecognizer swapped in a custom provider, which has already run
    	// setUpRecognizer itself.
    	boolean loaded = false;
    	try {            
            loaded = loadProvider(pConfig, ASR_PROVIDERS_KEY, providerKey);
        }
        catch (Throwable ex) {
            logger.error(ex);
        }        
        finally {
            // Runs in finally, so a failed or missing provider lookup still leaves a usable
            // recognizer. RemoteRecognizer is the default.
            if (recognizer == null) {
            	recognizer = new RemoteRecognizer();
            }
            
            // A custom provider loaded through useRecognizer has been set up there already.
            if (!loaded) {
            	setUpRecognizer();
            }
        }
    }
    
    private void initSynthesizer(final Hashtable<String, Object> pConfig, final String providerKey) {
    	// Same flow as initRecognizer, with ESpeakSynthesizer as the fallback and no grammar or
    	// prepared state involved.
    	boolean loaded = false;
    	try {            
            loaded = loadProvider(pConfig, TTS_PROVIDERS_KEY, providerKey);
        }
        catch (Throwable ex) {
            logger.error(ex);
        }        
        finally {
            // When a synthesizer already exists, as after onSaveState, and no provider loads, that
            // same instance is set up again instead of being replaced.
            if (synthesizer == null) {
            	synthesizer = new ESpeakSynthesizer();
            }            
            
            if (!loaded) {
            	setUpSynthesizer();
            }
        }
    }
    
    /**
     * Resolves a provider key and hands it to useSynthesizer or useRecognizer, whichever matches
     * the category. It returns true only when a new provider instance was installed, and logs and
     * swallows any error as false.
     */
    private boolean loadProvider(final Hashtable<String, Object> config, final String category, String providerKey) {
    	boolean isSuccess = false;
        
        try {
            // An explicit key wins. For example, a restore passing "x" uses "x" directly, while a
            // null or blank key reads configuration.optString("ASRProviders"), which gives "" when
            // absent; then nothing loads and the result is false.
            if(StringUtil.isBlank(providerKey) && config.containsKey("configuration")) {
                JSONObject configuration = (JSONObject)config.get("configuration");                
                providerKey = configuration.optString(category);
            }                        
            
            logger.debug("Custom Provider Key  : %s", providerKey);

            if (StringUtil.isNotBlank(providerKey)) {
            	// The category is compared against the two known keys; any other category loads
            	// nothing.
            	if(category.equalsIgnoreCase(TTS_PROVIDERS_KEY)) {
            		isSuccess = this.useSynthesizer(providerKey);
            	}
            	else if(category.equalsIgnoreCase(ASR_PROVIDERS_KEY)) {
            		isSuccess = this.useRecognizer(providerKey);
            	}
            }
        }
        catch(Exception ex) {
            logger.error(ex);
        }
        
        return isSuccess;
    }
    
	/**
	 * Swaps in the recognizer class mapped to recognizerKey. It returns false when the key is
	 * absent from asrProviders, the class cannot be loaded, or instantiation or casting throws,
	 * and in each of those cases the current recognizer stays in place.
	 */
	private boolean useRecognizer(final String recognizerKey) {
        boolean isSuccessful = false;
		
		if (asrProviders != null && asrProviders.has(recognizerKey)) {            
            try {
                logger.debug("Voice Component Using recognizer : %s", recognizerKey);
                
                // The old instance is released only after the new one is created, so a failure
                // leaves the working recognizer untouched.
                IMMIRecognizer curRecognizer = this.recognizer;
                
                logger.debug("useRecognizer providerClass name=%s", this.asrProviders.getString(recognizerKey));
                
                Class<?> providerClass = loadProviderClass(this.asrProviders.getString(recognizerKey));
                if (providerClass != null) {
                	// Needs an accessible no-argument constructor. If the class does not implement
                	// IMMIRecognizer, the cast throws before the assignment and the field keeps
                	// its old value.
                	recognizer = (IMMIRecognizer) providerClass.newInstance();
                	
                	logger.debug("useRecognizer mCurrentRecognizer=%s", this.recognizer);
                	
                    isSuccessful = true;
                    
                    this.recognizerConfig = new JSONObject();
                    // A fresh config keeps only the new key, which onSaveState saves and
                    // onRestoreState passes back into initRecognizer.
                    this.recognizerConfig.put("curRecognizer", recognizerKey);
                    
                    if (curRecognizer != null) {
                        curRecognizer.unInit();
                    }
                    
                    // The new recognizer starts with no grammars, so the mirror list is emptied.
                    // prepared is cleared after setup, so a prepare event must come before
                    // grammars can be added or recognition started.
                    this.grammars.clear();   
                    setUpRecognizer();
                    this.prepared = false;
                }
            }
            catch (Exception e) {
            	logger.error(e);			
            }
        }
		
		logger.debug("useRecognizer end: %b=", isSuccessful);
        
        return isSuccessful;
	}
    
   /**
    * Same swap sequence as useRecognizer, applied to the synthesizer map. Grammars and the
    * prepared flag are left alone because they belong to the recognizer.
    */
   public boolean useSynthesizer(final String synthesizerKey) {
        boolean isSuccessful = false;
        
        if (ttsProviders != null && ttsProviders.has(synthesizerKey)) {            
            try {
                logger.debug("Voice Component Using Synthesizer : %s", synthesizerKey);
                
                IMMISynthesizer curSynthesizer = this.synthesizer;
                
                Class<?> providerClass = loadProviderClass(this.ttsProviders.getString(synthesizerKey));
                if (providerClass != null) {
                	synthesizer = (IMMISynthesizer) providerClass.newInstance();
                	
                	logger.debug("useSynthesizer mCurrentSynthesizer=%s", this.synthesizer);
                	
                    isSuccessful = true;
                    
                    this.synthesizerConfig = new JSONObject();
                    this.synthesizerConfig.put("curSynthesizer", synthesizerKey);
                    
                    if (curSynthesizer != null) {
                        curSynthesizer.unInit();
                    }
                    
                    setUpSynthesizer();
	            }
            }
            catch (Exception e) {
            	logger.error(e);			
            }
        }
        
        logger.debug("useSynthesizer end: %b=", isSuccessful);
        
        return isSuccessful;
	}
    
    private void setUpSynthesizer() {
        // Every provider receives the component's logger in its init config and then registers
        // this object as its event handler, so its callbacks reach the raise* methods.
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("Logger", this.logger);
        
        this.synthesizer.init(config);        
        this.synthesizer.registerEventHandler(this);        
    }
    
    private void setUpRecognizer() {
        Hashtable<String, Object> config = new Hashtable<String, Object>();
        config.put("Logger", this.logger);
        
        this.recognizer.init(config);
        this.recognizer.registerEventHandler(this);        
    }
    
    private Class<?> loadProviderClass(final String className)  {
    	// A null return counts as failure, and callers then skip the swap.
    	return ApplicationUtil.getClassFromClassPath("PROVIDER_CLASS", className, logger);
    }
    
    /**
     * Queues an IMEvent destined to this component for processing.
     * 
     * @param evt
     *        IMEvent that needs to be handled
     */
    public void handleEvent(final IMEvent evt) {
    	// Only enqueues the event. The queue later calls processMessage, which runs
    	// doProcessEvent, so events are handled in the order they were added.
    	this.messageQueue.addMessageToQueue(evt);
    }    
    
    /**
     * Dispatches one queued event by numeric type. Any exception is caught at the end and logged
     * with the event's type string, so one failing event does not stop later ones.
     */
    public void doProcessEvent(final IMEvent evt) {
    	StringBuffer logData = new StringBuffer();
		logData.append("Voice Handle Event:  : ");
		evt.debug(logData);
		
		this.logger.debug(logData.toString());
		this.logger.debug("\n\n\n\n <===========Voice Handle Event============> ");
    
    	try {            
            // -1 means neither a numeric type nor a known type string, so the event is ignored.
            short type = getEventType(evt);
            
            if(type != -1) {
            	switch(type) {            			
            		case 1001: { // prepare
                		logger.debug("MMIQuavaLor :: EventPrepare event raised");
                		
                		// The same prepare data goes to both providers. Only the recognizer
                		// ignores blank data, so prepared stays false in that case.
                		String data = (String)evt.getData();
                		
                		prepareRecognizer(data);                    
                		prepareSynthesizer(data);
                		
                		break;
                	}
                	
                	case 1002: { // unPrepare
                		logger.debug("MMIQuavaLor :: EventUnPrepare event raised");
                		
                		unprepareRecognizer();
                		unprepareSynthesizer();
                		
                		break;
                	}
                	
                	case 1003: { // addGrammar
                		logger.debug("MMIQuavaLor :: EventAddGrammar event raised");
                		addGrammar((String)evt.getData());                    	
                		break;
                	}
                	
                	case 1005: { // removeGrammar
                		logger.debug("MMIQuavaLor :: EventRemoveGrammar event raised");
                		
	                    // Without a prepared recognizer, removeGrammarFail is raised with the
	                    // message as its data instead of a grammar.
	                    if(prepared) {
	                    	String data = (String)evt.getData();
	                        this.recognizer.removeGrammar(this.base, data);                        
	                        // List.remove drops only the first equal string, so a grammar added
	                        // twice still has one copy listed.
	                        this.grammars.remove(data);                        
	                    }
	                    else {
	                        logger.debug("MMIQuavaLor not Initialized");
	                        this.raiseRemoveGrammarStatusEvent("QuavaLor not Initialized", false);
	                    }
                		break;
                	}
                	
                	case 1007: { // removeAllGrammars
	                	logger.debug("MMIQuavaLor :: EventRemoveAllGrammars event raised");
	                	
	                	if(prepared) {
	                		this.recognizer.removeAllGrammars();
	                        this.grammars.clear();
	                	}
	                	else {
	                		logger.debug("MMIQuavaLor not Initialized");
	                		this.raiseRemoveAllGrammarsStatusEvent("QuavaLor not Initialized", false);
	                	}
                		break;
                	}
                	
                	case 1008: { // startRecognize
                        logger.debug("MMIQuavaLor :: EventStartRecognize event raised");                        
                        
                        if(this.prepared) {
                        	if(this.synthesizer != null) {
                                // Playback is stopped before recognition starts, so synthesized
                                // speech is not still playing while audio is captured.
                                this.synthesizer.stopPlay();                    
                        	}
                        	
                        	// Runtime permission start
                           	String[] requiredRuntimePermissions = new String[] { Manifest.permission.RECORD_AUDIO };
                        	
                           	// On API 23+ a missing RECORD_AUDIO grant defers recognition. The
                           	// event target and data go with the request, and the result callback
                           	// resumes startRecognize with that data.
                           	if(shouldAskPermission(requiredRuntimePermissions)){
	                        	// permission is not granted, ask for it
	                        	MMIQuavaLor.this.permissionRequestPending = true;
	                        	logger.error("MMIQuavaLor : doProcessEvent()#EventStartRecognize : requires RECORD_AUDIO permissions : " + requiredRuntimePermissions);
	                        	requestRecordPermission(REQUEST_CODE_RECORD_AUDIO, requiredRuntimePermissions, evt.getTarget(), evt.getData());
	                        }
                        	else {
                        		// permission granted , ok to proceed 
                        		MMIQuavaLor.this.permissionRequestPending = false;
                        		
                        		String beepData = (String)evt.getData();
		                        logger.debug("MMIQuavaLor :: beepData : %s", beepData);
		                        // The event data is parsed into a JSONObject through JSONUtils
		                        // before it is handed to the recognizer.
		                        this.recognizer.startRecognize(JSONUtils.getJsonObject(beepData, this.logger));
                        	}
                        	// Runtime permission end		                        
                        }
                        else {
                        	logger.debug("MMIQuavaLor not Initialized");
                        }                        
                        
                		break;
                	}
                	
                	case 1010: { // stopRecognize
                		logger.debug("MMIQuavaLor :: EventStopRecognize event raised");
                		
                		if(this.prepared) {
                			String beepData = (String)evt.getData();
		                    logger.debug("MMIQuavaLor :: beepData : %s", beepData);
	                        // Calls recognize, not stopRecognize, with the parsed event data.
	                        this.recognizer.recognize(JSONUtils.getJsonObject(beepData, this.logger));
                		}
                		else {
                			logger.debug("MMIQuavaLor not Initialized");
                		}
                		
                		break;
                	}
                	
                	case 1011: { // stopSynthesize
                		if(this.synthesizer != null) {
                			// Set before the stop, so the playAborted that follows is forwarded by
                			// raisePlayAbortedEvent.
                			this.suppressPlayAborted = true;
                            this.synthesizer.stopPlay();
                		}
                		
                		break;
                	}
                	
                	case 1012: { // playUrl
                		String data = (String)evt.getData();
                		
	                    if (this.synthesizer != null) {
	                        this.synthesizer.playUrl(data);    		
	                    }
                		
                		break;
                	}                	
                	
                	case 1013: // playText
                	// 1016 shares this branch but has no type-string mapping, so only events that
                	// carry that numeric type reach it. Returning on blank text leaves the method
                	// just as break would.
                	case 1016: {
                		String data = (String)evt.getData();     
                		
                		if (StringUtil.isBlankOrNull(data)) {
                            logger.debug("MMIQuavaLor :: playtext :  data is empty");
                            
                			return;
                        }
	                    
	                    if (this.synthesizer != null) {
	                        this.synthesizer.playText(data);    		
	                    }
	                    
	                    break;                        
                	}
                	
                	case 1018: { // prepareRecognizer
                        logger.debug("MMIQuavaLor :: EventPrepareRecognizer event raised");
                        
                        // The provider setup in init always assigns a fallback recognizer, so this
                        // guards only against events arriving before init.
                        if (this.recognizer == null) {
                            logger.error("Error : Recognizer not registered.");
                            break;
                        }
                        
                        String data = (String)evt.getData();
                        prepareRecognizer(data);                        
                                                
                		break;
                	}
                	
                	case 1022: { // prepareSynthesizer
                		logger.debug("MMIQuavaLor :: EventPrepareSynthesizer event raised");
                		
	                    if (this.synthesizer != null) {
	                        String data = (String)evt.getData();
	                        prepareSynthesizer(data);                        
	                    }
                		break;
                	}
                	
                	case 1023: { // useSynthesizer
                		String data = (String)evt.getData();
                		
	                    // The outcome is reported as a usingSynthesizer or failToUseSythesizer
	                    // event, with no data.
	                    boolean status = this.useSynthesizer(data);
	                    if (status) {
	                        this.sendEvent("usingSynthesizer", null, null);
	                    }
	                    else {
	                        this.sendEvent("failToUseSythesizer", null, null);
	                    }
                		break;
                	}
                	
                	case 1024: { // useRecognizer
                		String data = (String)evt.getData();
                		 
	                    boolean status = this.useRecognizer(data);
	                    if (status) {
	                        this.sendEvent("usingRecognizer", null, null);
	                    }
	                    else {
	                        this.sendEvent("failToUseRecognizer", null, null);
	                    }
                		break;
                	}
                	
                	case 1025: { // pausePlay
                		if (this.synthesizer != null) {
	                        this.synthesizer.pausePlay();
	                    }
                		break;
                	}
                	
                	case 1026: { // resumePlay
                		if (this.synthesizer != null) {
	                        this.synthesizer.resumePlay();
	                    }
                		break;
                	}
                	
                	case 1048: { // getRecognizer
                		logger.debug("Get the recognizer");
                		
	                    if(JSONUtils.isNotEmpty(this.asrProviders)) {
	                    	// Sends the provider keys as a JSONArray from names(), or null data
	                    	// when no map is configured.
	                    	this.sendEvent("recognizers", null, this.asrProviders.names());
	                    }
	                    else {
	                    	this.sendEvent("recognizers", null, null);
	                    }
                		break;
                	}
                	
                	case 1049: { // getSynthesizer
                		 logger.debug("Get the synthesizer");
                		 
	                     if(JSONUtils.isNotEmpty(this.ttsProviders)) {
	                     	this.sendEvent("synthesiers", null, this.ttsProviders.names());
	                     }
	                     else {
	                     	this.sendEvent("synthesiers", null, null);
	                     }
                		break;
                	}
                	
                	default: {
                		break;
                	}
                }
            }
        }
        catch (Exception e) {
        	this.logger.error("MMIQuavaLor : doProcessEvent()#" + evt.getTypeStr() + " exception %s", e);
            this.logger.error(e);
        }
	}

	private void prepareRecognizer(final String data) throws JSONException {
		// Blank data leaves both the config and prepared unchanged. For example, a restore whose
		// saved prepareData is "" keeps the recognizer unprepared, so its grammars fail to re-add.
		if(this.recognizer != null && StringUtil.isNotBlank(data)) {            
            this.recognizerConfig.put("prepareData", data);
            
            this.recognizer.prepare(data);
            this.prepared = true;
        }
	}

	/**
	 * Unlike the recognizer, blank or null data is stored and forwarded to the synthesizer.
	 */
	private void prepareSynthesizer(final String data) throws JSONException {
		if (this.synthesizer != null)  {                            
            this.synthesizerConfig.put("prepareData", data);
            this.synthesizer.prepare(data);
        }
	}

	private void unprepareRecognizer() throws JSONException {
		if(this.recognizer != null) {            
            this.recognizer.unprepare();
            
            // Removing prepareData means a save taken after unprepare does not re-prepare on
            // restore.
            this.recognizerConfig.remove("prepareData");
            this.prepared = false;
        } 
	}

	private void unprepareSynthesizer() throws JSONException {
		if (this.synthesizer != null) {
        	this.synthesizer.unprepare();
        	
            this.synthesizerConfig.remove("prepareData");
        }
	}
	
	/**
	 * Shared by the addGrammar event and onRestoreState. It is gated on prepared, and a failure
	 * raises addGrammarFail with the message as data.
	 */
	private void addGrammar(final String data) {
		if (this.prepared) {
            this.recognizer.addGrammar(this.base, data);
            this.grammars.add(data);
        }
        else {
            logger.debug("MMIQuavaLor not Initialized");
            this.raiseAddGrammarStatusEvent("QuavaLor not Initialized", false);
        }
	}	

	public boolean removeEventListener(final String nodeId, final String eventType) {
		// This method and the other listener methods keep no registrations and always report
		// success.
		return true;
	}
	
	// Maps an event's type string to its numeric type when no type is set
	private short getEventType(final IMEvent event) {
		short type = event.getType();
                
        // Example: an event with type -1 and type string "playText" becomes 1013. Several mapped
        // names (cancel, help, ready, voiceResult and others) have no case in doProcessEvent and
        // fall to its default.
        if (type == -1) {
            String eventDesc = event.getTypeStr();
            if(eventDesc != null)  {
                if (eventDesc.equals("addGrammar")) {
                    type = 1003;
                }
                else if (eventDesc.equals("cancel")) {
                    type = 1092;
                }
                else if (eventDesc.equals("help")) {
                    type = 1041;
                }
                else if (eventDesc.equals("initialized")) {
                    type = 1031;
                }
                else if (eventDesc.equals("noinput")) {
                    type = 1043;
                }
                else if (eventDesc.equals("nomatch")) {
                    type = 1042;
                }
                else if (eventDesc.equals("prepare")) {
                    type = 1001;
                }
                else if (eventDesc.equals("ready")) {
                    type = 1032;
                }
                else if (eventDesc.equals("recognizing")) {
                    type = 1036;
                }
                else if (eventDesc.equals("recording")) {
                    type = 1034;
                }
                else if (eventDesc.equals("recordingComplete")) {
                    type = 1035;
                }
                else if (eventDesc.equals("removeGrammar")) {
                    type = 1005;
                }
                else if (eventDesc.equals("removeAllGrammars")) {
                    type = 1007;
                }
                else if (eventDesc.equals("startRecognize")) {
                    type = 1008;
                }
                else if (eventDesc.equals("startSynthesize")) {
                    type = 1009;
                }
                else if (eventDesc.equals("stopRecognize")) {
                    type = 1010;
                }
                else if (eventDesc.equals("stopSynthesize")) {
                    type = 1011;
                }
                else if (eventDesc.equals("synthesizing")) {
                    type = 1037;
                }
                else if (eventDesc.equals("unPrepare")) {
                    type = 1002;
                }
                else if (eventDesc.equals("voiceResult")) {
                    type = 1033;
                }
                else if (eventDesc.equals("playText")) {
                    type = 1013;
                }
                else if (eventDesc.equals("playUrl")) {
                    type = 1012;
                }
                else if (eventDesc.equals("prepareSynthesizer")) {
                    type = 1022;
                }
                else if (eventDesc.equals("prepareRecognizer")) {
                    type = 1018;
                }
                else if (eventDesc.equals("useSynthesizer")) {
                    type = 1023;
                }
                else if (eventDesc.equals("useRecognizer")) {
                    type = 1024;
                }
                else if (eventDesc.equals("getRecognizer")) {
                    type = 1048;
                }
                else if (eventDesc.equals("getSynthesizer")) {
                    type = 1049;
                }
                else if (eventDesc.equals("pausePlay")) {
                    type = 1025;
                }
                else if (eventDesc.equals("resumePlay")) {
                    type = 1026;
                }
            }
        }
                    
        return type;
	}
	
	public void raiseHelpEvent() {
		this.sendEvent("help", null, null);
	}
	
	public void raiseNoInputEvent() {
		this.sendEvent("noinput", null, null);
	}
	
	public void raiseNoMatchEvent() {
		this.sendEvent("nomatch", null, null);
	}
	
	public void raiseProcessingEvent() {
		this.sendEvent("processing", null, null);
	}
	
	public void raiseReadyEvent() {
		logger.debug("MMIQuavaLor :: After prepare event Raising ready event");
        this.sendEvent("ready", null, null);
	}
	
	public void raiseRecordingCompleteEvent() {
		this.sendEvent("recordingComplete", null, null);
	}
	
	public void raiseRecordingAbortedEvent() {
		this.sendEvent("recordingAborted", null, null);
	}

	public void raiseRecordingErrorEvent(final String errorMessage) {
		// Raises the same recordingAborted name as raiseRecordingAbortedEvent, but carries the
		// error message as data.
		this.sendEvent("recordingAborted", null, errorMessage);
	}
	
	public void raiseRecordingStartedEvent() {
		this.sendEvent("recording", null, null);
	}
	
	public void raiseVoiceResultEvent(final String name, final String value) {
		this.logger.debug("VoiceResult : name=" + name + " value=" + value);
        // The result name travels as the field id and the value as the event data.
        this.sendEvent("voiceResult", name, value);
	}
	
	public void raiseAddGrammarStatusEvent(final String grammar, final boolean isSuccess) {
		if(isSuccess) {
            this.sendEvent("addGrammarDone", null, grammar);
        }
        else {
            this.sendEvent("addGrammarFail", null, grammar);
        }
	}
	
	public void raiseRemoveGrammarStatusEvent(final String grammar, final boolean isSuccess) {
		if(isSuccess) {
            this.sendEvent("removeGrammarDone", null, grammar);
        }
        else {
            this.sendEvent("removeGrammarFail", null, grammar);
        }
	}
	
	public void raiseProcessingCompleteEvent() {
		this.sendEvent("processingComplete", null, null);
	}
	
	public void raisePlayAbortedEvent() {
		// Forwards playAborted only while the flag is true, then resets the flag to true for the
		// next abort.
		if(this.suppressPlayAborted) {
            this.sendEvent("playAborted", null, null);
        }
        
        this.suppressPlayAborted = true;
	}
	
	public void raisePlayStartedEvent() {
		this.sendEvent("playStarted", null, null);
	}
	
	public void raisePlayStoppedEvent() {
		// Reported to the IM layer as playCompleted.
		this.sendEvent("playCompleted", null, null);
	}
	
	public void raiseVoiceResultsCompleteEvent() {
		this.sendEvent("voiceResultsComplete", null, null);
	}

	public void unInit() throws Exception {
		this.logger.debug("uninit :: QuavaLor");
		
		this.cleanup();
	}
	
	private void cleanup() {
		this.logger.debug("cleanup :: QuavaLor");
		
		// Order: both providers are released, then the queue is stopped. Queued events are not
		// processed again until onRestoreState starts a new queue.
		this.synthesizer.unInit();
		this.recognizer.unInit();
		
		this.messageQueue.stopQueue();
	}
	
	public synchronized void setCuemeReady(final boolean isReady) {
		// Only logs the flag and keeps no state.
		this.logger.debug("setCuemeReady() : isCuemeReady flag=%b", isReady);	
	}

	public int processMessage(Object pMessage) {
		// Always returns 0, whatever the event's outcome.
		doProcessEvent((IMEvent) pMessage);
		
		return 0;
	}

	public boolean addEventListener(String nodeId, String eventType) {
		return true;
	}

	public boolean removeEventListeners() {
		return true;
	}

	public void clearStateInfo() {
		
	}

	public void imReady() {
		logger.debug("MMIQuavaLor : imReady() : arrived");	
		this.setCuemeReady(true);
		logger.debug("MMIQuavaLor : imReady() : setCuemeReady() raised.");	
	}

	public void onApplicationBackground() throws Exception {
		// Moving to the background stops playback and, unless a permission request is pending,
		// stops recognition.
		this.stopPlayback();
	}

	public void onApplicationForeground() throws Exception {
		this.logger.debug("onApplicationForeground :: MMIQuavaLor");
	}

	/**
	 * Captures the state and then runs cleanup, so the component is inert until onRestoreState
	 * runs with this snapshot.
	 */
	public JSONObject onSaveState() throws Exception {
		this.logger.debug("MMIQuavaLor : onSaveState :: start");
		
		JSONObject data = new JSONObject();        
        data.put("base", this.base);
        data.put("synthesizerConfig", this.synthesizerConfig);
        data.put("recognizerConfig", this.recognizerConfig);
        // Only the mirrored list is saved; grammars that were refused while unprepared are not
        // part of it.
        data.put("grammars", JSONUtils.getJSONArray(this.grammars));
        
        this.cleanup();
        
		this.logger.debug("MMIQuavaLor : onSaveState :: end: %s", data);
        
        return data;
	}

	public boolean onRestoreState(Hashtable<String, Object> config,
			JSONObject stateInfo) throws Exception {
		// The context is rebuilt here (provider maps come from readAddlInfo), and the message
		// queue stopped in cleanup is started anew.
		this.initContext(config);
		// cleanup stopped the old queue, so a new queue bound to this component is created and
		// started.
		if (!this.messageQueue.isRunning()) {
			this.messageQueue = new MessageQueue(this);
			this.messageQueue.startRunning();
		}
		this.logger.debug("VoiceCompnent : onRestoreState:: start %s", stateInfo);
		
		if(stateInfo != null) {
			try {
				// optString gives "" when base was not saved.
				this.base = stateInfo.optString("base");
	            // getJSONObject throws when the key is missing. The catch below then logs it and
	            // skips every later restore step.
	            JSONObject synthesizerConfig =  stateInfo.getJSONObject("synthesizerConfig");

	            if (synthesizerConfig != null) {
	                String curSynthesizer = synthesizerConfig.optString("curSynthesizer");
	                
	                // Passing the saved key makes loadProvider skip the configured default. A
	                // blank saved key falls back to that default.
	                this.initSynthesizer(config, curSynthesizer);
	                this.prepareSynthesizer(synthesizerConfig.optString("prepareData"));	                
	            }
	
	            JSONObject recognizerConfig = stateInfo.getJSONObject("recognizerConfig");

	            if (recognizerConfig != null) {
	                String curRecognizer = recognizerConfig.optString("curRecognizer");
	                
	                // useRecognizer empties the grammar mirror, so the saved array below is the
	                // only source of grammars to re-add.
	                this.initRecognizer(config, curRecognizer);
	                this.prepareRecognizer(recognizerConfig.optString("prepareData"));	                
	            }
	
	            JSONArray grammars = stateInfo.getJSONArray("grammars");
	            if ((grammars != null) && (grammars.length() > 0)) {
	                for (int idx = 0; idx < grammars.length(); idx++) {
	                    // Each grammar goes through addGrammar, which succeeds only if
	                    // prepareRecognizer above marked the recognizer prepared.
	                    this.addGrammar(grammars.getString(idx));
	                }
	            }
			}
			catch (Exception ex) {
				this.logger.error(ex);
			}
		}
		
		this.logger.debug("VoiceCompnent : onRestoreState :: end");
		
		// Returns true even when part of the restore threw and was only logged.
		return true;
	}

	public void onContainerBackground() throws Exception {
		this.stopPlayback();
	}

	public void onContainerForeground() throws Exception {		
		this.logger.debug("onContainerForeground :: MMIQuavaLor");
	}
	
	/**
	 * Stops any playback and recognition, except that a pending permission request only clears its
	 * flag. Backgrounding while the permission dialog is up therefore does not stop the
	 * recognizer.
	 */
	private void stopPlayback() {
		if(this.synthesizer != null) {
            this.suppressPlayAborted = true;
            this.synthesizer.stopPlay();
        }
		
		if(this.permissionRequestPending) {
            logger.error("MMIQuavaLor : onContainerForeground()#stopRecognizerAndSynthesizer :: Runtime permission request is in progress. Ignore stopRecognizer request onContainerBackground!");
            this.permissionRequestPending = false;
        }
        else if(this.recognizer != null) {
            this.recognizer.stopRecognize();
        }
	}

	public void raisePlayPausedEvent() {
		sendEvent("playPaused", null, null);		
	}

	public void raisePlayResumedEvent() {
		sendEvent("playResumed", null, null);
	}

	public void raiseRemoveAllGrammarsStatusEvent(String data,
			boolean isSuccess) {
		if(isSuccess) {
            sendEvent("removeAllGrammarsDone", null, data);
        }
        else {
            sendEvent("removeAllGrammarsFail", null, data);
        }
	}
	
	/**
	 * Returns true as soon as any listed permission is not granted, on API 23 or later only. For
	 * example, {RECORD_AUDIO} denied gives true, while a null context, an empty array or an older
	 * API level gives false.
	 */
	public boolean shouldAskPermission(final String[] permissions){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Context context = Application.getContext();
			
			if(context != null && permissions != null && permissions.length > 0){
				for(int i=0; i<permissions.length; i++){
					int permissionResult = context.checkSelfPermission(permissions[i]);
					
					if(permissionResult != PackageManager.PERMISSION_GRANTED) {
						return true;
					}
				}
			}
		}
		
		return false;		
	}
	
	/**
	 * Asks for the permissions through Application, storing target and data as request context.
	 * The callback either resumes recognition or sends recordingAborted with a permissions error,
	 * and a failure to ask also sends recordingAborted.
	 */
	private void requestRecordPermission(final int reqCode, final String[] permissions, final String target, final Object data) {
		String[] curPermissions = permissions;
		
		try {
			HashMap<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("target", target);
			// String concatenation stores a null event payload as the text "null".
			contextData.put("data", "" + data);
			
			Application.requestPermissions(reqCode, curPermissions, contextData, new IRuntimePermissionsResult() {
				
				public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResult, final HashMap<String, Object> contextData) {
					// Cleared before the grants are inspected, so stopPlayback works normally
					// again whatever the outcome.
					MMIQuavaLor.this.permissionRequestPending = false;
					
					if((permissions != null && permissions.length > 0) && (grantResult != null && grantResult.length > 0)) {
						boolean success = true;

						for (int i=0; i<permissions.length; i++) {
							String permission = permissions[i];
							// grantResult is read at the same index as permissions, so both arrays
							// are expected to be the same length.
							int grant = grantResult[i];
							
							// success stays false once any permission is refused. With {granted,
							// denied}, for example, it ends false.
							if (grant != PackageManager.PERMISSION_GRANTED) {
								success = false;
							}
							
							logger.debug("MMIQuavaLor : requestRuntimePermissions#onRequestPermissionsResult : permission [%s] : %b", permission, success);
						}

						final String eventData = (String)contextData.get("data");
						
						if (success) {
							final int rqCode = requestCode;
							
							// Recognition resumes on a new thread rather than through the message
							// queue.
							new Thread(new Runnable() {
								
								public void run() {
									logger.debug("MMIQuavaLor : activate()#onRequestPermissionsResult() : User granted requested permissions.");
									
									if (rqCode == REQUEST_CODE_RECORD_AUDIO) {										
										logger.debug("MMIQuavaLor : activate()#onRequestPermissionsResult() : resuming startRecognizer...");
										
										recognizer.startRecognize(JSONUtils.getJsonObject(eventData, logger));
									}
								}
							}).start();
						}
						else {
							logger.error("MMIQuavaLor : activate()#onRequestPermissionsResult() : User denied permission.");
							
							// The error JSON lists one entry per permission, giving its grant
							// state and, for refusals, whether Android would show a rationale.
							JSONObject error = MMIQuavaLorError.PERMISSIONS_ERROR.toJson();
							JSONArray entries = new JSONArray();
							
							if((permissions != null && permissions.length > 0) && (grantResult != null && grantResult.length > 0)) {
								for (int i=0; i<grantResult.length; i++) {
									try {
										JSONObject entry = new JSONObject();
										String name = permissions[i];
										boolean isGranted = (grantResult[i] == PackageManager.PERMISSION_GRANTED);
										
										entry.putOpt("permission", name);
										entry.putOpt("isPermissionGranted", isGranted);
										
										if (!isGranted) {
											try {
												boolean shouldShowRequestPermissionRationale = Application.getContext().shouldShowRequestPermissionRationale(name);
												
												entry.putOpt("shouldShowRequestPermissionRationale", shouldShowRequestPermissionRationale);
												// No rationale after a refusal is reported as the
												// user having chosen not to be asked again.
												entry.putOpt("isDoNotAskAgainCheckedByUser", !shouldShowRequestPermissionRationale);
											}
											catch (Exception e) {
												// ignore.
											}
										}
										
										entries.put(entry);
									} 
									catch (Exception e) {
										// ignore
									}
								}
							}
							
							try {
								error.putOpt("requiredPermissions", entries);
							}
							catch (JSONException e) {
							}
									
							if (requestCode == REQUEST_CODE_RECORD_AUDIO) {
								// The original event target travels as the field id, so the page
								// can tie the abort to the element that asked to record.
								MMIQuavaLor.this.sendEvent("recordingAborted", target, error);
							}							
						}
					}
				}
			}, this.logger); 
		}
		catch (Exception e) {
			this.logger.error("MMIQuavaLor : requestRuntimePermissions() : requesting permission failed : exception : %s", e);
			this.logger.error(e);
			
			// The request never started, so the flag is cleared here, and the failure is reported
			// with the exception text in the permissions error.
			MMIQuavaLor.this.permissionRequestPending = false;
			
			if (reqCode == REQUEST_CODE_RECORD_AUDIO) {
				sendEvent("recordingAborted", target, MMIQuavaLorError.PERMISSIONS_ERROR.toJson(e.toString()));
			}			
		}
	}	
}
