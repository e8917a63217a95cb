/*
 * Page side of the document manager's web view (x-docmanager), injected into each document page
 * (and the PDF viewer page) when it has loaded. It tells the container the page is ready
 * (mmi.scriptLoadComplete) and answers its calls: string arguments come URL-encoded, JSON values
 * as they are. The page may define cuemeReady(); the execute event calls a page function by name
 * and its result goes back as an executeResponse event.
 */
(function () {
	if (window.cueme_docmgr_injected) {
		return;
	}
	window.cueme_docmgr_injected = true;

	function decode(value) {
		return (typeof value === 'string') ? decodeURIComponent(value) : value;
	}

	function toText(value) {
		if (value === null || value === undefined) {
			return null;
		}
		return (typeof value === 'object') ? JSON.stringify(value) : String(value);
	}

	window.__cueme_dummy = function () {
	};

	window.call_cueme_ready = function () {
		if (typeof window.cuemeReady === 'function') {
			window.cuemeReady();
		}
	};

	window.cueme_executeScript = function (target, value, eventTarget) {
		var name = decode(target);
		var fn = window;
		var path = String(name).split('.');
		for (var i = 0; fn && i < path.length; i++) {
			fn = fn[path[i]];
		}
		var result;
		if (typeof fn !== 'function') {
			result = 'No function ' + name;
		} else {
			try {
				result = fn(decode(value));
			} catch (e) {
				result = 'jserror ' + e;
			}
		}
		mmi.onExecuteScriptResponse(decode(eventTarget) || name, toText(result));
	};

	window.console.log = (function (log) {
		return function (msg) {
			mmi.onConsoleLog(toText(msg));
			log.apply(window.console, arguments);
		};
	})(window.console.log);

	mmi.scriptLoadComplete();
})();
