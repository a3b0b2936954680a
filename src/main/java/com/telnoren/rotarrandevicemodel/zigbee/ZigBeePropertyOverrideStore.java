/*
 * Keeps a case-insensitive map from property names to the public constructors of AttributeProperty
 * subclasses that it finds by scanning the property package at run time. Each subclass's public
 * static NAME field supplies its key. A single instance is created lazily through a holder class,
 * whose static block runs the scan once, when getInstance is first called.
 * getDevicePropertyOverride runs the scan again if it did not complete. It then calls the first
 * stored constructor whose parameter types exactly match one of three fixed signatures, and wraps
 * the new property in an Optional. Reflection failures are logged and give an empty result instead
 * of an exception.
 */
package com.telnoren.rotarrandevicemodel.zigbee;

import com.telnoren.rapidconnectdevice.DiscoveryBuilder;
import com.telnoren.rapidconnectdevice.zcl.AttributeRecord;
import com.telnoren.rapidconnectdevice.zigbee.ZigbeeCommandBuilder;
import com.telnoren.rotarrandevicemodel.DeviceModel;
import com.telnoren.rotarrandevicemodel.DeviceProperty;
import com.telnoren.rotarrandevicemodel.zigbee.property.AttributeProperty;
import com.telnoren.serial.types.UInt8;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import belrarix.zigbee.ZigBeeInformationService;

/**
 * This class contains a map of property overrides that can be used to override
 * a default implementation in the base ZCL Cluster
 *
 */
public class ZigBeePropertyOverrideStore {

    /**
     * Set to true only at the end of initialize, and read by getDevicePropertyOverride to decide
     * whether to run the scan again; volatile makes a write from one thread visible to the others.
     */
    private volatile boolean isInitialized = false;
    /**** START FIELDS *****/
    private final Logger LOG = LoggerFactory.getLogger(ZigBeePropertyOverrideStore.class);
    /**
     * Keys are NAME values in upper case. Each list holds every public constructor of every
     * subclass that shares that name, in scan order, and lookups use the first one that matches.
     */
    private final Map<String, List<Constructor<? extends AttributeProperty>>> overrideMap = new HashMap<>();

    private final static String PACKAGE_NAME = "com.telnoren.rotarrandevicemodel.zigbee.property";
    /**
     * The same package name with its dots escaped, so that each dot matches only a literal dot and
     * not any character.
     */
    private final static String PACKAGE_NAME_PATTERN = "com\\.telnoren\\.rotarrandevicemodel\\.zigbee\\.property";
    /**
     * Initial capacity of each new constructor list; the list grows when a name gets more
     * constructors.
     */
    private static final int DEFAULT_CONSTRUCTOR_LIST_SIZE = 1;

    /**** START CONSTRUCTORS ****/
    private ZigBeePropertyOverrideStore() {

    }

    /**** START PRIVATE METHODS ****/
    private void initialize() {
        try {
            // If AttributeProperty cannot be loaded, the store stays uninitialized and every
            // lookup finds no override.
            // Through this class's own loader: under exec:java the program's classes are not on the
            // system class loader.
            ZigBeePropertyOverrideStore.class.getClassLoader().loadClass("com.telnoren.rotarrandevicemodel.zigbee.property.AttributeProperty");
        } catch (ClassNotFoundException ex) {
            LOG.error("Couldn't load AttributeProperty class; can't initialize ZigBee Property Override Store");
            return;
        }

        /*
         * This regex pattern is used to extract the package name from a string
         * returned by package.toString() The package name is actually the second
         * part of the string. Example Input: package
         * javax.annotation, Generated API
         */
        Pattern pattern = Pattern.compile(PACKAGE_NAME_PATTERN);
        // Gives null when no class loader has defined this package; the else branch then logs the
        // problem and returns with the store still uninitialized.
        Package propertyPackage = Package.getPackage(PACKAGE_NAME);

        if (propertyPackage != null) {
            // Package.toString() gives text such as "package
            // com.telnoren.rotarrandevicemodel.zigbee.property", so find() locates the name inside
            // it and group() returns just the package name.
            Matcher matcher = pattern.matcher(propertyPackage.toString());

            /*
             * If the pattern doesn't find the ZigBee Property Package Name, then something is horrible wrong
             * and we shouldn't be here
             */
            if (matcher.find()) {
                // Reflections scans the classes under this package prefix; only subtypes found
                // there can become overrides.
                Reflections reflection = new Reflections(matcher.group());
                Set<Class<? extends AttributeProperty>> subTypes = reflection.getSubTypesOf(AttributeProperty.class);

                for (Class<? extends AttributeProperty> property : subTypes) {
                    try {
                        // getField sees public fields only; a subclass with no public NAME throws
                        // NoSuchFieldException, is logged and skipped, and the loop goes on with
                        // the other subclasses.
                        Field field = property.getField("NAME");
                        String name = (String) field.get(null);

                        // Every public constructor is stored whatever its signature; which one is
                        // usable is decided only at lookup time.
                        Constructor<?>[] constructors = property.getConstructors();
                        for (Constructor constructor : constructors) {
                            addConstructor(name, constructor);
                        }

                    } catch (IllegalAccessException | NoSuchFieldException e) {
                        LOG.error("Error While Building Override Property Map: '{}'", e.getMessage());
                    }

                }
            }
        } else {
            LOG.error("Could Not Find Package '{}' in the class path, cannot initialize ZigBee Property Override Store", PACKAGE_NAME);
            return;
        }
        // Also reached when the package was found but the pattern did not match; in that case the
        // store is marked initialized with an empty map.
        isInitialized = true;
    }

