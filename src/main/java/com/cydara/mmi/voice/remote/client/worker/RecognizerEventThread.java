/*
 * Background worker that puts recognizer requests in a FIFO queue and sends each one to the
 * recognition server over HTTP. Other threads append events under queueLock. The run loop takes
 * them oldest first, posts form data to startUrl or audio bytes to recognizeUrl, then passes each
 * event to the parent's onWorkerEvent. The server cookie from each reply is kept and sent with
 * every request. The last prepare and a running list of resolved grammars are remembered, so a
 * reply whose parsed status is -1 makes it requeue prepare, the grammars and any triggering
 * record-start ahead of other work. setParent must be called before start and before any queue
 * method, since it supplies the logger and the encoding.
 */
package com.cydara.mmi.voice.remote.client.worker;

import com.cydara.cueme.platform.audio.AudioEncoding;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.HttpAgent;
import com.cydara.mmi.util.UrlAgent;
import com.cydara.mmi.voice.events.GrammarList;
import com.cydara.mmi.voice.events.RecognitionResult;
import com.cydara.mmi.voice.events.VoiceEvent;
import com.cydara.mmi.voice.remote.client.RemoteRecognizer;

import java.net.URLEncoder;
import java.util.Vector;

// Event types: 1001 prepare, 1002 unprepare, 1004 add grammar, 1006 remove grammar,
// 1007 remove all grammars, 1008 recording started, 1091 recognition audio/result, 1093 idle timer
public class RecognizerEventThread extends Thread{
	
	/**
	 * The prepare URI, used only for logging; requests go to startUrl or recognizeUrl.
	 */
	private String serverUrl;
	/**
	 * Prepare URI plus "/RH", e.g. base "B" gives "B/RH"; used only for audio posts.
	 */
	private String recognizeUrl;
	/**
	 * Prepare URI plus "/SH"; every other request, the keepalive included, goes here.
	 */
	private String startUrl;
	private int timeInterval;
	/**
	 * Null until a 200 reply carries a cookie; it is replaced by each later reply that has one.
	 */
	private String serverCookie;
	private boolean running;
	private RemoteRecognizer parent;
	/**
	 * Counts empty waits, not seconds, because a notify also ends a wait; it is reset when an
	 * event is dequeued or the keepalive is sent.
	 */
	private int idleTicks = 0;
	/**
	 * Counted in one-second waits with nothing to do; reaching it sends the keepalive (1093).
	 */
	private int maxIdleTicks = 600;
	/**
	 * Guards pendingEvents and is the monitor for the loop's wait and the producers' notify.
	 */
	private Object queueLock = new Object();
	private Vector<VoiceEvent> pendingEvents = new Vector<VoiceEvent>();
	/**
	 * Last executed prepare, kept for replay; while it is null, handleResponseEvents does nothing.
	 */
	private VoiceEvent prepareEvent = null;
	private Logger logger = null;
	
	/**
	 * Resolved URLs of the grammars sent since the last prepare; it is updated as request bodies
	 * are built, before the reply is known, and is replayed as one add batch.
	 */
	private GrammarList grammarEvent = new GrammarList();
	
	@Override
	public void run() {
		
		running = true;
		while(isRunning()) {
			try {
				VoiceEvent event = dequeueEvent();
				// The event goes to the parent even if the request failed; the parent checks
				// isSuccessful.
				if(event !=null) {
					idleTicks = 0;
					executeEvent(event);
					parent.onWorkerEvent(event);
				} else {
					synchronized (queueLock) {
						// The check is strict, so the keepalive fires only after the 601st empty
						// wait; the request is sent while queueLock is held, so producers wait for
						// it.
						if(idleTicks > maxIdleTicks) {
							idleTicks = 0;
							VoiceEvent idleEvent = new VoiceEvent();
							idleEvent.setEventType(1093);
							executeEvent(idleEvent);
						} else {
							queueLock.wait(1000);	
							idleTicks++;
						}	
					}	
				}	
			}catch(Exception ex){
				logger.error(ex);
			}
		}
	}

	

	/**
	 * @return the serverUrl
	 */
	public String getServerUrl() {
		return serverUrl;
	}


