// Stand-in for the maker's de.jensd.addon add-on registry: finds add-on implementations with
// java.util.ServiceLoader on the class path and in the jars of an add-on folder.
package de.jensd.addon;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOnRegistryServiceLoader {

    /**
     * The system property naming the folder whose jars are searched besides the class path.
     */
    public static final String LOOKUP_PATH_PROPERTY = "de.jensd.addon.lookupPath";

    private static final Logger LOGGER = LoggerFactory.getLogger(AddOnRegistryServiceLoader.class);

    private final ClassLoader classLoader;

    /**
     * Reads the lookup folder from the system property once; jars put there later are not seen
     * by this instance.
     */
    public AddOnRegistryServiceLoader() {
        ClassLoader parent = AddOnRegistryServiceLoader.class.getClassLoader();
        URL[] jars = findJars(System.getProperty(LOOKUP_PATH_PROPERTY));
        classLoader = jars.length > 0 ? new URLClassLoader(jars, parent) : parent;
    }

    /**
     * One instance of every implementation of the type found; an implementation class that is
     * found twice is taken once. The class path is searched before the add-on jars. An add-on
     * that cannot be created is logged and skipped; a broken service entry is logged and ends the
     * search, since the loader cannot be trusted to move past it.
     */
    public <T> List<T> getAddOns(Class<T> type) {
        List<T> addOns = new ArrayList<>();
        Set<String> classNames = new HashSet<>();
        Iterator<ServiceLoader.Provider<T>> providers = ServiceLoader.load(type, classLoader).stream().iterator();
        while (true) {
            ServiceLoader.Provider<T> provider;
            try {
                if (!providers.hasNext()) {
                    break;
                }
                provider = providers.next();
            } catch (ServiceConfigurationError ex) {
                LOGGER.error("Stopped searching for " + type.getName() + " add-ons at a broken entry", ex);
                break;
            }
            String className = provider.type().getName();
            if (classNames.add(className)) {
                try {
                    addOns.add(provider.get());
                } catch (ServiceConfigurationError | RuntimeException ex) {
                    LOGGER.error("Could not create add-on " + className, ex);
                }
            }
        }
        return addOns;
    }

    private static URL[] findJars(String lookupPath) {
        if (lookupPath == null || lookupPath.isBlank()) {
            return new URL[0];
        }
        File folder = new File(lookupPath);
        File[] files = folder.isDirectory() ? folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar")) : null;
        if (files == null) {
            return new URL[0];
        }
        List<URL> urls = new ArrayList<>();
        for (File file : files) {
            try {
                urls.add(file.toURI().toURL());
            } catch (MalformedURLException ex) {
                LOGGER.error("Skipping add-on jar " + file, ex);
            }
        }
        LOGGER.info("Add-on jars in " + folder + ": " + urls.size());
        return urls.toArray(new URL[0]);
    }
}
