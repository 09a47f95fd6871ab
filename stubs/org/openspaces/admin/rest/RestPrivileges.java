// Stand-in for the plugin API's privileges, each mapped to the Privilege of the same name.
package org.openspaces.admin.rest;

import com.mileren.security.authorities.Privilege;

public enum RestPrivileges {
    MONITOR,
    MANAGE;

    public Privilege getPrivilege() {
        return Privilege.valueOf(name());
    }
}
