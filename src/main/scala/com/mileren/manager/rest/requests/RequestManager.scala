/*
 * Declares the contract for submitting, looking up, listing and deleting tracked requests by their
 * string id, and for closing the manager.
 */
package com.mileren.manager.rest.requests

import java.io.Closeable

import scala.util.Try

abstract class RequestManager() extends Closeable {

  def submit(request: RequestWrapper) : Try[String]

  def get(requestId: String) : Option[RequestWrapper]

  def getRequests : Iterator[RequestWrapper]

  def delete(requestId: String) : Boolean
}
