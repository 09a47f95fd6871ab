/*
 * Runs the whole web app in an embedded Jetty server and checks, over real HTTP, plugin routes,
 * Spark file download, Basic authentication and startup failures. withApp builds a temporary home
 * with TestPlugin packed in a jar in the plugins folder, and sets the given system properties. It
 * then starts the server on a free port and hands that port to the test body. call sends a request
 * with the JDK HttpClient, optionally with Basic credentials.
 */
package com.mileren.manager.rest.api

import java.io.{ByteArrayInputStream, File, FileOutputStream}
import java.net.URI
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse.BodyHandlers
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import java.util.Base64
import java.util.jar.{JarEntry, JarOutputStream}

import com.mileren.manager.rest.resources.simple.SimpleResourceManager
import com.mileren.manager.rest.security.RestSecurityManager
import com.mileren.start.SystemInfo
import org.eclipse.jetty.server.{Server, ServerConnector}
import org.eclipse.jetty.webapp.WebAppContext
import org.junit.Assert._
import org.junit.Test

/**
 * Starts the web app as Jetty does, from web.xml, with TestPlugin in a jar in the plugins folder.
 */
class StaticServletTest {
  private val client = HttpClient.newHttpClient()

  private def withApp(properties: (String, String)*)(test: Int => Unit): Unit = {
    val home = Files.createTempDirectory("home").toFile
    val plugins = new File(home, "lib/platform/manager/plugins")
    plugins.mkdirs()
    // The class's binary name becomes a jar entry path: com.mileren.manager.rest.api.TestPlugin
    // turns into com/mileren/manager/rest/api/TestPlugin.class. Its bytes are copied from the test
    // classpath into the jar.
    val entry = classOf[TestPlugin].getName.replace('.', '/') + ".class"
    val jar = new JarOutputStream(new FileOutputStream(new File(plugins, "test-plugin.jar")))
    jar.putNextEntry(new JarEntry(entry))
    jar.write(getClass.getClassLoader.getResourceAsStream(entry).readAllBytes())
    jar.close()
    (properties :+ ("com.gs.home" -> home.getPath)).foreach { case (key, value) => System.setProperty(key, value) }
    // Port 0 lets the OS choose a free port, read back from the first connector once started.
    val server = new Server(0)
    val context = new WebAppContext("src/main/webapp", "/")
    // The webapp's class loader asks the test's loader first, so app and test resolve classes from
    // the test classpath.
    context.setParentLoaderPriority(true)
    server.setHandler(context)
    server.start()
    // The finally block stops the server even when an assertion fails.
    try test(server.getConnectors()(0).asInstanceOf[ServerConnector].getLocalPort)
    finally {
      server.stop()
      properties.foreach { case (key, _) => System.clearProperty(key) }
    }
  }

  /**
   * user is "name:password" and is sent Base64-encoded. Every method, GET included, carries a
   * body, empty by default.
   */
  private def call(port: Int, method: String, path: String, body: String = "", user: String = null): HttpResponse[String] = {
    val request = HttpRequest.newBuilder(URI.create(s"http://localhost:$port$path")).method(method, BodyPublishers.ofString(body))
    if (user != null) request.header("Authorization", "Basic " + Base64.getEncoder.encodeToString(user.getBytes))
    client.send(request.build(), BodyHandlers.ofString())
  }

  private def assertAnswer(status: Int, body: String, response: HttpResponse[String]): Unit = {
    assertEquals(status, response.statusCode())
    assertEquals(body, response.body())
  }

  /**
   * /orders/7 gets fields "all" by default, or "total" when given. POST passes its body through an
   * unannotated parameter and gets 201 from a Response. PUT reads its state from the query.
   */
  @Test def pluginActionsAnswerEachVerb(): Unit = withApp() { port =>
    assertAnswer(200, "order 7 with all", call(port, "GET", "/orders/7"))
    assertAnswer(200, "order 7 with total", call(port, "GET", "/orders/7?fields=total"))
    assertAnswer(201, "created pens", call(port, "POST", "/orders", "pens"))
    assertAnswer(200, "order 7 is paid", call(port, "PUT", "/orders/7?state=paid"))
    assertAnswer(200, "removed 7", call(port, "DELETE", "/orders/7"))
    // With no security properties set, the privileged audit route answers without credentials, and
    // the plugin's admin field is filled.
    assertAnswer(200, "audit 7, admin injected: true", call(port, "GET", "/orders/7/audit"))
  }

  @Test def sparkApplicationFileIsServedAtItsUrl(): Unit = withApp() { port =>
    val locations = SystemInfo.singleton().locations()
    // A second manager over the same folders that the app's locations name writes the file. The
    // empty base URL makes the returned URL a bare path the test can call.
    val resources = new SimpleResourceManager(new File(locations.restResources()), new File(locations.sparkRestApplications()))
    val url = resources.addSparkApplicationResource("app.jar", new ByteArrayInputStream("app".getBytes), "").get
    assertAnswer(200, "app", call(port, "GET", url))
    // A name with no file gives 404.
    assertEquals(404, call(port, "GET", "/resources/spark-applications/other.jar").statusCode())
  }

  /**
   * Outcomes run in order: no header gives 401 with a Basic challenge, and a wrong password also
   * gives 401. viewer, without MANAGE, gets 403, and admin gets through. The route with no
   * privilege still needs no credentials.
   */
  @Test def privilegeRequiredNeedsAUserWhoHoldsIt(): Unit = {
    val users = Files.createTempFile("users", ".properties")
    Files.write(users, "admin=secret,MONITOR,MANAGE\nviewer=view,MONITOR\n".getBytes)
    withApp("com.gs.security.enabled" -> "true", "com.gs.security.properties" -> users.toString) { port =>
      val anonymous = call(port, "GET", "/orders/7/audit")
      assertEquals(401, anonymous.statusCode())
      assertEquals("Basic", anonymous.headers().firstValue("WWW-Authenticate").get)
      assertEquals(401, call(port, "GET", "/orders/7/audit", user = "admin:wrong").statusCode())
      assertEquals(403, call(port, "GET", "/orders/7/audit", user = "viewer:view").statusCode())
      assertAnswer(200, "audit 7, admin injected: true", call(port, "GET", "/orders/7/audit", user = "admin:secret"))
      assertAnswer(200, "order 7 with all", call(port, "GET", "/orders/7"))
    }
  }

  /**
   * The plugins path points at a file that is not a jar. The plugin route is expected to answer
   * 503.
   */
  @Test def aPluginScanThatFailsLeavesTheAppUnavailable(): Unit = {
    val broken = Files.createTempFile("broken", ".jar")
    Files.write(broken, "not a jar".getBytes)
    withApp("com.gs.manager.rest.plugins.path" -> broken.toString) { port =>
      assertEquals(503, call(port, "GET", "/orders/7").statusCode())
    }
  }

  /**
   * Calls init directly, without a server, and expects a missing users file to give Failure. Both
   * properties are cleared afterwards so later tests start with security off.
   */
  @Test def securityWithAMissingUsersFileFails(): Unit = {
    System.setProperty("com.gs.security.enabled", "true")
    System.setProperty("com.gs.security.properties", "/no/such/users.properties")
    try assertTrue(RestSecurityManager.init.isFailure)
    finally {
      System.clearProperty("com.gs.security.enabled")
      System.clearProperty("com.gs.security.properties")
    }
  }
}
