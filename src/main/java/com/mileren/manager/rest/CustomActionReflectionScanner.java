/*
 * Finds classes annotated with @CustomManagerResource under a plugins directory and turns their
 * JAX-RS style methods into CustomAction entries in a CustomActionsManager. The constructor fixes
 * the plugin path and its URLs. scanClasspath then loads each candidate through a plugin class
 * loader and hands it to scan. scan creates one instance per class, injects the Admin into its
 * @Context fields and registers each GET, POST, PUT or DELETE method in the matching per-verb map,
 * keyed by path. A validation failure throws CRCException, which is caught per method (or once for
 * the fields) and stored as a warning string, so the scan of other methods and classes carries on.
 */
package com.mileren.manager.rest;

import com.mileren.classloader.CustomURLClassLoader;
import com.mileren.security.authorities.Privilege;
import com.mileren.start.ClasspathBuilder;
import com.mileren.start.SystemInfo;

import java.io.File;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;

import org.openspaces.admin.Admin;
import org.openspaces.admin.rest.CustomManagerResource;
import org.openspaces.admin.rest.PrivilegeRequired;
import org.openspaces.admin.rest.Response;
import org.openspaces.admin.rest.RestPrivileges;
import org.openspaces.core.util.ClasspathScanner;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public class CustomActionReflectionScanner {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private final CustomActionsManager actionsManager;
    private final String pluginsPath;
    /**
     * Stays empty if the classpath cannot be turned into URLs (see toUrls); the later scan then
     * finds no candidates.
     */
    private final URL[] pluginsUrls;
    private final Admin admin;

    public CustomActionReflectionScanner(CustomActionsManager actionsManager, Admin admin) {
        this.actionsManager = actionsManager;
        this.admin = admin;

        // The default plugin directory is <lib platform>/manager/plugins; the system property on
        // the next line overrides the whole path.
        String managerPath = SystemInfo.singleton().locations().getLibPlatform() + File.separator + "manager";
        pluginsPath = System.getProperty("com.gs.manager.rest.plugins.path",
                managerPath + File.separator + "plugins");
        pluginsUrls = toUrls(new ClasspathBuilder().append(pluginsPath));
    }

    /**
     * Candidates are picked by the annotation filter from the class files at pluginsUrls. Each one
     * is then loaded by name through a CustomURLClassLoader parented by the caller's context
     * loader. A class that fails to load, instantiate or scan is logged and skipped. The finally
     * block puts the caller's context loader back even if the loop throws.
     */
    @SuppressWarnings({"unchecked"})
    public void scanClasspath() {
        logger.info("Scanning for @" + CustomManagerResource.class.getSimpleName() + " implementations in " + pluginsPath);
        Set<BeanDefinition> candidates = new ClasspathScanner()
                .urls(pluginsUrls)
                .include(new AnnotationTypeFilter(CustomManagerResource.class))
                .scan();
        logger.info("Scan completed: candidates=" + candidates.size());
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        CustomURLClassLoader classLoader = new CustomURLClassLoader("plugins", pluginsUrls, origClassLoader);
        Thread.currentThread().setContextClassLoader(classLoader);
        try {
            for (BeanDefinition candidate : candidates) {
                logger.info("Scanning " + candidate.getBeanClassName());
                try {
                    // The context loader read here is the plugin loader installed just above, not
                    // the caller's original one.
                    scan(Thread.currentThread().getContextClassLoader().loadClass(candidate.getBeanClassName()));
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Failed to activate " + candidate.getBeanClassName() + ": " + e.toString(), e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(origClassLoader);
        }
    }

    /**
     * On a malformed URL this prints the trace and returns an empty array rather than failing
     * construction.
     */
    private static URL[] toUrls(ClasspathBuilder classpathBuilder) {
        try {
            return classpathBuilder.toURLsArray();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return new URL[0];
        }
    }

    public void scan(Class c) throws IllegalAccessException, InstantiationException {
        if (c.getAnnotation(CustomManagerResource.class) != null) {
            Object instance = c.newInstance();

            //scan the custom manager resource fields
            try {
                scanFields(instance);
            } catch (CRCException cwe) {
                actionsManager.getWarningActions().add(cwe.getMessage());
            }

            //scan the custom manager resource methods
            for (Method m : c.getMethods()) {
                try {
                    if (m.getAnnotation(GET.class) != null) {
                        toCustomAction(m, instance,
                                actionsManager.getGetActions());
                    }
                    if (m.getAnnotation(POST.class) != null) {
                        toCustomAction(m, instance,
                                actionsManager.getPostActions());
                    }
                    if (m.getAnnotation(PUT.class) != null) {
                        toCustomAction(m, instance,
                                actionsManager.getPutActions());
                    }
                    if (m.getAnnotation(DELETE.class) != null) {
                        toCustomAction(m, instance,
                                actionsManager.getDeleteActions());
                    }
                } catch (CRCException cwe) {
                    actionsManager.getWarningActions().add(cwe.getMessage());
                }
            }

            //log status
            if (actionsManager.getWarningActions().isEmpty()) {
                logger.info("Scan completed, no warnings");
            } else {
                logger.info("Scan completed, warnings are: " + Arrays.toString(actionsManager.getWarningActions().toArray()));
            }
        }
    }

    /**
     * @param instance - custom manager resource.
     * @throws IllegalAccessException
     * @throws CRCException
     */
    private void scanFields(Object instance) throws IllegalAccessException, CRCException {
        // Only fields declared on the resource class itself are checked; @Context fields in
        // superclasses are neither injected nor rejected.
        for (Field field : instance.getClass().getDeclaredFields()) {
            if (field.getAnnotation(Context.class) != null) {
                if(field.getType() == Admin.class){
                    field.setAccessible(true);
                    field.set(instance,admin);
                }
                else{
                    throw new CRCException(instance.getClass().getName() + " - unsupported type for @Context " + field.getName()
                            + " (must be of type " + Admin.class.getSimpleName() + ")");
                }
            }
        }
    }

    /**
     * Runs the three whole-method checks first, then builds one parameter descriptor per argument
     * and cross-checks path params against the path. Only then does it insert into actionsMap, so
     * a method that fails any check leaves the map untouched.
     */
    private void toCustomAction(Method m, Object instance, Map<String, CustomAction> actionsMap)
            throws IllegalAccessException, InstantiationException, CRCException {

        validReturnTypeIsResponseOrString(instance, m);
        validPathExistOnMethodOrClass(instance, m);
        validAnnotations(instance, m);


        Privilege privilege = null;
        // The class-level @Path is the prefix and the method-level one the suffix; either may be
        // missing (see concatPath).
        String path = concatPath(instance.getClass().getAnnotation(Path.class),
                m.getAnnotation(Path.class));
        Annotation[][] parametersAnnotations = m.getParameterAnnotations();
        CustomActionParameter[] paramDescs = new CustomActionParameter[parametersAnnotations.length];
        // this list is the path params list - it will be validated against the path placeholders in the next step.
        ArrayList<String> pathParamsList = new ArrayList<String>();
        ArrayList<String> paramsList = new ArrayList<String>();

        for (int i = 0; i < paramDescs.length; i++) {
            CustomActionParameter customActionParameter = toCustomParameter(parametersAnnotations[i], pathParamsList, m.getParameterTypes()[i], m, instance);
            // The name check covers every parameter kind, not only query params. For example, two
            // unannotated String parameters on a POST method are both named "body", so the second
            // is rejected here.
            if (paramsList.contains(customActionParameter.getName())) {
                throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - @QueryParam '" + customActionParameter.getName() + "' is defined more than once");
            }
            paramDescs[i] = customActionParameter;
            paramsList.add(customActionParameter.getName());
        }
        // Runs after the loop because pathParamsList is filled as a side effect of
        // toCustomParameter.
        pathParamValidation(path, instance, m, pathParamsList);
        // With no @PrivilegeRequired, the action is stored with a null privilege.
        PrivilegeRequired privilegeAnnotation = m.getAnnotation(PrivilegeRequired.class);
        if(privilegeAnnotation != null){
            RestPrivileges restPrivileges = privilegeAnnotation.value();
            privilege = restPrivileges.getPrivilege();
        }
        //converting rest path syntax to CustomActionManager map path syntax
        path = path.replace("{", ":").replace("}", "");

        // The key is in colon form, so "/users/{id}" is stored as "/users/:id". A second method
        // with the same converted path in the same verb map is rejected, and the first
        // registration is kept.
        if (actionsMap.containsKey(path)) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName()
                    + " - duplicate path, path already exist: " + path);
        }

        actionsMap.put(path,
                new CustomAction(m, instance,privilege, paramDescs));
    }

    private void pathParamValidation(String path,Object instance,Method m, ArrayList pathParamsList) throws CRCException {
        //Validate that the path param list and the placeholders in the path match
        Matcher pathparamsMatcher = Pattern.compile("\\{(.*?)\\}").matcher(path);
        // Every path param declared on the method must be a placeholder of the path.
        if (!pathParamsList.stream().allMatch(pathParam -> path.contains("{" + pathParam + "}"))) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - one or more of the path params "
                    + pathParamsList.toString() + " is not included in the path '" + path + "'");
        }
        while (pathparamsMatcher.find()) {
            String group = pathparamsMatcher.group(1);
            if (pathParamsList.isEmpty() || !pathParamsList.contains(group)) {
                throw new CRCException(instance.getClass().getName() + "#" + m.getName() +
                        " - there is no @PathParam with the name: " + group);
            }
        }
    }

    /**
     * The comparison is exact, so subclasses of Response or String-like types are rejected.
     * Success always returns true, and callers ignore the value.
     */
    private boolean validReturnTypeIsResponseOrString(Object instance, Method m) throws CRCException {
        if (!(m.getReturnType() == String.class || m.getReturnType() == Response.class)) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() +
                    " - returns unsupported type, only String and " + Response.class.getSimpleName() + " are allowed");
        }
        return true;
    }

    private boolean validPathExistOnMethodOrClass(Object instance, Method m) throws CRCException {
        Path classPath = instance.getClass().getAnnotation(Path.class);
        Path methodPath = m.getAnnotation(Path.class);
        if (classPath == null && methodPath == null) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() + " - missing @Path");
        }
        return true;
    }

    /**
     * Annotations are matched by fully qualified class name, so the same annotation type loaded by
     * another class loader still passes. Parameters with no annotations pass here and are decided
     * in toCustomParameter.
     */
    private boolean validAnnotations(Object instance, Method m) throws CRCException {
        int count = m.getParameterTypes().length;
        Annotation[][] annotations = m.getParameterAnnotations();
        if (count != annotations.length) {
            throw new CRCException(instance.getClass().getName() + "#" + m.getName() +
                    " - all method parameters must have @ContextParams");
        }

        for (Annotation[] ann : annotations) {
            for (Annotation anno : ann) {
                if (!(anno.annotationType().getName().equals(QueryParam.class.getName()) ||
                        anno.annotationType().getName().equals(PathParam.class.getName()) ||
                        anno.annotationType().getName().equals(DefaultValue.class.getName())
                )) {
                    throw new CRCException(instance.getClass().getName() + "#" + m.getName() +
                            " - contains one or more parameters with unsupported JAX annotation");
                }
            }
        }
        return true;
    }

    private CustomActionParameter toCustomParameter(Annotation[] parameterAnnotations, ArrayList pathParamsList, Class<?> paramType, Method method, Object instance) throws CRCException {
        CustomActionParameter customActionParameter = null;
        String defaultValue = null;

        if(parameterAnnotations.length == 0){
            // only in case of POST method the method parameter can be unannotated.
            if(paramType.equals(String.class) && (method.getAnnotation(POST.class) != null)){
                // An unannotated String parameter on a POST method is given the fixed name "body"
                // and no default value.
                return new CustomActionParameter("body");
            } else{
                throw new CRCException(instance.getClass().getName() + "#" + method.getName() +
                        " - contains one or more parameters without JAX annotation. " +
                        "Unannotated parameter is supported only for POST methods.");
            }
        }

        // If one parameter has both @QueryParam and @PathParam, the later annotation sets the
        // name. Any @PathParam seen has already been added to pathParamsList, even if a later
        // annotation overrides the name.
        for (Annotation annotation : parameterAnnotations)
            if (annotation instanceof QueryParam) {
                customActionParameter = new CustomActionParameter(((QueryParam) annotation).value());
            }
            else if (annotation instanceof PathParam) {
                String pathParamValue = ((PathParam) annotation).value();
                pathParamsList.add(pathParamValue);
                customActionParameter = new CustomActionParameter(pathParamValue);
            }
            else if (annotation instanceof DefaultValue) {
                defaultValue = ((DefaultValue) annotation).value();
            }
        // A parameter carrying only @DefaultValue reaches here with no descriptor and is rejected.
        if (customActionParameter == null) {
            throw new CRCException(instance.getClass().getName() + "#" + method.getName() +
                    " - contains one or more parameters without @QueryParam or @PathParam");
        }
        customActionParameter.setDefaultValue(defaultValue);
        return customActionParameter;
    }

    /**
     * Joins the two paths so that exactly one slash separates them. Class "/api/" and method
     * "users" give "/api/users"; no class path and method "x" give "/x". A class path of "/" with
     * no method path gives the empty string.
     */
    private String concatPath(Path basePath, Path suffixPath) {
        String p1 = basePath != null ? basePath.value() : "";
        p1 = p1.endsWith("/") ? p1.substring(0, p1.length() - 1) : p1;
        String p2 = suffixPath != null ? suffixPath.value() : "";
        p2 = (!p2.isEmpty() && !p2.startsWith("/")) ? "/" + p2 : p2;
        return p1 + p2;
    }

}
