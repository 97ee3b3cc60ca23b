package com.gallatix.commons.security.gssup;

import com.gallatix.commons.Constants;
import com.gallatix.commons.passwd.Password;
import com.gallatix.commons.passwd.PasswordEncryptor;
import com.gallatix.sas.security.GssUpProviderOperations;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang.StringUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.input.sax.XMLReaderJDOMFactory;
import org.jdom2.input.sax.XMLReaderSchemaFactory;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INTERNAL;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.GSSUP.InitialContextToken;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * The Class GssUpProviderImpl which is used to be the Security provider
 * driven off of a XML configuration file. It will create the InitialContextToken
 * based on the authentication information coming from the XML file.
 * <p>
 * The passwords in the XML file are encrypted and are decrypted when parsing the XML file.
 * 
 *
 */
public final class GssUpProviderImpl implements GssUpProviderOperations {

  /** The Constant LOGGER is a logger for this class. */
  private static final Logger LOGGER = LoggerFactory.getLogger(GssUpProviderImpl.class);

  /** The Constant SCHEMA_NAME is the name of the schema used to parse the XML document. */
  private static final String SCHEMA_NAME = "Authentication.xsd";

  /** The Constant EL_TARGET is the Target element name in the XML file. */
  private static final String EL_TARGET = "Target";

  /** The Constant EL_AUTH is the authentication element name in the XML file. */
  private static final String EL_AUTH = "Authentication";

  /** The Constant AT_NAME is the name for the name attribute in the XML file. Target parsing only. */
  private static final String AT_NAME = "name";

  /** The Constant AT_USER is the name for the user attribute in the XML file. */
  private static final String AT_USER = "user";

  /** The Constant AT_PASS is the name for the password attribute in the XML file. Authentication parsing. */
  private static final String AT_PASS = "password";

  /**
   * The Class Authentication object holds the name of the user, and the password attributes for that user.
   * The object is immutable. The caller is responsible for not publishing the password
   *  or username to anywhere except for the uses here.
   */
  static class GssUpAuth {

    /**
     * username is the name of the user.
     */
    private final String username;

    /**
     * password is the decrypted password.
     */
    private final Password password;

    /**
     * Instantiates a new gss up authentication.
     *
     * @param username is the name of the user, or something to represent the client to the server
     *  application. It may not be blank or null.
     * @param password is the password for this client. It may not be null or blank.
     */
    public GssUpAuth(final String username, final Password password) {
      // A blank or null user name or password is rejected with NullPointerException, so every
      // stored entry has usable credentials.
      if (StringUtils.isBlank(username) || password == null || StringUtils.isBlank(password.getPasswd())) {
        throw new NullPointerException("Neither the user name nor the password may be blank or null");
      }
      this.username = username;
      this.password = password;
    }

    /**
     * Gets the username bytes.
     *
     * @return the username bytes
     */
    public byte[] getUsernameBytes() {
      return username.getBytes(Constants.UTF8);
    }

    /**
     * Gets the username.
     *
     * @return the username
     */
    public String getUsername() {
      return username;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public byte[] getPassword() {
      // Fresh UTF-8 bytes are built on every call from the decrypted password.
      return this.password.getPasswd().getBytes(Constants.UTF8);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + password.hashCode();
      result = prime * result + username.hashCode();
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
      if (!(obj instanceof GssUpAuth)) {
        return false;
      }
      GssUpAuth other = (GssUpAuth) obj;
      if (!password.equals(other.password)) {
        return false;
      }
      if (!username.equals(other.username)) {
        return false;
      }
      return true;
    }

  }

  /**
   * authentications - This is the concurrent hash map of the user names and
   * passwords for this client. The key is the target name that the client uses to refer
   * to the server, and the value is the Authentication object. Wildcard
   * "*" is supported for the key.
   */
  private final Map<String, GssUpAuth> authentications = new ConcurrentHashMap<String, GssUpAuth>();

  /**
   * contextTargetName is the name for the server which the context is provided by.
   */
  private final String contextTargetName;

