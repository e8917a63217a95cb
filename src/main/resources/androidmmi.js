/*
 * Page side of the x-html bridge, injected into every page the app's web views load. It tells the
 * container the page is ready (mmi.scriptLoadComplete, with the page's IM-Loc / IM-State meta
 * tags), and answers the container's calls: arguments come URL-encoded, executeScript and
 * initializeData values also base64-encoded, JSON values flagged by a trailing true.
 * The page may define cuemeReady() and cuemeWindowStatusUpdate(status), and may send events with
 * sendCuemeEvent(type, target, value).
 */
(function () {
	if (window.cueme_injected) {
		return;
	}
	window.cueme_injected = true;
	window.cueme = window.cueme || {};
	var listeners = {};

	function decode(value) {
		return (typeof value === 'string') ? decodeURIComponent(value) : value;
	}

	function decodeBase64(value) {
		var bytes = Uint8Array.from(atob(decode(value)), function (c) { return c.charCodeAt(0); });
		return new TextDecoder('utf-8').decode(bytes);
	}

	// value as sent by executeScript/initializeData: base64 text, parsed when flagged JSON...
	function decodeValue(value, isJson) {
		if (value === null || value === undefined) {
			return null;
		}
		var text = decodeBase64(value);
		return isJson ? JSON.parse(text) : text;
	}

	function toText(value) {
		if (value === null || value === undefined) {
			return null;
		}
		return (typeof value === 'object') ? JSON.stringify(value) : String(value);
	}

	function fieldValue(el) {
		return (typeof el.value === 'string') ? el.value : el.innerHTML;
	}

	function meta(name) {
		var el = document.querySelector('meta[name="' + name + '"]');
		return el ? el.getAttribute('content') : undefined;
	}

	window.__cueme_dummy = function () {
	};

	window.cueme_initializeData = function (target, data, source, isBase64, isJson) {
		var init = decodeValue(data, true);
		window.cueme.data = init;
		window.cueme.authToken = init.authToken;
		window.cueme.jsonMode = init.isJSONMode;
		window.cueme.viewId = init.viewId;
	};

	window.call_cueme_ready = function () {
		window.cueme.ready = true;
		if (typeof window.cuemeReady === 'function') {
			window.cuemeReady();
		}
	};

	// calls the page function named by target with the event's value; a result goes back as an
	// executeResponse event for the event's target...
	window.cueme_executeScript = function (target, value, source, isBase64, isJson) {
		var name = decode(target);
		var fn = window;
		var path = name.split('.');
		for (var i = 0; fn && i < path.length; i++) {
			fn = fn[path[i]];
		}
		if (typeof fn !== 'function') {
			console.error('jserror cueme_executeScript: no function ' + name);
			return;
		}
		var result = fn(decodeValue(value, isJson));
		if (result !== undefined) {
			mmi.onExecuteScriptResponse(decode(source), toText(result));
		}
	};

	window.cueme_getField = function (fieldId, unused, callBack) {
		var el = document.getElementById(decode(fieldId));
		mmi.getFieldResponse(decode(callBack), el ? fieldValue(el) : null);
	};

	window.cueme_setBrowserField = function (fieldId, value, callBack) {
		var el = document.getElementById(decode(fieldId));
		if (el) {
			var text = (typeof value === 'object') ? JSON.stringify(value) : decode(value);
			if (typeof el.value === 'string') {
				el.value = text;
			} else {
				el.innerHTML = text;
			}
		}
	};

	// one capturing listener per event type; an event on (or inside) a registered element goes to
	// the container with that element's id and value...
	window.cueme_registerClickListener = function (eventType, nodeId) {
		var type = decode(eventType);
		if (!listeners[type]) {
			listeners[type] = {};
			document.addEventListener(type, function (e) {
				for (var el = e.target; el && el !== document; el = el.parentNode) {
					if (el.id && listeners[type][el.id]) {
						mmi.eventOccured(type, el.id, fieldValue(el), 'listener');
						return;
					}
				}
			}, true);
		}
		listeners[type][decode(nodeId)] = true;
	};

	window.sendCuemeEvent = function (type, target, value) {
		mmi.eventOccured(type, target, toText(value), 'sendCuemeEvent');
	};

	window.cueme_setAuthToken = function (authToken) {
		window.cueme.authToken = authToken;
	};

	window.cueme_setTargetJsonMode = function (json) {
		window.cueme.jsonMode = (decode(json) === 'true');
	};

	window._CuemeWindowStatusUpdate = function (status) {
		if (typeof window.cuemeWindowStatusUpdate === 'function') {
			window.cuemeWindowStatusUpdate(decode(status));
		}
	};

	window.cueme_internal_closeFullscreen = function () {
		if (document.fullscreenElement) {
			document.exitFullscreen();
		}
	};

	var imLoc = meta('IM-Loc');
	mmi.scriptLoadComplete(imLoc ? new URL(imLoc, document.URL).href : imLoc, meta('IM-State'));
})();
