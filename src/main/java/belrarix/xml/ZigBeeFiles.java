package belrarix.xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.LoggerFactory;

/**
 * Static helpers that find the specification resources through this class's ClassLoader. Names
 * passed to getResourceFile and getResourceFileStream are looked up under "spec/"; the private
 * FromFilePath helpers take paths from the classpath root.
 */
public final class ZigBeeFiles {

  /** Location of the ZigBee Specification Files */
  private static final String ZIGBEE_SPEC_FOLDER = "spec/";

  /** Name of the Cluster XML Schema file */
  public static final String CLUSTER_SCHEMA_FILE = "cluster.xsd";

  /** Name of the XML file containing declared global ZigBee Defintions */
  public static final String GLOBAL_TYPES_FILE = "global.xml";

  public static final String TYPES_SCHEMA_FILE = "type.xsd";

  public static final String README_FILE = "README.md";

  public static final String LICENSE_FILE = "LICENSE.md";

  public static final String ZCL_LIBRARY_FILE = "library.xml";

  public static final String ZIGBEE_TYPE_INFORMATION_FILE = "ZigBeeTypeInformation.xml";

  public static final String ZIGBEE_TYPE_INFORMATOIN_SCHEMA_FILE = "ZigBeeTypeInformation.xsd";


  /**
   * Gets the path to the resource file containing the Cluster Specification Schema
   *
   * @return File
   */
  public static File getClusterSchemaFile() {
    return getResourceFile(CLUSTER_SCHEMA_FILE);
  }

  /**
   * Gets the path to the resource file containing the Cluster Specification Schema
   *
   * @return File
   */
  public static InputStream getClusterSchemaStream() {
    return getResourceFileStream(CLUSTER_SCHEMA_FILE);
  }

  /**
   * Gets the path to the resource file containing the Global Types
   *
   * @return File
   */
  public static File getGlobalTypesFile() {
    return getResourceFile(GLOBAL_TYPES_FILE);
  }

  /**
   * Gets the resource stream containing the Global Types
   *
   * @return Stream
   */
  public static InputStream getGlobalTypesFileStream() {
    return getResourceFileStream(GLOBAL_TYPES_FILE);
  }

  /**
   * Gets the {@link File} corresponding to the ZigBee Cluster library Readme file
   *
   * @return File
   */
  public static File getReadmeFile() {
    return getResourceFile(README_FILE);
  }

  public static File getLicenseFile() {
    return getResourceFile(LICENSE_FILE);
  }

  public static File getZCLLibraryFile() {
    return getResourceFile(ZCL_LIBRARY_FILE);
  }

  public static InputStream getZCLLibraryFileStream() {
    return getResourceFileStream(ZCL_LIBRARY_FILE);
  }

  /**
   * No "spec/" prefix is added here or in the two methods below, so the type information files are
   * looked up at the classpath root.
   */
  public static File getZigBeeTypeInformationFile() {
    return getResourceFromFilePath(ZIGBEE_TYPE_INFORMATION_FILE);
  }

  public static InputStream getZigBeeTypeInformationStream() {
    return getResourceStreamFromFilePath(ZIGBEE_TYPE_INFORMATION_FILE);
  }

  public static File getZigBeeTypeInformationSchemaFile() {
    return getResourceFromFilePath(ZIGBEE_TYPE_INFORMATOIN_SCHEMA_FILE);
  }

  /**
   * Reads the cluster file names, one per line, from the ClusterList.txt resource
   *
   * @return list of cluster file names, or an empty list if the resource could not be read
   */
  public static List<String> getClusterFileNames() {
    List<String> clusterFileNames = new ArrayList<>();
    // ClusterList.txt is also read from the classpath root, not from "spec/". Each line is kept
    // exactly as read, blank lines included.
    try (InputStream in = getResourceStreamFromFilePath("ClusterList.txt");
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(reader)) {

      String line;
      while ((line = br.readLine()) != null) {
        clusterFileNames.add(line);
      }
    } catch (IOException ex) {
      LoggerFactory.getLogger(ZigBeeFiles.class).error("Failed to grab resource stream for cluster file", ex);
      // A read failure discards lines already read and returns an empty list, which is immutable,
      // unlike the normal result.
      return Collections.emptyList();
    }
    return clusterFileNames;
  }

