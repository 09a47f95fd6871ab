/*
 * Declares an abstract contract for adding, removing, looking up and listing two separate groups
 * of files, where the add, remove and lookup methods report failure through Try instead of
 * throwing.
 */
package com.mileren.manager.rest.resources

import java.io.{File, InputStream}

import scala.util.Try

abstract class ResourceManager {
  def addDeploymentResource(fileName: String, inputStream: InputStream): Try[Unit]

  def removeDeploymentResource(fileName: String): Try[Unit]

  /**
   * The Option lets a lookup succeed without a file, whereas getSparkApplicationResource can only
   * return a File or a Failure.
   */
  def getDeploymentResource(fileName: String): Try[Option[File]]

  def getDeploymentsResourcesNames(): Iterator[String]

  def addSparkApplicationResource(fileName: String, inputStream: InputStream, baseUrl: String): Try[String]

  def removeSparkApplicationResource(fileName: String): Try[Unit]

  def getSparkApplicationResource(fileName: String): Try[File]

  def getSparkApplicationsResourcesNames(): Iterator[String]
}
