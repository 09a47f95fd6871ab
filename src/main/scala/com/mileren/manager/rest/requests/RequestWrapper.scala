/*
 * Tracks one asynchronous request: submitter info, id, description, arbitrary string properties
 * and completion state. Subclasses supply start, tryComplete and close. Completion is recorded
 * once through setCompleted, which fixes the status and notifies an optional listener.
 */
package com.mileren.manager.rest.requests

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

abstract class RequestWrapper(val info: RequestInfo) {

    private val completed = new AtomicBoolean(false)

    var completionListener : (RequestWrapper) => Unit = null
    var id: String = "0"
    var description: String = ""
    var error: Option[Throwable] = None
    var completedAt: Option[String] = None
    var statusUrl: Option[String] = None
    val properties = new ConcurrentHashMap[String, String]

    /**
     * For example, setCompleted() leaves error as None and yields "successful", setCompleted(e)
     * yields "failed", and no call yet yields "running".
     */
    def status: String = {
        if (isCompleted) {
            if(error.isEmpty) RequestStatus.Successful else RequestStatus.Failed
        } else {
            RequestStatus.Running
        }
    }

    def isCompleted = this.completed.get

    def setCompleted(error: Throwable = null, statusUrl : String = null) = {
        // The check and set happen under a lock on the flag, so only the first call records the
        // timestamp, URL and error and fires the listener. Later calls do nothing. The timestamp
        // uses local time on a 24-hour clock. The flag is set before the listener runs, so the
        // listener already sees the final status.
        completed.synchronized(
            if (!completed.get) {
                this.completedAt = Some(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime))
                if(statusUrl != null)
                    this.statusUrl = Some(statusUrl)
                if(error != null)
                    this.error = Some(error)
                completed.set(true)
                if(completionListener != null)
                    completionListener(this)
            }
        )
    }

    def start()
    def tryComplete()
    def close()
}

case class RequestInfo(submittedBy: String = "", submittedFrom: String = "", submittedAt: String = "", baseUrl : String = "")
