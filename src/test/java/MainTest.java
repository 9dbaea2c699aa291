/*
 * Drives Main's own screens against a jar written into the phone's file system: browsing folders,
 * opening the jar and a class, saving the jar, searching its classes and reading help. All tests
 * share one started Main and one jar, and most first clear archive and show a folder. Screens are
 * reached through select() and commandAction calls as a user's choices would reach them, and
 * Phone.await waits for screens or state that change later.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The browser, a jar's entries, a class's methods, search, save, help and the kept settings,
 * through Main's own screens and commands.
 */
public class MainTest {
    private static Main main;
    private static File dir;
    /**
     * The jar's entry order; the browser is expected to list entries in it.
     */
    private static final String[] NAMES = {"pkg/UiStrings.class", "pkg/Main.class", "readme.txt"};

    @BeforeClass
    public static void makeJar() throws Exception {
        main = Phone.start();
        // The folder sits under the phone's file system root, which the browser shows as /c/.
        dir = new File(Phone.fsRoot(), "apps");
        dir.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "app.jar")))) {
            for (String name : NAMES) {
                jar.putNextEntry(new ZipEntry(name));
                jar.write(bytes(name));
            }
        }
    }

    private static byte[] bytes(String name) throws Exception {
        // Class entries come from the compiled classes, dropping the four-character "pkg/" prefix
        // to find the file; other entries hold the text "hello".
        return name.endsWith(".class") ? Files.readAllBytes(new File("target/classes", name.substring(4)).toPath())
                : "hello".getBytes();
    }

    /**
     * Selects the first row equal to item and fires List.SELECT_COMMAND, as choosing it on the
     * phone would; fails the test if no row matches.
     */
    private static void select(List list, String item) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(item)) {
                list.setSelectedIndex(i, true);
                main.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail(item + " is not listed");
    }

    private static ArrayList<String> items(List list) {
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            names.add(list.getString(i));
        }
        return names;
    }

    private static void openJar() {
        // Clears any open jar before showing /c/apps/ and opening app.jar.
        main.archive = null;
        main.showFolder("/c/apps/");
        select(main.fileList, "app.jar");
    }

    @Test
    public void browsesOpensJarAndClassAndRemembersTheFolder() {
        main.archive = null;
        main.showFolder("");
        assertTrue(Phone.await(() -> main.display.getCurrent() == main.fileList));
        assertTrue(items(main.fileList).contains("c/"));
        select(main.fileList, "c/");
        select(main.fileList, "apps/");
        // Below the root a folder's first row is "..", leading to its parent.
        assertEquals("..", main.fileList.getString(0));
        select(main.fileList, "app.jar");
        // The jar's rows are its entry names in jar order, and opening it records its path in the
        // settings.
        assertEquals(Arrays.asList(NAMES), items(main.fileList));
        assertEquals("/c/apps/app.jar", main.config.lastOpenedPath);

        select(main.fileList, "pkg/Main.class");
        assertTrue(Phone.await(() -> main.display.getCurrent() == main.mainScreen));
        // Methods are listed as name then descriptor.
        assertTrue(items(main.mainScreen).contains("startApp ()V"));

        // A restart reads the settings back and opens the browser at the jar's folder.
        main.display = null;
        main.archive = null;
        main.startApp();
        assertEquals("/c/apps/", main.folder);
        assertTrue(items(main.fileList).contains("app.jar"));
        select(main.fileList, "..");
        assertEquals("/c/", main.folder);
    }

    @Test
    public void savesTheJarWithTheClassWrittenBack() throws Exception {
        openJar();
        select(main.fileList, "pkg/Main.class");
        main.commandAction(Phone.command(main, "backCommand"), main.mainScreen);
        main.commandAction(Phone.command(main, "saveCommand"), main.fileList);
        TextBox box = main.saveBox;
        // The save box is filled with the path the jar was opened from.
        assertEquals("/c/apps/app.jar", box.getString());
        box.setString("/c/apps/out.jar");
        main.commandAction(Phone.command(main, "okCommand"), box);
        // Saving finishes later and clears archive, so the test waits for that before reading the
        // file.
        assertTrue(Phone.await(() -> main.archive == null));
        assertEquals("/c/apps/out.jar", main.config.lastSavedPath);
        try (ZipFile zip = new ZipFile(new File(dir, "out.jar"))) {
            assertEquals(NAMES.length, zip.size());
            for (String name : NAMES) {
                // Every entry, the class included, must come back byte for byte after being read
                // and written back.
                assertArrayEquals(name, bytes(name), zip.getInputStream(zip.getEntry(name)).readAllBytes());
            }
        }
    }

    @Test
    public void searchExtractsTheClassesHoldingTheText() throws Exception {
        openJar();
        main.commandAction(Phone.command(main, "searchCommand"), main.fileList);
        main.searchBox.setString("Constant Editor");
        main.commandAction(Phone.command(main, "okCommand"), main.searchBox);
        Form form = main.extractForm;
        assertNotNull(form);
        // The form's title becomes the searched text once the search has finished.
        assertTrue(Phone.await(() -> "Constant Editor".equals(form.getTitle())));
        // Matching classes are copied under their entry paths into a folder beside the jar; only
        // UiStrings holds the text, so Main.class must not appear.
        File found = new File(dir, "app_thinking/pkg/UiStrings.class");
        assertArrayEquals(bytes("pkg/UiStrings.class"), Files.readAllBytes(found.toPath()));
        assertFalse(new File(dir, "app_thinking/pkg/Main.class").exists());
    }

    @Test
    public void helpShowsEachTitleWithItsDescription() throws Exception {
        main.archive = null;
        main.showFolder("");
        main.showHelp(main.fileList);
        // The help list shows UiStrings.titles in order; selecting a title opens a page with that
        // title and the description at the same index.
        assertEquals(Arrays.asList(UiStrings.titles), items(main.helpList));
        select(main.helpList, UiStrings.titles[3]);
        assertEquals(UiStrings.titles[3], main.helpPage.getTitle());
        assertEquals(UiStrings.descriptions[3], ((StringItem) main.helpPage.get(0)).getText());
        main.commandAction(Phone.command(main, "backCommand"), main.helpPage);
        // Two backs return through the help list to the file browser.
        main.commandAction(Phone.command(main, "backCommand"), main.helpList);
        assertTrue(Phone.await(() -> main.display.getCurrent() == main.fileList));
    }
}
