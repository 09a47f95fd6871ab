/*
 * Holds the three status strings that RequestWrapper.status reports.
 */
package com.mileren.manager.rest.requests

object RequestStatus {
    val Running = "running"
    val Successful = "successful"
    val Failed = "failed"
}
