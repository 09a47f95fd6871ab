/*
 * Checks which warnings CustomActionReflectionScanner reports for plugin methods and fields it
 * cannot turn into actions. Each test scans one annotated class into a fresh CustomActionsManager.
 * It then inspects the collected warnings and the registered GET actions.
 */
package com.mileren.manager.rest

import javax.ws.rs._
import javax.ws.rs.core.Context
import org.junit.Assert._
import org.junit.Test
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.openspaces.admin.rest.CustomManagerResource

import scala.jdk.CollectionConverters._

/**
 * Each method here except first should draw one warning, eight in all. first registers /same, so
 * second then fails as a duplicate path.
 */
@CustomManagerResource
class RejectedPlugin {
  @GET @Path("/number") def number(): Int = 1
  @GET def noPath(): String = ""
  @GET @Path("/header") def header(@HeaderParam("h") h: String): String = h
  @GET @Path("/plain") def plain(value: String): String = value
  @GET @Path("/twice") def twice(@QueryParam("a") a: String, @QueryParam("a") b: String): String = a
  @GET @Path("/flat") def flat(@PathParam("id") id: String): String = id
  @GET @Path("/orders/{id}") def unnamed(): String = ""
  @GET @Path("/same") def first(): String = ""
  @GET @Path("/same") def second(): String = ""
}

@CustomManagerResource
class BadFieldPlugin {
  @Context var name: String = _
  @GET @Path("/ok") def ok(): String = "ok"
}

class CustomActionReflectionScannerTest {
  private def scan(c: Class[_]): CustomActionsManager = {
    val actions = new CustomActionsManager
    new CustomActionReflectionScanner(actions, new DefaultAdmin).scan(c)
    actions
  }

  /**
   * Exactly eight warnings, each with its own message, and only /same registered. This shows that
   * a warning drops just the offending method.
   */
  @Test def rejectedMethodsEndInWarningsAndRegisterNothing(): Unit = {
    val actions = scan(classOf[RejectedPlugin])
    val warnings = actions.getWarningActions.asScala
    Seq("returns unsupported type", "missing @Path", "unsupported JAX annotation", "Unannotated parameter is supported only for POST",
      "@QueryParam 'a' is defined more than once", "is not included in the path", "there is no @PathParam with the name: id",
      "duplicate path, path already exist: /same").foreach(message => assertTrue(message, warnings.exists(_.contains(message))))
    assertEquals(8, warnings.size)
    assertEquals(Set("/same"), actions.getGetActions.keySet.asScala)
  }

  @Test def badContextFieldStillRegistersMethods(): Unit = {
    val actions = scan(classOf[BadFieldPlugin])
    assertTrue(actions.getWarningActions.get(0).contains("unsupported type for @Context name"))
    // The field warning does not stop the class's methods from registering. A method with no
    // parameters runs on an empty argument array.
    assertEquals("ok", actions.getGetActions.get("/ok").execute(Array()))
  }
}
