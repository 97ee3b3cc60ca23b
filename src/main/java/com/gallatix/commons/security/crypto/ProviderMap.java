package com.gallatix.commons.security.crypto;

import com.gallatix.commons.properties.PropertiesLoader;

import java.io.IOException;
import java.io.Serializable;
import java.security.Provider;
import java.security.Security;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class ProviderMap holds the mapping from algorithm name to the
 * provider. This class implements the {@link Serializable} interface.
 *
 */
public class ProviderMap implements Serializable {

  /** The Constant serialVersionUID.
   */
  private static final long serialVersionUID = 6374504763222860063L;

  /** The Constant PROV_PROPS_FILE is the name of a properties file to load the Provider information from.
   */
  public static final String PROV_PROPS_FILE = "classpath:provider.properties";

  /** The Constant LOGGER. */
  private static final Logger LOGGER = LoggerFactory.getLogger(ProviderMap.class);

  /** The providers maps algorithm names to providers. */
  private final Map<String, Provider> providers;

  /**
   * Instantiates a new provider map with no providers defined in the map.
   *
   */
  public ProviderMap() {
    // getProvider hands its name straight to this map, and ConcurrentHashMap throws
    // NullPointerException on a null key, so a null name fails instead of returning null.
    providers = new ConcurrentHashMap<String, Provider>();
  }

  /**
   * Instantiates a new provider map with the Provider Map loaded
   * from a properties file, or an empty map if the file cannot be loaded.
   *
   * @param fileName the name of the properties file to load the provider information from.
   */
  public ProviderMap(final String fileName) {
    Properties props = null;

    //
    // Try to load the properties file to go get information on the providers. If this fails,
    // warn the exception and leave the map empty so the default providers are used.
    //
    try {
      // Only an IOException is caught here. props then stays null, loadProviders returns an empty
      // map, and every lookup returns null.
      props = PropertiesLoader.getInstance().load(fileName);
    } catch (IOException e) {
      LOGGER.warn("failed to load properties file will use default providers", e);
    }

    // A null props is allowed here; loadProviders treats it as no entries.
    providers = loadProviders(props);
  }

  /**
   * Instantiates a new provider map with the Provider Map loaded
   * from the properties object specified.
   *
   * @param props is the properties to use when loading the provider information
   */
  public ProviderMap(final Properties props) {
    providers = loadProviders(props);
  }

  /**
   * Gets the provider to use from the provider map.
   *
   * @param name is the name to find for a provider
   * @return the provider associated with the name, or null if not found.
   */
  public Provider getProvider(final String name) {
    final Provider provider = providers.get(name);
    LOGGER.debug("Found provider {} for algorithm {}", provider == null ? "null" : provider.getName(), name);
    return provider;
  }

  /**
   * Gets the providers.
   *
   * @return the map of algorithm names to providers.
   */
  public Map<String, Provider> getProviders() {
    // This returns the live internal map rather than a copy, so changes made by the caller change
    // this object and its equals result.
    return providers;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((providers == null) ? 0 : providers.hashCode());
    return result;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof ProviderMap)) {
      return false;
    }
    // Two instances are equal when their maps hold the same algorithm-name to Provider pairs.
    final ProviderMap other = (ProviderMap) obj;
    if (providers == null) {
      if (other.providers != null) {
        return false;
      }
    } else if (!providers.equals(other.providers)) {
      return false;
    }
    return true;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    final StringBuilder builder = new StringBuilder();
    builder.append("ProviderMap [providers=");
    builder.append(providers);
    builder.append(']');
    return builder.toString();
  }

  /**
   * Each entry maps an algorithm name to the name of a provider installed in Security. For
   * example, SHA256withRSA=SunRsaSign stores the installed SunRsaSign provider under
   * SHA256withRSA. An entry whose provider is not installed is dropped without a warning. A key or
   * value that is not a String throws ClassCastException.
   */
  private Map<String, Provider> loadProviders(final Properties properties) {
    final Map<String, Provider> tmpMap = new ConcurrentHashMap<String, Provider>();

    // A null properties object gives an empty, still mutable map.
    if (properties != null) {
      // Now iterate through the keys of the properties map to find
      // the information about the provider. The key of the properties map
      // is the name for the algorithm, while the value is the provider to use.

      for (final Map.Entry<Object, Object> entry : properties.entrySet()) {

        // Now try to load the provider from the Security objects.
        final Provider provider = Security.getProvider((String) entry.getValue());

        // If we found the provider, add it to the map.
        if (provider != null) {
          tmpMap.put((String) entry.getKey(), provider);
        }
      }
    }

    return tmpMap;
  }
}
