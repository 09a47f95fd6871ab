// Stand-in for the grid's class path scanner: reads every .class file in the given folders and
// jars through Spring's MetadataReaderFactory and names each class that an included filter matches.
package org.openspaces.core.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.core.type.classreading.MetadataReaderFactory;
import org.springframework.core.type.classreading.SimpleMetadataReaderFactory;
import org.springframework.core.type.filter.TypeFilter;

/**
 * Collects class names after urls() and include() have set it up: scan() reads every .class under
 * each URL, searching folders (URLs ending in "/") recursively and anything else as a jar. It adds
 * one bean definition for each class that any filter matches, and rethrows IOException unchecked.
 */
public class ClasspathScanner {

    private URL[] urls = new URL[0];
    private final List<TypeFilter> includes = new ArrayList<TypeFilter>();

    public ClasspathScanner urls(URL[] urls) {
        this.urls = urls;
        return this;
    }

    public ClasspathScanner include(TypeFilter filter) {
        includes.add(filter);
        return this;
    }

    public Set<BeanDefinition> scan() {
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        MetadataReaderFactory factory = new SimpleMetadataReaderFactory(resolver);
        Set<BeanDefinition> candidates = new LinkedHashSet<BeanDefinition>();
        try {
            for (URL url : urls) {
                String root = url.toString();
                String pattern = root.endsWith("/") ? root + "**/*.class" : "jar:" + root + "!/**/*.class";
                for (Resource resource : resolver.getResources(pattern)) {
                    MetadataReader reader = factory.getMetadataReader(resource);
                    for (TypeFilter filter : includes) {
                        if (filter.match(reader, factory)) {
                            GenericBeanDefinition candidate = new GenericBeanDefinition();
                            candidate.setBeanClassName(reader.getClassMetadata().getClassName());
                            candidates.add(candidate);
                            break;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return candidates;
    }
}