    /**
     * Reads the map as it is and does not start a scan; upper-casing both here and in
     * addConstructor is what makes names case-insensitive, and a null name throws
     * NullPointerException.
     */
    public boolean hasOverride(String propertyName) {
        return (overrideMap.containsKey(propertyName.toUpperCase()));
    }

    public Optional<DeviceProperty> getDevicePropertyOverride(String propertyName, AttributeRecord attributeRecord, DeviceModel deviceModel,
            UInt8 localEndpointID, DiscoveryBuilder discoveryBuilder, ZigbeeCommandBuilder commandBuilder,
            ZigBeeInformationService zigBeeInformationService, Consumer<DeviceProperty> updateConsumer) {

        // Runs the scan again for a store whose earlier initialize returned early.
        if (!isInitialized) {
            initialize();
        }

        try {
            if (hasOverride(propertyName)) {
                List<Constructor<? extends AttributeProperty>> constructors = overrideMap.get(propertyName.toUpperCase());
                // Constructors are tried in the order they were registered; the first one whose
                // parameter types match returns, and if none match the loop ends and the result is
                // empty.
                for (Constructor constructor : constructors) {
                    Class[] parameterTypes = constructor.getParameterTypes();

                    // Types are compared with ==, not assignability, so a constructor that
                    // declares a supertype or subtype of a listed parameter is skipped. The
                    // 5-argument form leaves out localEndpointID and commandBuilder.
                    if (parameterTypes.length == 5) {
                        if (parameterTypes[0] == AttributeRecord.class
                                && parameterTypes[1] == DeviceModel.class
                                && parameterTypes[2] == DiscoveryBuilder.class
                                && parameterTypes[3] == ZigBeeInformationService.class
                                && parameterTypes[4] == Consumer.class) {
                            DeviceProperty deviceProperty = (DeviceProperty) constructor.newInstance(attributeRecord, deviceModel,
                                    discoveryBuilder, zigBeeInformationService, updateConsumer);
                            return Optional.of(deviceProperty);
                        }
                    } else if (parameterTypes.length == 6) {
                        if (parameterTypes[0] == AttributeRecord.class
                                && parameterTypes[1] == DeviceModel.class
                                && parameterTypes[2] == DiscoveryBuilder.class
                                && parameterTypes[3] == ZigbeeCommandBuilder.class
                                && parameterTypes[4] == ZigBeeInformationService.class
                                && parameterTypes[5] == Consumer.class) {
                            DeviceProperty deviceProperty = (DeviceProperty) constructor.newInstance(attributeRecord, deviceModel, discoveryBuilder,
                                    commandBuilder, zigBeeInformationService, updateConsumer);
                            return Optional.of(deviceProperty);
                        }
                    } else if (parameterTypes.length == 7) {
                        if (parameterTypes[0] == AttributeRecord.class
                                && parameterTypes[1] == DeviceModel.class
                                && parameterTypes[2] == UInt8.class
                                && parameterTypes[3] == DiscoveryBuilder.class
                                && parameterTypes[4] == ZigbeeCommandBuilder.class
                                && parameterTypes[5] == ZigBeeInformationService.class
                                && parameterTypes[6] == Consumer.class) {
                            DeviceProperty deviceProperty = (DeviceProperty) constructor.newInstance(attributeRecord, deviceModel,
                                    localEndpointID,
                                    discoveryBuilder, commandBuilder, zigBeeInformationService, updateConsumer);
                            return Optional.of(deviceProperty);
                        }
                    }
                }
            }

        } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
            // InvocationTargetException wraps an exception thrown inside the property's
            // constructor; passing e as the last argument logs its stack trace.
            LOG.error("Failed to invoke constructor for property '{}'", propertyName, e);
        }
        return Optional.empty();
    }

    /**
     * Appends to the name's existing list, or creates and registers a new list on the first
     * constructor for that name, so the same name in different letter case shares one entry.
     */
    private void addConstructor(String propertyName, Constructor<? extends AttributeProperty> constructor) {
        List<Constructor<? extends AttributeProperty>> constructors;

        if (hasOverride(propertyName)) {
            constructors = overrideMap.get(propertyName.toUpperCase());
        } else {
            constructors = new ArrayList<>(DEFAULT_CONSTRUCTOR_LIST_SIZE);
            overrideMap.put(propertyName.toUpperCase(), constructors);
        }
        constructors.add(constructor);
    }

    /**
     * JVM class initialization runs the static field and the static block exactly once and
     * thread-safely, the first time getInstance touches this class, so the scan has already run
     * before any caller gets the instance.
     */
    private static class PropertyOverrideHolder {

        static final ZigBeePropertyOverrideStore instance = new ZigBeePropertyOverrideStore();

        static {
            instance.initialize();
        }

        private static ZigBeePropertyOverrideStore getInstance() {
            return instance;
        }
    }

    public static ZigBeePropertyOverrideStore getInstance() {
        return PropertyOverrideHolder.getInstance();
    }
}
