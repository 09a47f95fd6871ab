/*
 * Tests SimpleResourceManager in a temporary home, covering for each kind of resource an empty
 * listing, lookup, removal and a repeated removal. Deployment uploads are also tested for
 * overwriting.
 */
package com.mileren.manager.rest.resources.simple

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files

import org.junit.Assert._
import org.junit.Test

class SimpleResourceManagerTest {
  /**
   * Neither folder exists yet, so the first listing covers the missing-folder case.
   */
  private val home = Files.createTempDirectory("home").toFile
  private val manager = new SimpleResourceManager(new File(home, "deployments"), new File(home, "spark"))

  private def stream(text: String) = new ByteArrayInputStream(text.getBytes)

  @Test def deploymentResources(): Unit = {
    assertEquals(Nil, manager.getDeploymentsResourcesNames().toList)
    manager.addDeploymentResource("pu.jar", stream("old")).get
    // A second upload under the same name replaces the content but leaves one entry.
    manager.addDeploymentResource("pu.jar", stream("new")).get
    assertEquals(List("pu.jar"), manager.getDeploymentsResourcesNames().toList)
    assertEquals("new", new String(Files.readAllBytes(manager.getDeploymentResource("pu.jar").get.get.toPath)))
    assertTrue(manager.removeDeploymentResource("pu.jar").isSuccess)
    assertEquals(None, manager.getDeploymentResource("pu.jar").get)
    // The file is gone, so removing it again fails.
    assertTrue(manager.removeDeploymentResource("pu.jar").isFailure)
  }

  @Test def sparkApplicationResources(): Unit = {
    assertEquals("http://host:8090/resources/spark-applications/app.jar",
      manager.addSparkApplicationResource("app.jar", stream("app"), "http://host:8090").get)
    assertEquals(List("app.jar"), manager.getSparkApplicationsResourcesNames().toList)
    assertEquals("app", new String(Files.readAllBytes(manager.getSparkApplicationResource("app.jar").get.toPath)))
    assertTrue(manager.removeSparkApplicationResource("app.jar").isSuccess)
    // Unlike a deployment lookup, which gives Success(None), a missing Spark file is a Failure.
    assertTrue(manager.getSparkApplicationResource("app.jar").isFailure)
    assertTrue(manager.removeSparkApplicationResource("app.jar").isFailure)
  }
}
