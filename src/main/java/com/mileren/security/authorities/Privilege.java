/*
 * Two privilege levels, defined only by name with no further data.
 */
package com.mileren.security.authorities;

public enum Privilege {
    MONITOR,
    MANAGE
}
