/*
 * Tracks requests from submission to completion, limiting how many run at once and how many
 * finished ones are kept. submit gives each request a new numeric id, sets onCompleted as its
 * listener, and starts it outside any lock. onCompleted moves a request from the running map into
 * the insertion-ordered completed map, evicting the oldest entry beyond the cap. get and
 * getRequests poll running requests with tryComplete, which may fire that listener. The size check
 * and insert in submit share a lock on the running map. The completed map is touched only under
 * its own lock.
 */
package com.mileren.manager.rest.requests.simple

import java.util
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import com.mileren.manager.rest.requests.{RequestManager, RequestWrapper}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
 * Keeps at most maxRunning running requests and the latest maxCompleted completed ones; the oldest
 * completed request is dropped and closed when more complete.
 */
class SimpleRequestManager(maxRunning: Int, maxCompleted: Int) extends RequestManager {
  /**
   * Ids start at 1 and only grow for this manager, so the id of a dropped or deleted request is
   * never handed out again.
   */
  private val ids = new AtomicLong
  private val running = new ConcurrentHashMap[String, RequestWrapper]
  // Insertion order is completion order; guarded by its own lock.
  private val completed = new util.LinkedHashMap[String, RequestWrapper]

  override def submit(request: RequestWrapper): Try[String] = {
    // The size check and the insert happen under one lock. With maxRunning 2 and one request
    // running, only one of two racing submits gets the last slot.
    val accepted = running.synchronized {
      val free = running.size < maxRunning
      if (free) {
        request.id = ids.incrementAndGet().toString
        // The id and listener are set, and the request is put into running, before start. A
        // request that completes during start therefore already finds itself in the map.
        request.completionListener = onCompleted
        running.put(request.id, request)
      }
      free
    }
    if (accepted) {
      // start runs outside the lock, so a slow start does not hold up other submits.
      request.start()
      Success(request.id)
    } else Failure(new IllegalStateException(s"Too many running requests, the limit is $maxRunning"))
  }

  private def onCompleted(request: RequestWrapper): Unit = {
    // A null from remove means the request was already completed or deleted. In that case a second
    // completion does nothing.
    if (running.remove(request.id) != null) {
      val dropped = completed.synchronized {
        completed.put(request.id, request)
        // With maxCompleted 1, completing first and then second inserts second and evicts first,
        // the earliest-completed key. The evicted request is closed after the lock is released.
        if (completed.size > maxCompleted) {
          val oldest = completed.keySet.iterator.next
          Some(completed.remove(oldest))
        } else None
      }
      dropped.foreach(_.close())
    }
  }

  override def get(requestId: String): Option[RequestWrapper] =
    Option(running.get(requestId)) match {
      case Some(request) =>
        // Polling may complete the request and move it to completed, but the same object is still
        // returned.
        request.tryComplete()
        Some(request)
      case None => completed.synchronized(Option(completed.get(requestId)))
    }

  /**
   * A request that completes between the two snapshots can appear in both lists; distinct keeps it
   * once.
   */
  override def getRequests: Iterator[RequestWrapper] = {
    val runningRequests = running.values.asScala.toList
    runningRequests.foreach(_.tryComplete())
    (runningRequests ++ completed.synchronized(completed.values.asScala.toList)).distinct.iterator
  }

  override def delete(requestId: String): Boolean =
    // The running map is checked first, then completed. Whichever holds the id gives up the
    // request, which is closed. An unknown id returns false.
    Option(running.remove(requestId)).orElse(completed.synchronized(Option(completed.remove(requestId)))) match {
      case Some(request) =>
        request.close()
        true
      case None => false
    }

  /**
   * Both maps are snapshotted and cleared before any close runs, so close runs outside the
   * completed lock.
   */
  override def close(): Unit = {
    val all = running.values.asScala.toList ++ completed.synchronized(completed.values.asScala.toList)
    running.clear()
    completed.synchronized(completed.clear())
    all.foreach(_.close())
  }
}

object SimpleRequestManager {
  def apply(maxRunning: Int, maxCompleted: Int): SimpleRequestManager = new SimpleRequestManager(maxRunning, maxCompleted)
}
