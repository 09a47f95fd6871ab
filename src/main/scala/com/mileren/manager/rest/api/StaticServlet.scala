/*
 * Routes HTTP requests to plugin actions and serves stored Spark application files. While the
 * servlet is being constructed, it registers a fixed GET route for Spark files and one Scalatra
 * route per action for each verb, taken from the CustomActionsManager. Every plugin route goes
 * through run. Run first calls authorize, but only when the action names a privilege and a
 * security manager is set. It then collects arguments from the request, executes the action and
 * turns its result into the response.
 */
package com.mileren.manager.rest.api

import java.nio.charset.StandardCharsets
import java.util.Base64

import com.mileren.manager.rest.{CustomAction, CustomActionsManager}
import com.mileren.manager.rest.resources.ResourceManager
import com.mileren.manager.rest.security.RestSecurityManager
import com.mileren.security.FileSecurityManager
import com.mileren.security.authorities.Privilege
import org.openspaces.admin.rest.Response
import org.scalatra._

import scala.util.{Failure, Success}

/**
 * Serves the plugin actions, each at its path with its verb, and the Spark application files.
 */
class StaticServlet(customActions: CustomActionsManager, resourceManager: ResourceManager) extends ScalatraServlet {

  // The name comes from the route, so "/resources/spark-applications/app.jar" looks up "app.jar".
  // A Failure from the lookup, such as a missing file, answers 404 with its message. A found file
  // is returned with an octet-stream content type.
  get("/resources/spark-applications/:name") {
    resourceManager.getSparkApplicationResource(params("name")) match {
      case Success(file) =>
        contentType = "application/octet-stream"
        file
      case Failure(e) => NotFound(e.getMessage)
    }
  }

  // The action maps are read only here, during construction. Each entry becomes a route for its
  // path under the matching verb.
  customActions.getGetActions.forEach((path, action) => get(path)(run(action)))
  customActions.getPostActions.forEach((path, action) => post(path)(run(action)))
  customActions.getPutActions.forEach((path, action) => put(path)(run(action)))
  customActions.getDeleteActions.forEach((path, action) => delete(path)(run(action)))

  private def run(action: CustomAction): Any = {
    if (action.getPrivilege != null)
      RestSecurityManager.securityManager.foreach(authorize(_, action.getPrivilege))
    // Arguments are matched to parameters by name. A parameter named "body" gets the raw request
    // body. Others come from route or query params, or else from the parameter's default. For
    // example, GET /orders/7 without a fields query gives "all" in TestPlugin.
    val args: Array[AnyRef] = action.getParameters.map { parameter =>
      if (parameter.getName == "body") request.body
      else params.getOrElse(parameter.getName, parameter.getDefaultValue)
    }
    // A Response result sets the HTTP status and sends its entity. Any other result becomes
    // String.valueOf text, so a null result is sent as "null".
    action.execute(args) match {
      case response: Response =>
        status = response.getStatus
        response.getEntity
      case result => String.valueOf(result)
    }
  }

  /**
   * HTTP Basic credentials: none or wrong ones halt with 401, a user without the privilege with 403.
   */
  private def authorize(securityManager: FileSecurityManager, privilege: Privilege): Unit = {
    // The value is split at the first colon only, so a password may itself contain colons. A
    // header without the "Basic " prefix counts as no credentials.
    val credentials = Option(request.getHeader("Authorization")).filter(_.startsWith("Basic "))
      .map(header => new String(Base64.getDecoder.decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2))
    // A decoded value with no colon yields a one-element array, which collect skips. That case, a
    // missing header and a null result from authenticate all leave privileges null.
    val privileges = credentials.collect { case Array(name, password) => securityManager.authenticate(name, password) }.orNull
    // halt throws to end the request, so the check below never sees null privileges.
    if (privileges == null) halt(401, headers = Map("WWW-Authenticate" -> "Basic"))
    if (!privileges.contains(privilege)) halt(403)
  }
}
