package com.mileren.manager.rest;

import com.mileren.security.authorities.Privilege;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Holds a plugin method bound to its resource instance, together with its required privilege (null
 * if none) and its parameter descriptors.
 */
public class CustomAction {

    private final Method method;
    private final Object instance;

    private final Privilege privilege;
    private final CustomActionParameter[] parameters;
    

    public Privilege getPrivilege() {
        return privilege;
    }

    public CustomAction(Method method, Object instance ,Privilege privilege, CustomActionParameter[] parameters) {
        this.method = method;
        this.instance = instance;
        this.privilege = privilege;
        this.parameters =parameters;
    }

    public CustomActionParameter[] getParameters() {
        return parameters;
    }

    public Method getMethod() {
        return method;
    }

    /**
     * Reflection failures come back as a string starting with "Failed: " rather than as an
     * exception. A method's own exception is reported the same way, by its own text.
     */
    public Object execute(Object[] args){
        try {
            return method.invoke(instance,args);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return "Failed: "+e.toString();
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
            return "Failed: "+e.getCause().toString();
        }
    }
}
