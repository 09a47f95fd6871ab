/*
 * Tests SimpleRequestManager with TestRequest, a RequestWrapper that records start and close. A
 * TestRequest completes either when told to or, if built that way, when polled.
 */
package com.mileren.manager.rest.requests.simple

import com.mileren.manager.rest.requests.{RequestInfo, RequestStatus, RequestWrapper}
import org.junit.Assert._
import org.junit.Test

/**
 * completeOnTry makes tryComplete finish the request, like a request found done only when polled.
 */
class TestRequest(completeOnTry: Boolean = false) extends RequestWrapper(RequestInfo()) {
  var started, closed = false
  def start(): Unit = started = true
  def tryComplete(): Unit = if (completeOnTry) setCompleted()
  def close(): Unit = closed = true
}

class SimpleRequestManagerTest {

  @Test def submittedRequestIsFollowedUntilCompleted(): Unit = {
    val manager = SimpleRequestManager(10, 10)
    val request = new TestRequest
    val id = manager.submit(request).get
    assertTrue(request.started)
    // The request stays Running until setCompleted. After that, get finds it completed, with a
    // completion time.
    assertEquals(RequestStatus.Running, manager.get(id).get.status)
    request.setCompleted()
    assertEquals(RequestStatus.Successful, manager.get(id).get.status)
    assertTrue(manager.get(id).get.completedAt.isDefined)
    val polled = new TestRequest(completeOnTry = true)
    val polledId = manager.submit(polled).get
    assertNotEquals(id, polledId)
    // The polled request completes during get, through tryComplete and the listener.
    assertEquals(RequestStatus.Successful, manager.get(polledId).get.status)
    // Both requests are listed once each, now from the completed map.
    assertEquals(Set(request, polled), manager.getRequests.toSet)
  }

  @Test def limitsRefuseRunningAndDropOldestCompleted(): Unit = {
    val manager = SimpleRequestManager(2, 1)
    val (first, second, refused) = (new TestRequest, new TestRequest, new TestRequest)
    manager.submit(first)
    manager.submit(second)
    // With a limit of 2, the third submit fails with a message naming the limit, and that request
    // never starts.
    assertTrue(manager.submit(refused).failed.get.getMessage.contains("2"))
    assertFalse(refused.started)
    first.setCompleted()
    second.setCompleted()
    // With room for one completed request, completing second evicts and closes first. first's id
    // is then unknown.
    assertTrue(first.closed)
    assertEquals(None, manager.get(first.id))
    assertEquals(Some(second), manager.get(second.id))
  }

  @Test def deleteClosesKnownRequest(): Unit = {
    val manager = SimpleRequestManager(10, 10)
    val request = new TestRequest
    val id = manager.submit(request).get
    // delete closes the request and forgets its id. An unknown id returns false.
    assertTrue(manager.delete(id))
    assertTrue(request.closed)
    assertEquals(None, manager.get(id))
    assertFalse(manager.delete("unknown"))
  }
}
