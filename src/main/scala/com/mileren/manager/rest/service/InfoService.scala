/*
 * Declares InfoService, a class with no members or behaviour.
 */
package com.mileren.manager.rest.service

class InfoService