	/**
	 * @param serverUrl the serverUrl to set
	 */
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}


	/**
	 * @return the timeInterval
	 */
	public int getTimeInterval() {
		return timeInterval;
	}


	/**
	 * @param timeInterval the timeInterval to set
	 */
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}


	/**
	 * @return the serverCookie
	 */
	public String getServerCookie() {
		return serverCookie;
	}


	/**
	 * @param serverCookie the serverCookie to set
	 */
	public void setServerCookie(String serverCookie) {
		this.serverCookie = serverCookie;
	}


	/**
	 * @return the running
	 */
	public boolean isRunning() {
		return running;
	}


	/**
	 * @param running the running to set
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}


	/**
	 * @param parent the parent to set
	 */
	public void setParent(RemoteRecognizer parent) {
		this.parent = parent;
		logger = parent.getLogger();
	}





	public void queuePrepare(String uri) {
		
		synchronized(queueLock) {
			// Everything still queued, including grammar changes and audio, is dropped, so the new
			// session starts with prepare alone.
			clearPendingEvents();
			logger.debug("Voice Prepare : %s",uri);
			serverUrl = uri;
			
			recognizeUrl = uri.concat("/RH");
			startUrl = uri.concat("/SH");
			
			VoiceEvent event = new VoiceEvent();
			
			event.setEventType(1001);
			
			pendingEvents.add(event);
			queueLock.notify();
		}
		
		
	}
	
	public void queueUnprepare() {
		
		synchronized(queueLock) {
			
			clearPendingEvents();
			logger.debug("Voice UnPrepare : %s",serverUrl);
			VoiceEvent event = new VoiceEvent();
			
			event.setEventType(1002);
			
			pendingEvents.add(event);
			queueLock.notify();
		}
		
		
	}
	
	public void queueAddGrammar(String baseUri, String uri) {
		
		synchronized(queueLock) {
			
			// Only the last queued event is examined, so batches separated by any other event are
			// never merged.
			GrammarList grammar = null;
			int count = pendingEvents.size();
			
			// Merges with the last queued grammar batch of the same base URL: an add joins a pending
			// add, or cancels a pending remove of the same uri; an emptied batch is dropped.
			if(count > 0) {
				VoiceEvent event = pendingEvents.get(count-1);
				
				if(event.getEventType() ==1004 && sameBase(baseUri, ((GrammarList) event).getSrcEvent())) {
					grammar = (GrammarList) event;
					grammar.addGrammar(uri);
				} else if(event.getEventType() ==1006 && sameBase(baseUri, ((GrammarList) event).getSrcEvent())) {
					grammar = (GrammarList) event;
					// False means the uri was not in the pending remove, so a new add batch is
					// appended. For example, pending remove {a,b} plus add a leaves {b}; add b
					// then empties it, the batch is dropped and neither request is sent.
					if(!grammar.removeGrammar(uri)) {
						grammar = null;
					} else {
						if(grammar.getGrammarCount() ==0) {
							pendingEvents.remove(count-1);
						}
					}	
				}	
			}
			
			if(grammar ==null) {
				grammar = new GrammarList();
				grammar.setSrcEvent(baseUri);
				grammar.setEventType(1004);
				grammar.addGrammar(uri);
				pendingEvents.add(grammar);
			}
			
			queueLock.notify();
		}	
	}
	
	
