package com.gallatix.sas.security;

import org.omg.GSSUP.InitialContextToken;

/**
 * Provides the GSSUP security context of the calls a CORBA client makes to its targets.
 *
 */
public interface GssUpProviderOperations {

    /**
     * Gets the GSSUP initial context token to send to a target.
     *
     * @param targetId
     *            the name the client gives the target
     * @return the token holding the user name, the password and the target name
     */
    InitialContextToken getInitialContextToken(String targetId);

    /**
     * Gets the name of the server target of the GSS security domain.
     *
     * @return the target name
     */
    String getTargetName();

    /**
     * Tells if the security context received is propagated instead of creating an initial context token.
     *
     * @return <code>true</code> if the context is propagated
     */
    boolean isContextPropagated();
}
