package com.mileren.manager.rest.security

import com.mileren.security.FileSecurityManager

import scala.util.Try

/**
 * Created by init when -Dcom.gs.security.enabled=true, from the users file that
 * -Dcom.gs.security.properties names; StaticServlet checks plugin actions against it.
 */
object RestSecurityManager {
  @volatile var securityManager: Option[FileSecurityManager] = None

  def init: Try[Option[FileSecurityManager]] = Try {
    securityManager =
      if (java.lang.Boolean.getBoolean("com.gs.security.enabled"))
        Some(new FileSecurityManager(System.getProperty("com.gs.security.properties")))
      else None
    securityManager
  }

  def close(): Unit = {
    securityManager.foreach(_.close())
    securityManager = None
  }
}
