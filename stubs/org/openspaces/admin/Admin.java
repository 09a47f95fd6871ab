// Stand-in for the grid's admin API, a server that commands other machines: only the type that
// plugins receive in their @Context fields; there is no grid behind it.
package org.openspaces.admin;

public interface Admin {
}
