// Stand-in for the grid's admin implementation. There is no grid here to join or leave, so
// begin() and close() have nothing to do.
package org.openspaces.admin.internal.admin;

import org.openspaces.admin.Admin;

public class DefaultAdmin implements Admin {

    public void begin() {
    }

    public void close() {
    }
}
