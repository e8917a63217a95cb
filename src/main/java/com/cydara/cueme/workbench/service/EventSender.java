/*
 * Runnable that waits for a configured delay, reads the stored event logs for the "I" key from the
 * service's database, sends them through the service, and on success passes their ids to the login
 * session's pending list. The wait and the send each have their own try block, so an interrupted
 * or failed sleep still goes on to the send. A failure while sending is only logged.
 */
package com.cydara.cueme.workbench.service;

import org.json.JSONArray;
import org.json.JSONObject;

final class EventSender implements Runnable {
    private WorkbenchService service;

    EventSender(WorkbenchService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        try {
            this.service.logger.debug("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : waiting ...");
            long waitingTime = WorkbenchSettings.getReportEventsWaitingTime();
            Thread.sleep(waitingTime);
            this.service.logger.debug("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : waiting ...done");
        } catch (Exception ex) {
            this.service.logger.error("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : waiting ...exception %s ",
                    ex);
        }
        try {
            this.service.logger.debug("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : sending...");
            JSONObject eventInfoJSO = this.service.workbenchDb.getEventLogs("I");
            JSONArray allEvents = eventInfoJSO != null ? eventInfoJSO.optJSONArray("events") : null;
            JSONArray eventIds = eventInfoJSO != null ? eventInfoJSO.optJSONArray("ids") : null;
            // Ids are recorded only when sendRecordEvents returns true. When getEventLogs returns
            // null, both arrays stay null and null is still passed to the send.
            if (this.service.sendRecordEvents(allEvents)) {
                this.service.loginSession.setPendingList(eventIds);
            }
            this.service.logger.debug("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : sending...DONE");
        } catch (Exception ex) {
            this.service.logger.error("Service : handleResponse()#REGISTER_RESPONSE : SENDING RECORD_EVENT : sending...exception %s",
                    ex);
        }
    }
}
