package com.gallatix.commons.security.callbacks;

import com.gallatix.commons.i18n.I18nText;

import java.io.Console;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the password from the terminal console
 *
 */
public class ConsolePasswordCallbackHandler extends SimplePasswordCallbackHandler {
    private static final String NO_CONSOLE_MSG = I18nText.markKey("There is no console available to read the password from, aborting.");
    private static final String DEFAULT_GET_PASSWORD_MSG = I18nText.markKey("Enter key store password : ");
    private static final Logger LOGGER = LoggerFactory.getLogger(ConsolePasswordCallbackHandler.class);

    private final String getPasswordMessage;

    /**
     * Creates an instance with the default message.
     */
    public ConsolePasswordCallbackHandler() {
        // Without an argument the prompt is DEFAULT_GET_PASSWORD_MSG.
        this(DEFAULT_GET_PASSWORD_MSG);
    }

    /**
     * Creates an instance with the message given by the parameter, that will be shown as prompt.
     * 
     * @param getPasswordMessage
     *            The message to show as password prompt. Cannot be <code>null</code>.
     */
    public ConsolePasswordCallbackHandler(String getPasswordMessage) {
        this.getPasswordMessage = getPasswordMessage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char[] getPassword() throws IOException {
        // System.console() returns null when the JVM has no interactive terminal, for example when
        // input or output is redirected. The error is then logged and raised, with no fallback to
        // another source.
        Console console = System.console();
        if (console == null) {
            LOGGER.error(NO_CONSOLE_MSG);
            throw new IOException(NO_CONSOLE_MSG);
        }
        // The prompt is passed as the argument to "%s", so a '%' in the message is printed as is
        // and never read as a format specifier.
        return console.readPassword("%s", getPasswordMessage);
    }
}
