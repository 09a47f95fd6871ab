/*
 * Builds the REST server's shared objects and mounts its servlet when the servlet container
 * starts. Construction creates, in declaration order, an admin that is shared through a
 * process-wide key, a bounded request manager, a resource manager rooted at system-configured
 * directories, and a set of services held as implicit values. On start, init sets up the security
 * manager, scans the classpath for custom actions and mounts one static servlet at the root path.
 * On shutdown, destroy closes the admin, the request manager and the security manager.
 */
import java.io.File
import javax.servlet.ServletContext

import com.mileren.internal.utils.Singletons
import com.mileren.manager.rest.api.StaticServlet
import com.mileren.manager.rest._
import com.mileren.manager.rest.requests._
import com.mileren.manager.rest.resources._
import com.mileren.manager.rest.requests.simple._
import com.mileren.manager.rest.resources.simple._
import com.mileren.manager.rest.security.RestSecurityManager
import com.mileren.manager.rest.service._
import com.mileren.manager.rest.util._
import com.mileren.start.SystemInfo
import grizzled.slf4j.Logger
import org.openspaces.admin.internal.admin.DefaultAdmin
import org.scalatra._

import scala.util.{Failure, Success}

abstract class AbstractScalatraBootstrap extends LifeCycle {
  val logger = Logger(getClass)

  /**
   * Integer.getInteger reads the named system property as an int and falls back to the given
   * default when the property is absent or not a valid number. Both limits must be declared above
   * the implicit vals, because initRequestManager runs during construction and would otherwise see
   * 0.
   */
  val DEFAULT_MAX_PENDING_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-running-requests", 1000)
  val DEFAULT_MAX_COMPLETED_REQUESTS = Integer.getInteger("com.gs.manager.rest.max-completed-requests", 100000)

  /**
   * Class vals initialize top to bottom, so the admin and managers exist before the services that
   * follow are built.
   */
  implicit val admin: DefaultAdmin = initAdmin
  implicit val requestManager: RequestManager = initRequestManager
  implicit val resourceManager: ResourceManager = initResourceManager
  implicit val hostService: HostService = new HostService()
  implicit val deploymentsService: DeploymentsService = new DeploymentsService()
  implicit val infoService: InfoService = new InfoService()
  implicit val requestService: RequestService = new RequestService()
  implicit val sparkService: SparkService = new SparkService()

  val customActions = new CustomActionsManager
  override def init(context: ServletContext) {
    // A failure here is logged and rethrown, which aborts startup. A success holding None only
    // means that no security is configured.
    RestSecurityManager.init match {
      case Failure(e) =>
        logger.error("Failed to create security manager", e)
        throw e
      case Success(securityManager) if securityManager.isDefined =>
        logger.info("Security manager has been created successfully")
      case _ =>
        logger.info("Running in non-secured mode")
    }
    try {
      val scanner: CustomActionReflectionScanner = new CustomActionReflectionScanner(customActions, admin)
      scanner.scanClasspath()
      // The classpath scan must finish first so that the servlet receives a populated custom
      // actions manager. A throwable from the scan or the mount is logged and rethrown.
      context.mount(new StaticServlet(customActions, resourceManager), "/*")
    } catch {
      case t: Throwable =>
        logger.error("Failed to mount the REST servlet", t)
        throw t
    }
  }

  override def destroy(context: ServletContext) {
    admin.close()
    requestManager.close()
    RestSecurityManager.close()
  }

  def initRequestManager: RequestManager = SimpleRequestManager(DEFAULT_MAX_PENDING_REQUESTS, DEFAULT_MAX_COMPLETED_REQUESTS)

  def initResourceManager: ResourceManager = new SimpleResourceManager(new File(SystemInfo.singleton().locations().restResources()), new File(SystemInfo.singleton().locations().sparkRestApplications()))

  /**
   * Only the instance that wins the putIfAbsent race is started with begin(), so the shared admin
   * is started once per key.
   */
  private def initAdmin = {
    val SHARED_ADMIN_KEY: String = "xap.rest.admin"
    val newAdmin = new RestAdmin
    // Reuses an admin already registered under the shared key, otherwise registers and starts the new one
    val theAdmin = Singletons.putIfAbsent(SHARED_ADMIN_KEY, newAdmin).asInstanceOf[DefaultAdmin]
    if (theAdmin == newAdmin) {
      logger.debug("Initializing new Admin (ui)")
      theAdmin.begin()
    } else {
      logger.debug("Using existing Admin (ui)")
    }
    theAdmin
  }
}
