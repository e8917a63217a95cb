/*
 * Glue between the PDF viewer page and DocumentWebView: when the page is ready it sends
 * mmi.eventOccured("documentViewer", "documentViewerInitialized"), and the container answers with
 * loadCuemeDocument(url, url, url, isSaved, "pdf", "pdf"). Stored documents (cuemedata://) are read
 * through the web view's file://cueme_data/ mapping; failures are logged through the "log" event.
 */
(function () {
	var eventBus = null;
	var linkService = null;
	var pdfViewer = null;

	function message(text) {
		document.getElementById('message').textContent = text || '';
	}

	function log(text) {
		if (window.mmi) {
			mmi.eventOccured('log', text, '', 'documentViewer');
		}
	}

	function documentUrl(url) {
		return (url.indexOf('cuemedata://') === 0) ? 'file://cueme_data/' + url.substring('cuemedata://'.length) : url;
	}

	window.loadCuemeDocument = function (url, displayUrl, saveUrl, isSaved, type, viewerType) {
		message('Loading document...');
		pdfjsLib.getDocument({ url: documentUrl(url), cMapUrl: 'cmaps/', cMapPacked: true, standardFontDataUrl: 'standard_fonts/' })
			.promise.then(function (pdf) {
				message('');
				pdfViewer.setDocument(pdf);
				linkService.setDocument(pdf, null);
			}, function (error) {
				message('The document could not be shown.');
				log('loadCuemeDocument failed : ' + url + ' : ' + error);
			});
	};

	window.addEventListener('load', function () {
		pdfjsLib.GlobalWorkerOptions.workerSrc = 'build/pdf.worker.min.js';
		eventBus = new pdfjsViewer.EventBus();
		linkService = new pdfjsViewer.PDFLinkService({ eventBus: eventBus });
		pdfViewer = new pdfjsViewer.PDFViewer({ container: document.getElementById('viewerContainer'), eventBus: eventBus, linkService: linkService });
		linkService.setViewer(pdfViewer);
		eventBus.on('pagesinit', function () {
			pdfViewer.currentScaleValue = 'page-width';
		});
		mmi.eventOccured('documentViewer', 'documentViewerInitialized', '', 'documentViewer');
	});
})();
