// Stand-in for the plugin API's annotation of the privilege that a plugin method requires.
package org.openspaces.admin.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PrivilegeRequired {
    RestPrivileges value();
}