  /**
   * ctnBytes is the context target name in UTF8 characters.
   * This is only set if there is a set of authentications.
   * If the user specifies that the context is to be propagated,
   * this is not set, and no contexts can be created.
   */
  private final byte[] ctnBytes;

  /**
   * propagateContext indicates if the current security context
   * should be propagated or not. If set, then no attempt to
   * create an InitialContextToken should be performed.
   */
  private final boolean propagateContext;

  /**
   * Instantiates a new security provider which propagates the existing security context
   * instead of creating an InitialContextToken.
   *
   * @param contextTargetName is the name of the server context this is being provided for.
   */
  public GssUpProviderImpl(final String contextTargetName) {
    // In propagate mode ctnBytes stays null and getInitialContextToken always throws, so no token
    // is ever built.
    this.propagateContext = true;
    this.contextTargetName = contextTargetName;
    ctnBytes = null;
  }

  /**
   * Instantiates a new security provider using the given XML file name for the users to authenticate
   * with.
   *
   * @param xmlFileName is the XML file name specifying the user list and passwords.
   * @param contextTargetName is the name of the server target for the GSS security domain
   * @throws SAXException the SAX exception
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws JDOMException the JDOM exception
   * @throws GeneralSecurityException - if the decryption fails, for example, a security provider is missing
   */
  public GssUpProviderImpl(final String xmlFileName, final String contextTargetName)
      throws SAXException,
      IOException,
      JDOMException,
      GeneralSecurityException {

    this.propagateContext = false;
    this.contextTargetName = contextTargetName;
    // contextTargetName must not be null here; getBytes would throw NullPointerException.
    ctnBytes = contextTargetName.getBytes(Constants.UTF8);

    // The fields are set first. Any parse, validation or decryption error propagates, so the
    // object is never created with a partial load.
    readXmlFile(xmlFileName);
  }

  /**
   * Instantiates a new security provider with a single user and password,
   * where the password is encrypted and is decrypted here.
   *
   * @param username the username for a single user
   * @param password the encrypted password for the single user above
   * @param contextTargetName is the name of the target server for this server's target name
   * @throws GeneralSecurityException - if the decryption fails, for example, a security provider is missing
   */
  public GssUpProviderImpl(final String username, final String password, final String contextTargetName)
      throws GeneralSecurityException {
    this.propagateContext = false;
    this.contextTargetName = contextTargetName;
    ctnBytes = contextTargetName.getBytes(Constants.UTF8);

    // The password argument is the encrypted form. A failed decryption throws
    // GeneralSecurityException out of the constructor.
    final PasswordEncryptor cipher = new PasswordEncryptor();

    // The single user is stored under the wildcard key "*", so every targetId resolves to it.
    LOGGER.info("Add single user {}", username);

    // Add it for all hosts.

    authentications.put(
        "*", new GssUpAuth(username, new Password(cipher.decrypt(password))));
  }

  /* (non-Javadoc)
   * @see com.gallatix.sas.security.GssUpProviderOperations#getInitialContextToken(java.lang.String)
   */
  @Override
  public InitialContextToken getInitialContextToken(final String targetId) {
    // This check comes first so a propagating provider never looks at the map.
    if (propagateContext) {
      //
      // If this provider is supposed to propagate the current security context,
      // then we should not get called to create a new context, and we never define
      // an InitialContextToken ever.
      //
      LOGGER.error("Policy is to propagate existing security context.");
      throw new INTERNAL("Policy is to propagate received security context", 0, CompletionStatus.COMPLETED_NO);
    }

    // The exact target is tried before "*". With entries "a" and "*", target "a" gets its own
    // entry and "b" gets the wildcard. A null targetId throws NullPointerException from
    // ConcurrentHashMap.
    GssUpAuth authentication = authentications.get(targetId);

    if (authentication == null) {
      // If not found, try the wildcard authentication.

      authentication = authentications.get("*");
    }

    if (authentication == null) {
      // With neither an exact nor a wildcard entry, the call is refused with COMPLETED_NO.
      throw new NO_PERMISSION("No authentication for target " + targetId, 0, CompletionStatus.COMPLETED_NO);
    }

    LOGGER.debug(
        "Create InitialContextToken for target {} user {}", targetId, authentication.getUsername());
    return new InitialContextToken(authentication.getUsernameBytes(), authentication.getPassword(), ctnBytes);
  }

