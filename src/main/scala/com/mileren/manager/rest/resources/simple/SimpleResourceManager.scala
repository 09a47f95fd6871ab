/*
 * Stores uploaded deployment and Spark application files on disk, one file per name in one of two
 * directories. Every operation is wrapped in Try, so I/O errors come back as a Failure. The
 * deployment and Spark methods share four private helpers: write, remove, find and names. A Spark
 * upload also returns a download URL, built from the caller's base URL and the route path
 * StaticServlet serves.
 */
package com.mileren.manager.rest.resources.simple

import java.io.{File, FileNotFoundException, InputStream}
import java.nio.file.{Files, StandardCopyOption}

import com.mileren.manager.rest.resources.ResourceManager

import scala.util.Try

/**
 * Keeps deployment resources and Spark application files as plain files in two folders, each
 * created when the first file is written into it.
 */
class SimpleResourceManager(deploymentsDir: File, sparkApplicationsDir: File) extends ResourceManager {

  override def addDeploymentResource(fileName: String, inputStream: InputStream): Try[Unit] =
    write(deploymentsDir, fileName, inputStream)

  override def removeDeploymentResource(fileName: String): Try[Unit] = remove(deploymentsDir, fileName)

  override def getDeploymentResource(fileName: String): Try[Option[File]] = find(deploymentsDir, fileName)

  override def getDeploymentsResourcesNames(): Iterator[String] = names(deploymentsDir)

  override def addSparkApplicationResource(fileName: String, inputStream: InputStream, baseUrl: String): Try[String] =
    write(sparkApplicationsDir, fileName, inputStream).map(_ => baseUrl + "/resources/spark-applications/" + fileName)

  override def removeSparkApplicationResource(fileName: String): Try[Unit] = remove(sparkApplicationsDir, fileName)

  override def getSparkApplicationResource(fileName: String): Try[File] =
    // Unlike deployment lookups, a missing Spark file becomes Failure(FileNotFoundException),
    // which StaticServlet answers with 404.
    find(sparkApplicationsDir, fileName).map(_.getOrElse(throw new FileNotFoundException(fileName)))

  override def getSparkApplicationsResourcesNames(): Iterator[String] = names(sparkApplicationsDir)

  private def write(dir: File, fileName: String, inputStream: InputStream): Try[Unit] = Try {
    Files.createDirectories(dir.toPath)
    // REPLACE_EXISTING makes a second upload under the same name overwrite the file instead of
    // failing.
    Files.copy(inputStream, new File(dir, fileName).toPath, StandardCopyOption.REPLACE_EXISTING)
  }

  /**
   * Files.delete throws when the file is absent, so removing it twice gives Success and then
   * Failure.
   */
  private def remove(dir: File, fileName: String): Try[Unit] = Try(Files.delete(new File(dir, fileName).toPath))

  /**
   * isFile maps a missing name or a directory to None.
   */
  private def find(dir: File, fileName: String): Try[Option[File]] = Try(Some(new File(dir, fileName)).filter(_.isFile))

  private def names(dir: File): Iterator[String] =
    // listFiles returns null for a folder not yet created, and Option turns that into an empty
    // iterator. Subfolders are skipped.
    Option(dir.listFiles()).iterator.flatten.filter(_.isFile).map(_.getName)
}
