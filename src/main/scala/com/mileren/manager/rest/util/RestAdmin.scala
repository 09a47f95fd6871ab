/*
 * Declares RestAdmin, a DefaultAdmin subclass that adds and overrides nothing.
 */
package com.mileren.manager.rest.util

import org.openspaces.admin.internal.admin.DefaultAdmin

class RestAdmin extends DefaultAdmin