  /* (non-Javadoc)
   * @see com.gallatix.sas.security.GssUpProviderOperations#getTargetName()
   */
  @Override
  public String getTargetName() {
    return contextTargetName;
  }

  /* (non-Javadoc)
   * @see com.gallatix.sas.security.GssUpProviderOperations#isContextPropagated()
   */
  @Override
  public boolean isContextPropagated() {
    return propagateContext;
  }

  /**
   * Read XML file.
   *
   * @param xmlFileName is the file name for the XML file to parse
   * @throws SAXException the SAX exception
   * @throws IOException Signals that an I/O exception has occurred.
   * @throws JDOMException the JDOM exception
   * @throws GeneralSecurityException  if the crypto fails on decryption for the password
   */
  private void readXmlFile(final String xmlFileName) throws SAXException,
      IOException,
      JDOMException,
      GeneralSecurityException {

    //
    // Locate the schema to use for the XML file, and tell the caller about that.
    //
    URL schemaUrl = getClass().getResource(SCHEMA_NAME);

    LOGGER.debug("Using schema {}", schemaUrl);

    //
    // Read and parse the XML file to create the objects for the authentications.
    //
    final SchemaFactory schemaFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    final Schema schema = schemaFactory.newSchema(schemaUrl);
    // The builder validates against the schema during build, so a document that breaks
    // Authentication.xsd fails with JDOMException before the loop runs.
    final XMLReaderJDOMFactory factory = new XMLReaderSchemaFactory(schema);
    final SAXBuilder builder = new SAXBuilder(factory);
    // Reject DOCTYPE declarations so no external entities are resolved.
    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    builder.setExpandEntities(false);
    final PasswordEncryptor cipher = new PasswordEncryptor();

    InputStream inStream = null;
    try {
      // A "classpath:" prefix is resolved through the system class loader; any other name is
      // opened as a file path.
      if (xmlFileName.startsWith("classpath:")) {
        // Locate the resource using the class loader.

        String fileName = xmlFileName.substring("classpath:".length());

        // Locate the XML file on the classpath and use that.

        final URL url = ClassLoader.getSystemClassLoader().getResource(fileName);
        if (url == null) {
          // A missing resource gives FileNotFoundException, the same as a missing file.
          throw new FileNotFoundException(xmlFileName + " cannot be found");
        }
        inStream = url.openStream();
      } else {
        // Locate the file using the file system.

        inStream = new FileInputStream(xmlFileName);
      }

      final Document document = builder.build(inStream);
      final Element root = document.getRootElement();

      // Get all the targets in the XML document. Parsing has already checked the
      // correctness of the XML document here.

      final List<Element> targets = root.getChildren(EL_TARGET, null);

      // Now loop through each of the targets, and get the authentication object,
      // add this if this is a correct pairing of name and password.
      for (final Element el : targets) {
        // A repeated target name overwrites the earlier entry, and a target named "*" becomes the
        // wildcard entry.
        final String target = el.getAttributeValue(AT_NAME);

        LOGGER.debug("Add target {}", target);

        // Get the Authentication element, and process that.

        final Element child = el.getChild(EL_AUTH, null);
        // Create the Authentication object.

        final GssUpAuth auth = new GssUpAuth(
            child.getAttributeValue(AT_USER), new Password(cipher.decrypt(child.getAttributeValue(AT_PASS))));

        LOGGER.info("Add userid {} for target {}", auth.getUsername(), target);

        // Add this Authentication object to the map and continue.

        authentications.put(target, auth);
      }
    } finally {
      // The stream is closed whether parsing succeeds or throws.
      if (inStream != null) {
        inStream.close();
      }
    }
  }
}
