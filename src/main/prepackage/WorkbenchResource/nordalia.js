// Shared by the workbench pages. WorkbenchView fills the nordalia object after each page load
// (appArray, cuemeInfo, cuemeAuthInfo, cuemeAuthTokenInfo, cuemeContainerLaunchData) and calls
// the page functions; the pages call the Java object "workbench".
var nordalia = {
  appArray: null,
  cuemeInfo: null,
  setCuemeInfoBase64: function (base64) {
    var bytes = Uint8Array.from(atob(base64), function (c) { return c.charCodeAt(0); });
    nordalia.cuemeInfo = JSON.parse(new TextDecoder().decode(bytes));
  }
};

function byId(id) { return document.getElementById(id); }

function show(id, visible) { byId(id).hidden = !visible; }

// Error objects carry errorCode, errorMsg and reason (ErrorObject.toJSONObject).
function errorText(err) {
  if (!err || typeof err !== "object") return err ? String(err) : "";
  return (err.errorMsg || err.reason || "Error") + (err.errorCode ? " (" + err.errorCode + ")" : "");
}

function showMessage(text, isError) {
  byId("message").textContent = text || "";
  byId("message").className = isError ? "error" : "";
}

function handleError(err) { showMessage(errorText(err), true); }

// WorkbenchActivity hands the back, menu, search and home keys to the page.
function keyPressed(key) {
  if (key === "back") workbench.exit();
}
