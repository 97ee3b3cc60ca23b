import com.gallatix.commons.security.callbacks.ConsolePasswordCallbackHandler;
import com.gallatix.commons.security.callbacks.FilePasswordCallbackHandler;
import com.gallatix.commons.security.keys.KeyStoreEntryInfo;
import com.gallatix.commons.security.keys.KeyStoreLoader;

import java.security.KeyStore;
import java.util.Collections;
import java.util.Locale;

import javax.security.auth.callback.CallbackHandler;

/**
 * Prints a description of each entry of a key store. The store password comes from the password file when one is
 * given, else from a prompt on the terminal.
 *
 * <pre>java -cp target/classes:$(cat target/classpath.txt) examples/ListKeyStore.java STORE [PASSWORD_FILE]</pre>
 */
public class ListKeyStore {

    /**
     * Lists the key store.
     *
     * @param args
     *            the key store path, then optionally the password file
     * @throws Exception
     *             if the key store cannot be read
     */
    public static void main(String[] args) throws Exception {
        CallbackHandler passwordHandler;
        if (args.length > 1) {
            FilePasswordCallbackHandler fileHandler = new FilePasswordCallbackHandler();
            fileHandler.setPasswordFileName(args[1]);
            passwordHandler = fileHandler;
        }
        else {
            passwordHandler = new ConsolePasswordCallbackHandler();
        }
        KeyStoreLoader loader = new KeyStoreLoader(args[0], passwordHandler);
        KeyStore keyStore = loader.getKeyStore();
        String password = new String(loader.getPassword());
        KeyStoreEntryInfo info = new KeyStoreEntryInfo();
        for (String alias : Collections.list(keyStore.aliases())) {
            System.out.println(info.getEntryDescription(keyStore, alias, Locale.getDefault(), true, "\n", "", " ",
                    "    ", password));
        }
    }
}
