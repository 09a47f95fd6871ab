/*
 * Checked exception whose message describes a rejected plugin resource declaration.
 */
package com.mileren.manager.rest;

public class CRCException extends Exception {
    public CRCException(String s) {
        super(s);
    }
}
