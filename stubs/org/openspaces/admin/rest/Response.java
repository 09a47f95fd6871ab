// Stand-in for the plugin API's response: an HTTP status and the entity written as the body.
package org.openspaces.admin.rest;

public class Response {

    private final int status;
    private final String entity;

    public Response(int status, String entity) {
        this.status = status;
        this.entity = entity;
    }

    public int getStatus() {
        return status;
    }

    public String getEntity() {
        return entity;
    }
}
