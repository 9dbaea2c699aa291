/*
 * Checks the translation form against a local stub service and with no service at all. It launches
 * stubs/TranslateProxy.java as a separate JVM on a free port and routes the app's HTTP through it
 * with the http.proxyHost and http.proxyPort system properties. Two translations are then run, and
 * the stub's echoed replies show which text and language pair were sent. Finally the proxy port is
 * pointed at a closed port, and the form must still finish with nothing translated.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class TranslateTest {
    /**
     * The title the form shows once it has finished, whether or not there is a result.
     */
    static final String DONE = "K\u00ea\u0301t qua\u0309";

    /**
     * Binds port 0 so the system picks an unused port, then closes the socket and returns the
     * number, leaving nothing listening there.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Runs a translation through the app's form and waits for its result title. */
    static String translate(MenuController owner, String text) throws Exception {
        TranslateForm form = new TranslateForm(owner, text);
        // Polls every 100 ms for up to 30 s.
        for (int i = 0; i < 300 && !DONE.equals(form.getTitle()); i++) Thread.sleep(100);
        assertEquals(DONE, form.getTitle());
        StringBuilder shown = new StringBuilder();
        // Treats every item of the form as a StringItem and joins their texts.
        for (int i = 0; i < form.size(); i++) shown.append(((StringItem) form.get(i)).getText());
        return shown.toString();
    }

    @Test
    public void translatesThroughTheServiceAndSurvivesWithoutIt() throws Exception {
        Main main = Phone.start();
        main.classFile = new ClassFile(new DataInputStream(new FileInputStream("target/classes/UiStrings.class")));
        main.methodIndex = 0;
        MenuController owner = new MenuController(main);
        owner.showScreen(5);
        String text = "xin chào thế giới & 1+1=2";

        int port = freePort();
        Process proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/TranslateProxy.java", "" + port).inheritIO().start();
        try {
            // Retries the connection every 100 ms until the stub accepts; it gives up after about
            // 300 tries, or as soon as the stub process has exited.
            for (int i = 0; ; i++) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (java.io.IOException e) {
                    if (i > 300 || !proxy.isAlive()) throw e;
                    Thread.sleep(100);
                }
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            owner.languageChoice.setSelectedIndex(0, true);
            String shown = translate(owner, text);
            // The stub echoes the decoded text after its language pair, with | turned into >, so
            // choice 0 sends en|vi and choice 1 sends zh-CN|vi.
            assertEquals("[en>vi] " + text, owner.translation);
            assertTrue(shown, shown.contains(text + "\n Translated as:\n   [en>vi] " + text));
            owner.languageChoice.setSelectedIndex(1, true);
            translate(owner, "你好");
            assertEquals("[zh-CN>vi] 你好", owner.translation);
        } finally {
            // Stops the stub even when an assertion fails.
            proxy.destroy();
        }

        // no service: the form still ends with its result title and shows nothing translated
        owner.translation = "";
        // A fresh free port has no listener, so the request fails; translation was reset to ""
        // just above, so it staying empty shows that no result was set.
        System.setProperty("http.proxyPort", "" + freePort());
        String shown = translate(owner, text);
        assertEquals("", owner.translation);
        assertFalse(shown, shown.contains("Translated"));
    }
}