public void queueRemoveGrammar(String baseUri,String uri) {
		
		synchronized(queueLock) {
			
			GrammarList grammar = null;
			int count = pendingEvents.size();
			
			// This mirrors queueAddGrammar: a remove joins a pending remove of the same base or
			// cancels a pending add of that uri.
			if(count > 0) {
				VoiceEvent event = pendingEvents.get(count-1);
				
				if(event.getEventType() ==1006 && sameBase(baseUri, ((GrammarList) event).getSrcEvent())) {
					grammar = (GrammarList) event;
					grammar.addGrammar(uri);
				} else if(event.getEventType() ==1004 && sameBase(baseUri, ((GrammarList) event).getSrcEvent())) {
					grammar = (GrammarList) event;
					if(!grammar.removeGrammar(uri)) {
						grammar = null;
					} else {
						if(grammar.getGrammarCount() ==0) {
							pendingEvents.remove(count-1);
						}
					}	
				}	
			}
			
			if(grammar ==null) {
				grammar = new GrammarList();
				grammar.setSrcEvent(baseUri);
				
				grammar.setEventType(1006);
				grammar.addGrammar(uri);
				pendingEvents.add(grammar);
			}
			
			queueLock.notify();
		}
		
		
	}

	
	
	
	public void queueRemoveAllGrammars() {
		
		
		synchronized(queueLock) {
			
			int count = pendingEvents.size();
			
			if(count > 0) {
				VoiceEvent event = pendingEvents.get(count-1);
				// A trailing add or remove batch is dropped as superseded by remove-all; earlier
				// batches stay.
				if(event.getEventType() ==1006 || event.getEventType() ==1004) {
					pendingEvents.remove(count -1);
				}
			}
			
			
			VoiceEvent event = new VoiceEvent();
			event.setEventType(1007);
		
			pendingEvents.add(event);
			queueLock.notify();
		}
		
		
	}
	
	
	public void queueRecordStarted() {
		
		synchronized(queueLock) {
			VoiceEvent event = new VoiceEvent();
			event.setEventType(1008);
			pendingEvents.add(event);
			queueLock.notify();
		}
		
		
	}
	
	public void queueAudio(byte[] bytes) {
		
		synchronized(queueLock) {
			// The same object carries the audio out and the parsed recognition result back.
			RecognitionResult event = new RecognitionResult();
			event.setEventType(1091);
			event.setData(bytes);
			pendingEvents.add(event);
			queueLock.notify();
		}
		
		
	}
	
	
	
	
	private VoiceEvent dequeueEvent() {
		
		VoiceEvent event = null;
		synchronized(queueLock) {
			
			int count = pendingEvents.size();
			if(count > 0) {
				
				// Oldest first; null is returned when the queue is empty.
				event = pendingEvents.get(0);
				pendingEvents.remove(0);
			}
			
		}
		return event;
	}
	
	private void clearPendingEvents(){
		
		synchronized(queueLock) {
			int count = pendingEvents.size();
			// Removes the head count times under the lock, which empties the queue.
			for(int i=0;i<count;i++) {
				pendingEvents.remove(0);
			}  
		}
	}
	private void requeueFirst(VoiceEvent event) {
		
		synchronized(queueLock) {
			
			// Inserted at the head so it runs before anything already queued.
			pendingEvents.add(0, event);
			
		}
		
	}
	
	private void requeueAll(VoiceEvent[] events) {
		
		synchronized(queueLock) {
			int count = events.length;
			// Inserting in reverse keeps the array order at the head, so {prepare, grammars,
			// record} runs as prepare, then grammars, then record-started.
			for(int i=count-1;i>=0;i--) {
				
				pendingEvents.add(0, events[i]);
			}
			
			
		}
	}	
	
	private void executeEvent(VoiceEvent _event) {

		try {
			
			int _type  = _event.getEventType();
			logger.debug("Executing Event : %s",_type);
			
			HttpAgent agent = null;
			// The numeric mode 2 is passed on as given, for both URLs.
			if(_type == 1091) {
				logger.debug("Server Url : ");
				logger.debug(recognizeUrl);
				agent = (HttpAgent) UrlAgent.getUrlHandler(recognizeUrl,2,null,logger);
				
			} else {
				logger.debug("Server Url : ");
				logger.debug(serverUrl);
				
				agent = (HttpAgent) UrlAgent.getUrlHandler(startUrl, 2, null,logger);
			}
				
			
			logger.debug("Cookie : ");
			logger.debug(serverCookie != null ? "(present)" : "(none)");
			agent.setCookie(serverCookie);
			
			
			if(_type != 1091) {
				
				
				
				// The body looks like "Type=1004&Grammar=<enc1>&Grammar=<enc2>" for a batch of two
				// grammars.
				StringBuffer buffer = new StringBuffer();
				buffer.append("Type");
				buffer.append("=");
				buffer.append(_event.getEventType());
				
				if(_type ==1004 || _type ==1006) {
					
					Vector<String> grammars = ((GrammarList)_event).getGrammars();
					
					if (grammars !=null && grammars.size() >0) {
						
						String baseUrl = ((GrammarList) _event).getSrcEvent();
						
						for(int i=0;i< grammars.size();i++) {
							
							String grammar = grammars.elementAt(i);
							buffer.append("&");
							buffer.append("Grammar");
							buffer.append("=");
							// The one-argument URLEncoder.encode uses the platform default
							// charset.
							buffer.append(URLEncoder.encode(resolveGrammarUrl(baseUrl,grammar)));
							
							if(_type ==1004) {
								grammarEvent.setSrcEvent("");
								grammarEvent.addGrammar(resolveGrammarUrl(baseUrl,grammar));
							} else {
								grammarEvent.setSrcEvent("");
								grammarEvent.removeGrammar(resolveGrammarUrl(baseUrl,grammar));
							}
						}
					} else {
						// An empty batch returns without a request and without being marked
						// successful; the parent then raises nothing for it.
						return;
					}
				}  else if(_type ==1007) {
					
					grammarEvent.removeAllGrammars();
					
				} else if(_type ==1001){
				
					buffer.append("&");
					// Prepare appends the recorder settings from the parent's current encoding.
					buffer.append(buildEncodingParams(parent.encoding));
					
					prepareEvent = _event;
					
					// A new prepare starts the grammar list afresh; when the old list is replayed
					// after it, the absolute URLs are re-added into the new list.
					grammarEvent = new GrammarList();
					grammarEvent.setEventType(1004);
					
				}	
				
				String postString = buffer.toString();
				agent.setPostData(postString);
			} else {
				
				// Audio is sent as a raw binary body rather than form data.
				agent.setBinaryData(((RecognitionResult)_event).getData());
			}
			
			agent.execute();

			logger.debug("Voice recognition request HTTP Status : " + agent.getStatus());
			// Only status 200 marks success and reads the reply; other statuses leave the event as
			// it was.
			if (agent.getStatus() == 200) {
				logger.debug("HTTP Cookie : %s",agent.getCookie() != null ? "(present)" : "(none)");
				// A reply without a cookie keeps the previous one.
				if (agent.getCookie() != null) {
					
					serverCookie = agent.getCookie();
				}
				_event.setSuccessful(true);
				String response = agent.getResponseAsString();
				logger.debug("Recognization response : %s",response);

				if (_type == 1091) {
					((RecognitionResult) _event).parseEvent(response,logger);
				} else {
					_event.parseEvent(response,logger);
				}

				// A parsed status of -1 triggers the replay in handleResponseEvents.
				if(_event.getStatus() == -1) {
					handleResponseEvents(_event);
				}
				
				
				
			}
			
		} catch (Exception ex) {
			logger.error(ex);
		}

	}
	
	
	private boolean sameBase(String a, String b) {
		// Null-safe equality, so two null bases match.
		return a == null ? b == null : a.equals(b);
	}
	
	private String resolveGrammarUrl(String baseUrl,String _grammar) {
		
		
		// A grammar containing "://" is taken as absolute; otherwise it is joined by plain
		// concatenation with no separator, e.g. "B/" and "g.grxml" give "B/g.grxml".
		if(_grammar.indexOf("://") !=-1) {
			return _grammar;
		}
		
		
		
		return baseUrl.concat(_grammar);
	}
	
	
	
	private String buildEncodingParams(AudioEncoding encoding) {
		
		// Produces "recorder.encoding=E&recorder.rate=R&recorder.channel=C&recorder.bits=B", the
		// same keys that init reads.
		StringBuffer buffer = new StringBuffer();
		buffer.append("recorder.encoding");
		buffer.append("=");
		buffer.append(encoding.getEncoding());
		
		buffer.append("&");
		buffer.append("recorder.rate");
		buffer.append("=");
		buffer.append(encoding.getRate());
		
		buffer.append("&");
		buffer.append("recorder.channel");
		buffer.append("=");
		buffer.append(encoding.getChannel());
		
		buffer.append("&");
		buffer.append("recorder.bits");
		buffer.append("=");
		buffer.append(encoding.getBits());
		
		
		return buffer.toString();
	}
	
	private void handleResponseEvents(VoiceEvent _event) {
		
		if(prepareEvent !=null) {
			
			// A prepare answered with -1 is requeued alone and retried.
			if(_event.getEventType() ==1001) {
				if(prepareEvent !=null) {
					requeueFirst(prepareEvent);
				}	
			} else if(_event.getEventType() ==1004 || _event.getEventType() ==1006) {
			
				// A grammar change redoes prepare and then the whole tracked grammar list; the
				// replayed events pass through onWorkerEvent again, so ready and grammar status
				// events repeat.
				VoiceEvent[] events = {prepareEvent, grammarEvent};
				requeueAll(events);
			} else if(_event.getEventType() ==1008) {
				// Record-started is replayed after the session and grammars are rebuilt; other
				// event types are not replayed.
				VoiceEvent[] events = {prepareEvent, grammarEvent,_event};
				requeueAll(events);
			}
		} 
	}
	

}
