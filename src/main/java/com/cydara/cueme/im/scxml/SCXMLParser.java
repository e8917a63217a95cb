/*
 * Builds a StateMachine from an SCXML document with SAX. startElement creates one object per known
 * tag and rewrites URL-like attributes against a host and base taken from the document URL. It
 * then attaches the object to the innermost open container, tracked by elementStack with
 * currentElement at its top. endElement pops containers and removes an if together with all its
 * elseif entries. Datamodel data entries and script bodies create no objects; they are evaluated
 * into the machine as they are read. host and base are derived once in the constructor, so a
 * parser instance belongs to one document location.
 */
package com.cydara.cueme.im.scxml;

import com.cydara.cueme.workbench.helper.IApplicationContext;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.FileUrlHandler;
import com.cydara.mmi.util.PathUtils;
import com.cydara.mmi.util.ResourceUrlHandler;
import com.cydara.mmi.util.StringUtil;

import java.net.URI;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public final class SCXMLParser extends DefaultHandler {

	private StateMachine stateMachine;
	private Logger logger = null;
	private IApplicationContext context = null;
	/**
	 * Open container elements, innermost last; after each push or pop currentElement is set to the
	 * last entry, or null when the stack empties.
	 */
	private Vector elementStack;
	private ExecutableContent currentElement;

	/**
	 * host is the scheme and authority part of the document URL and base the part one path segment
	 * further; they replace the $HOST and $APP_BASE prefixes.
	 */
	private String host = null;

	private String base = null;

	private String url = null;

	/**
	 * True between datamodel start and end, so data tags in that span are evaluated as variables
	 * instead of being looked up as elements.
	 */
	private boolean inDatamodel = false;

	/**
	 * While set, characters appends text to scriptBuffer; the buffer exists only between script
	 * start and end.
	 */
	private boolean inScript = false;

	private StringBuffer scriptBuffer = null;

	/**
	 * The three static tables are filled once in the static block and only read afterwards, so all
	 * parser instances share them.
	 */
	private static Hashtable elementClasses;

	private static Vector topLevelElements;

	private static Vector stackElements;

	/**
	 * setHostAndBase runs here, so host and base are ready before any attribute is resolved.
	 */
	public SCXMLParser(final IApplicationContext context, final String url) {
		this.context = context;
		logger = this.context
				.getLogger("com.cydara.cueme.im.support.SCXMLParser");
		this.url = url;
		setHostAndBase(url);
	}

	/**
	 * Rewrites the data, url and target attributes in place and returns the same table. data and
	 * target always pass through updateUrlWithBase, while url gets extra handling.
	 */
	private Hashtable resolveAttributes(final Hashtable attrs) {
		String value;
		if (attrs.get("data") != null) {
			value = (String) attrs.get("data");
			attrs.put("data", updateUrlWithBase(value));
		}
		if (attrs.get("url") != null) {
			value = ((String) attrs.get("url")).trim();
			// A url starting with $ is expanded from host or base; one without a scheme is
			// resolved against the document URL.
			if (value.startsWith("$")) {
				value = updateUrlWithBase(value);
			} else {
				try {
					URI uri = new URI(value);
					logger.trace("process atrributes:url - %s", uri);
					String uriProtocol = uri.getScheme();					
					logger.trace("uriProtocol : %s", uriProtocol);
					if (uriProtocol == null || uriProtocol.equals("null")) {
						// Could be relative ...
						logger.trace("This is a relative path");
						// Resolution follows URI.resolve, e.g. a value next.scxml against a
						// document URL ending in /app/main.scxml gives the same prefix ending in
						// /app/next.scxml.
						value = new URI(url).resolve(uri).toString();
					}
				} catch (Throwable e) {
					// On a malformed URI the error is logged and the trimmed original value is
					// stored unchanged.
					logger.error(e);
				}
			}
			attrs.put("url", value);
		}
		if (attrs.get("target") != null) {
			value = (String) attrs.get("target");
			attrs.put("target", updateUrlWithBase(value));
		}

		return attrs;
	}
	
	/**
	 * Resource URLs give an empty host and a base of the first path segment; any other URL is
	 * scanned character by character.
	 */
	private void setHostAndBase(final String url2) {
		logger.debug("SCXMLParser :setHostAndBase() : url: " + url2);
		String curUrl = url2;
		if (FileUrlHandler.isFileUrl(url2)) {
			curUrl = url2.replace("file://", "");
		}
		
		// A local path under the resource folder is rewritten to resource:/ form so the resource
		// branch below handles it.
		if (curUrl.startsWith(PathUtils.getResourcePath())) {
			curUrl = curUrl.replace(PathUtils.getResourcePath(), "resource:/");
		}
		if (ResourceUrlHandler.isResourceUrl(curUrl)) {
			// base is the text before the first slash of the path without protocol, or empty when
			// the file sits directly in the resources folder.
			String curBase = ResourceUrlHandler.removeProtocol(curUrl);
			// In case if resource is exactly under resources folder
			if (curBase.indexOf("/") != -1) {
				this.base = curBase.substring(0, curBase.indexOf("/"));
			} else {
				this.base = "";
			}
			this.host = "";
			logger.debug("SCXMLParser :setHostAndBase() : mBase_ : %s", this.base);

		} else {
			this.base = null;
			State state = State.TopLevel;
			int length = url2.length();
			StringBuffer temp_base = new StringBuffer();
			char c;
			int slasches = 0;
			for (int i = 0; i < length; i++) {
				c = url2.charAt(i);
				switch (state) {
				case TopLevel:
					switch (c) {
					case '/':
						slasches++;
						break;
					case ':':
						break;
					default:
						if (slasches > 0) {
							state = State.FindHost;
						}
						break;
					}
					break;
				case FindHost:
					if (c == '/') {
						state = State.FindBase;
						host = temp_base.toString();
					}
					break;
				case FindBase:
					if (c == '/') {
						state = State.FoundBase;
						this.base = temp_base.toString();
					}
					break;
				default:
					break;
				}// switch
				temp_base.append(c);
			}// for
			// With no slash after the first path segment, FindBase never completes and base falls
			// back to host.
			if (this.base == null) {
				base = host;
			}
			logger.debug("SCXMLParser : setHostAndBase() : mBase_ : %s", this.base);
			logger.debug("SCXMLParser : setHostAndBase() : mhost : %s", this.host);
		}
	}

	private String updateUrlWithBase(final String url2) {
		String outUrl = url2;
		logger.debug("SCXMLParser : updateUrlWithBase() : begin : url=%s", url2);
		if (StringUtil.isNotBlank(url2)) {
			String trimmed = url2.trim();
			if (trimmed.startsWith("$HOST")) {
				trimmed = trimmed.substring(5);
				outUrl = this.host + trimmed;
			} else if (trimmed.startsWith("$APP_BASE")) {
				outUrl = "resource://" + this.base + trimmed.substring(9);
			}
		}

		logger.debug("SCXMLParser : updateUrlWithBase() : end : updatedUrl=%s",
				outUrl);
		return outUrl;
	}

	/**
	 * Each call starts a fresh StateMachine and element stack, so a parser can be reused for
	 * several documents.
	 */
	public final StateMachine parse(final InputSource scxml) {
		stateMachine = null;
		stateMachine = new StateMachine(this.context);
		elementStack = new Vector();
		inDatamodel = false;
		try {
			logger.debug("SCXMLParser : parseSCXML() : parsing scxml...");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation and namespace handling are off, so qName is the literal tag name used for
			// every lookup below; external entities are not loaded.
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			saxParser.parse(scxml, this);
			logger.debug("SCXMLParser : parseSCXML() : parsing scxml...done");
		} catch (Exception e) {
			// A parse error is only logged; the machine built up to that point is still returned.
			logger.error("SCXMLParser : parseSCXML() : parsing scxml...exception "
					+ e);
			logger.error(e);
		}

		return stateMachine;

	}

	// SAX DocumentHandler methods
	@Override
	public final void characters(final char[] ch, final int start, final int length) {
		// SAX may split one text node over several calls, so script text is accumulated rather
		// than taken from a single call.
		logger.trace("In Characters...");
		if (inScript) {
			logger.trace("Adding data to Script Buffer.");
			scriptBuffer.append(ch, start, length);

		}

	} //  characters

	@Override
	public final void endDocument() {

		elementStack.size();
	} //  endDocument

	@Override
	public final void endElement(final String uri, final String localName,
			final String qName) {
		int size = 0;
		logger.trace("Got End Element : %s", qName);
		// Only mapped container or top-level tags touch the stack; a closing tag is ignored unless
		// the current element claims that name.
		if (topLevelElements.contains(qName) || stackElements.contains(qName)) {

			if (currentElement.matchesElement(qName)) {
				logger.trace("CurElement matches the element : %s", qName);
				if (currentElement instanceof IfAction) {
					// An elseif stays on the stack when it closes, because later else or elseif
					// tags still have to attach to the chain.
					if (!qName.equals("elseif")) {
						
						// On the closing if tag, pop from the top until a plain IfAction is
						// removed. Example: for stack [state, go, if, elseif, elseif], both
						// elseifs and the if are popped and go becomes current.
						ExecutableContent tmp = (ExecutableContent) elementStack
								.lastElement();
						size = elementStack.size();
						/**
						 * Pop the all else-if Objects till the matching 'if' is
						 * not reached.
						 */
						while (tmp != null && tmp instanceof IfAction) {
							size = elementStack.size();
							tmp = (ExecutableContent) elementStack
									.remove(size - 1);
							logger.trace("Poped last element: %s",tmp);
							if (!(tmp instanceof ElseIfAction)) {
								logger.trace("Reached parent IF, thus breaking from loop...");
								break;
							}
							tmp = (ExecutableContent) elementStack.lastElement();
						}
						currentElement = null;
						// size holds the count before the last pop, so a value above 1 means an
						// element is left to become current.
						if (size > 1) {
							logger.trace("IfElement handling : Have elements in Stack.");
							currentElement = (ExecutableContent) elementStack
									.lastElement();
							logger.trace("IfElement handling : Cur Element : %s", currentElement);
						}
					}
					else {
						logger.trace("Do not pop current elseif element until 'if' end");
					}
				} else {
					// Other containers are popped singly; an empty stack leaves currentElement
					// null until the next top-level tag.
					size = elementStack.size();
					elementStack.remove(size - 1);
					currentElement = null;
					if (size > 1) {
						logger.trace("Have elements in Stack.");
						currentElement = (ExecutableContent) elementStack
								.lastElement();
						logger.trace("Cur Element : %s", currentElement);
					}
				}
			}

		} else if (qName.equals("datamodel")) {
			logger.trace("Ending Data Model Processing.");
			inDatamodel = false;

		} else if (qName.equals("script")) {
			logger.trace("Ending Script Processing : %s", scriptBuffer);
			inScript = false;
			String sCode = scriptBuffer.toString();
			// The collected script runs as one piece, and only if it is not blank.
			if (!sCode.trim().equals("")) {
				stateMachine.evaluateExpression(sCode);
			}
			scriptBuffer = null;

		}
	} //  endElement

	@Override
	public final void startElement(final String uri, final String localName,
			final String qName, final Attributes atts) {

		// Attributes are copied under their qualified names into a mutable table so that
		// resolveAttributes can rewrite them.
		Hashtable attrs = new Hashtable();
		String attName;
		int i;
		int count = atts.getLength();
		for (i = 0; i < count; i++) {
			attName = atts.getQName(i);
			attrs.put(attName, atts.getValue(i));
		}

		logger.trace("Got Start Element : %s", qName);

		// Inside a datamodel, a data tag becomes an assignment under _data, e.g. id n with expr 1
		// gives _data.n=1.
		Class elemClass;

		// Check if the element is in DataModel group.
		if (inDatamodel && qName.equals("data")) {
			// Its just a var statement, thus evaluate it..
			stateMachine.evaluateExpression("_data." + (String) attrs.get("id")
					+ "=" + (String) attrs.get("expr"));
		} else {
			//Find element class.
			elemClass = (Class) elementClasses.get(qName);
			// Unmapped tags with a special name change parser state or configure the machine; any
			// other unmapped tag, including the document root, is ignored.
			if (elemClass == null) {
				if (qName.equals("x-scxml") || qName.equals("xscxml")) {
					stateMachine.configure(attrs);
				} else if (qName.equals("datamodel")) {
					// We are in Data Model entry.
					inDatamodel = true;
				} else if (qName.equals("script")) {
					// We are in Scripting Mode.
					inScript = true;
					scriptBuffer = new StringBuffer();
				} else if (qName.equals("else")) {
					// else has no class of its own and only switches the open if, or the last open
					// elseif, into else mode.
					if (currentElement instanceof IfAction) {
						((IfAction) currentElement).enterElse(true);
					}
				}
			} else {
				// Elements are created through their no-argument constructor. The state machine is
				// set before attributes, so the logger exists before the element is ever run.
				try {
					// Its a SCXML statement, thus create the instance
					ExecutableContent elem = (ExecutableContent) elemClass
							.newInstance();
					logger.trace("Created Element : %s",elem);
					elem.setStateMachine(stateMachine);
					attrs = resolveAttributes(attrs);
					elem.setAttributes(attrs);
					if (topLevelElements.contains(qName)) {
						if (qName.equals("initial")) {
							InitialState istate = (InitialState) elem;
							stateMachine.setOnStart(istate);
						} else if (qName.equals("final")) {
							FinalState fstate = (FinalState) elem;
							stateMachine.setOnStop(fstate);
						} else if (qName.equals("state")) {
							// A state opened inside another state becomes its child; otherwise it
							// is added to the machine as a top-level state.
							if (currentElement instanceof StateElement) {
								currentElement.addChild(elem);
							} else {
								StateElement selem = (StateElement) elem;
								stateMachine.addState(selem);
							}
						}

						// Top-level tags are always pushed, even a nested state, so their children
						// attach to them.
						elementStack.add(elem);
						currentElement = elem;
					} else {
						if (currentElement instanceof IfAction) {
							// An elseif switches the current if into else mode first, so the new
							// elseif lands in that if's else list.
							if (qName.equals("elseif")) {
								((IfAction) currentElement).enterElse(true);
							}
						}
						logger.trace("Adding Elem : %s :: To : %s", elem, currentElement);
						currentElement.addChild(elem);
						// send and assign are not stack elements, so they stay leaves and
						// currentElement is unchanged.
						if (stackElements.contains(qName)) {
							elementStack.add(elem);
							currentElement = elem;
						}
					}
				} catch (Throwable t) {
					// A failure here, such as a child arriving with no open container, is logged
					// and only that element is skipped; parsing goes on.
					logger.error("SCXMLParser : startElement() : handling cur Elem : %s  exception %s",currentElement,t);
					logger.error(t);
				}
			}
		}

	} //  startElement

	static {
		// elementClasses maps tag names to classes. topLevelElements are registered with the
		// machine or parent state and always pushed. stackElements are pushed only as children and
		// collect their own nested elements.
		try {
			elementClasses = new Hashtable();
			elementClasses.put("send", SendAction.class);
			elementClasses.put("go", TransitionAction.class);
			elementClasses.put("if", IfAction.class);
			elementClasses.put("onentry", OnEntryAction.class);
			elementClasses.put("onexit", OnExitAction.class);
			elementClasses.put("assign", AssignAction.class);
			elementClasses.put("state", StateElement.class);
			elementClasses.put("initial", InitialState.class);
			elementClasses.put("final", FinalState.class);
			elementClasses.put("elseif", ElseIfAction.class);
			

			topLevelElements = new Vector();
			topLevelElements.add("initial");
			topLevelElements.add("final");
			topLevelElements.add("state");

			stackElements = new Vector();
			stackElements.add("go");
			stackElements.add("if");
			stackElements.add("onentry");
			stackElements.add("onexit");
			stackElements.add("elseif");
			
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scanner phases used by setHostAndBase: skip the scheme, read the host, read the base
	 * segment, then ignore the rest.
	 */
	static enum State {
		TopLevel, FindHost, FindBase, FoundBase
	}

}