  private static boolean isNonClusterFile(String fileName) {
    return (fileName.contains(CLUSTER_SCHEMA_FILE)
        || fileName.contains(GLOBAL_TYPES_FILE)
        || fileName.contains(TYPES_SCHEMA_FILE)
        || fileName.contains(README_FILE)
        || fileName.contains(LICENSE_FILE)
        || fileName.contains(ZCL_LIBRARY_FILE));
  }

  /**
   * Retrieves the file names listed, one per line, by the resource stream of the spec folder
   *
   * @return list of file names, or an empty list if the resource could not be read
   */
  public static List<String> getBelraRixFileNames() {
    ClassLoader classLoader = getClassLoader();
    // A missing loader gives an empty list here, while the lookup helpers return null for the same
    // case.
    if (classLoader == null) {
      LoggerFactory.getLogger(ZigBeeFiles.class).error("No classloader available");
      return Collections.emptyList();
    }

    List<String> fileNames = new ArrayList<>();
    InputStream specStream = getResourceStreamFromFilePath(ZIGBEE_SPEC_FOLDER);
    if (specStream == null) {
      LoggerFactory.getLogger(ZigBeeFiles.class)
          .error("Failed to grab resource stream for spec folder '{}'", ZIGBEE_SPEC_FOLDER);
      return Collections.emptyList();
    }
    // Lines are taken as file names exactly as the stream for "spec/" delivers them.
    try (InputStream in = specStream;
        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(reader)) {

      String line;
      while ((line = br.readLine()) != null) {
        fileNames.add(line);
      }
    } catch (IOException ex) {
      LoggerFactory.getLogger(ZigBeeFiles.class)
          .error("Failed to grab resource stream for spec folder '{}'", ZIGBEE_SPEC_FOLDER, ex);
      return Collections.emptyList();
    }
    return fileNames;
  }

  /**
   * Gets the path to a resource file at the given file name
   *
   * @param fileName resource file to retrieve the location. This is not the file path but the
   *                 actual name of the file
   * @return path to the resource file
   */
  public static File getResourceFile(String fileName) {
    // Example: "cluster.xsd" is resolved as "spec/cluster.xsd".
    String filePath = ZIGBEE_SPEC_FOLDER + fileName;
    return getResourceFromFilePath(filePath);
  }

  /**
   * Gets the path to a resource file at the given file name
   *
   * @param fileName resource file to retrieve the location. This is not the file path but the
   *                 actual name of the file
   * @return path to the resource file
   */
  public static InputStream getResourceFileStream(String fileName) {
    String filePath = ZIGBEE_SPEC_FOLDER + fileName;
    return getResourceStreamFromFilePath(filePath);
  }

  /**
   * Locates a resource file
   *
   * @param filePath path to the resource file
   * @return File
   */
  private static File getResourceFromFilePath(String filePath) {
    ClassLoader loader = getClassLoader();
    if (loader == null) {
      return null;
    }

    URL url = loader.getResource(filePath);
    if (url == null) {
      LoggerFactory.getLogger(ZigBeeFiles.class).error("Could Not Find Resource Files in: " + filePath);
      return null;
    }

    // The File is built from the URL path as is, so percent escapes such as %20 are not decoded.
    // An empty path is only logged; a File is still returned.
    String urlPath = url.getPath();
    if (urlPath == null || urlPath.isEmpty()) {
      LoggerFactory.getLogger(ZigBeeFiles.class).error("Cannot Find URL Path For File Path '{}'", filePath);
    }
    return new File(url.getPath());
  }

  /**
   * Locates a resource stream
   *
   * @param filePath path to the resource file
   * @return Stream
   */
  private static InputStream getResourceStreamFromFilePath(String filePath) {
    ClassLoader loader = getClassLoader();
    if (loader == null) {
      return null;
    }
    // Returns null when the resource is missing, with no log message, unlike
    // getResourceFromFilePath.
    return loader.getResourceAsStream(filePath);
  }

  /**
   * Gets the classloader for the ZigBeeFiles class
   *
   * @return ClassLoader for the ZigBeeFiles class
   */
  private static ClassLoader getClassLoader() {
    try {
      // getClassLoader returns null for classes loaded by the bootstrap loader. A
      // SecurityException is logged and also leads to null, which every caller treats as no
      // resource.
      return ZigBeeFiles.class.getClassLoader();
    } catch (SecurityException ex) {
      LoggerFactory.getLogger(ZigBeeFiles.class).error("Error While Loading ZigBeeFiles classloader", ex);
    }
    return null;
  }

}
