/*
 * Defines a plugin whose routes under /orders cover every verb, a default query value, a body
 * parameter, a custom status and a privilege check. Each output echoes the inputs that reached the
 * method, so StaticServletTest can tell how each one was filled.
 */
package com.mileren.manager.rest.api

import javax.ws.rs._
import javax.ws.rs.core.Context
import org.openspaces.admin.Admin
import org.openspaces.admin.rest.{CustomManagerResource, PrivilegeRequired, Response, RestPrivileges}

/**
 * The plugin that StaticServletTest puts in a jar in the plugins folder.
 */
@CustomManagerResource
@Path("/orders")
class TestPlugin {
  /**
   * Stays null unless the scanner injects an Admin. audit reports which happened.
   */
  @Context var admin: Admin = _

  @GET @Path("{id}")
  def order(@PathParam("id") id: String, @QueryParam("fields") @DefaultValue("all") fields: String): String =
    s"order $id with $fields"

  @POST
  def create(body: String): Response = new Response(201, "created " + body)

  @PUT @Path("{id}")
  def update(@PathParam("id") id: String, @QueryParam("state") state: String): String = s"order $id is $state"

  @DELETE @Path("{id}")
  def remove(@PathParam("id") id: String): String = "removed " + id

  @GET @Path("{id}/audit") @PrivilegeRequired(RestPrivileges.MANAGE)
  def audit(@PathParam("id") id: String): String = s"audit $id, admin injected: ${admin != null}"
}
