/*
 * Runs the MIDlet's screens: startApp loads the key=value texts of strings.txt and the saved
 * SessionConfig record, then lists the folder of the last opened jar. fileList shows either a
 * folder of the phone's file system or, once openJar has built a JarArchive, that jar's entries.
 * Choosing a .class entry parses it into classFile and lists its methods on mainScreen.
 * commandAction routes every command by the screen it came from and turns any exception into an
 * error Alert. Backing out of mainScreen writes the class back into the archive, and Save passes
 * the typed path to FileSaveTask on its own thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: a file browser over the phone's file roots, the entries of an open jar in the same
 * list, and the methods of an open class.
 */
public class Main extends MIDlet implements CommandListener {

    Display display;
    Hashtable<String, String> strings;
    Image[] icons;
    List fileList;
    /**
     * Non-null while a jar is open; fileList then lists its entries instead of a folder, and
     * fileListAction branches on this.
     */
    JarArchive archive;
    long fileSize;
    ClassFile classFile;
    List mainScreen;
    /**
     * Row of mainScreen chosen last; it indexes classFile.methods because refreshList appends
     * method i as row i.
     */
    int methodIndex;
    boolean saved = true, editing, adding;
    SearchForm searchForm;

    SessionConfig config;
    // The folder shown, as "/c/dir/"; "" lists the file roots.
    String folder = "";
    String jarPath;
    /**
     * Archive index of the open class, where storeClass puts the rewritten bytes.
     */
    int classIndex;
    ListScreen exceptionList;
    TextBox saveBox, searchBox;
    ExtractProgressForm extractForm;
    List helpList;
    Form helpPage;
    Displayable helpBack;

    private Command exitCommand, helpCommand, backCommand, saveCommand, searchCommand, okCommand,
            editCommand, addCommand, exceptionsCommand, constantsCommand;

    protected void startApp() {
        // startApp runs again after a pause; a set display means the set-up already ran, so
        // resuming keeps the open jar and screens.
        if (display != null) {
            return;
        }
        display = Display.getDisplay(this);
        strings = new Hashtable<String, String>();
        try {
            InputStream in = getClass().getResourceAsStream("/strings.txt");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                bytes.write(b);
            }
            in.close();
            String[] lines = StringUtil.split(new String(bytes.toByteArray(), "UTF-8"), "\n");
            for (int i = 0; i < lines.length; i++) {
                // eq > 0 skips lines without '=' and lines with an empty key; the '\r' removal
                // lets CRLF files work, e.g. "29=abc\r" maps "29" to "abc".
                int eq = lines[i].indexOf('=');
                if (eq > 0) {
                    strings.put(lines[i].substring(0, eq), StringUtil.replace(lines[i].substring(eq + 1), "\r", ""));
                }
            }
        } catch (Exception ex) {
        }
        // The list art is missing: every icon is a blank placeholder.
        Image blank = Image.createRGBImage(new int[12 * 12], 12, 12, true);
        icons = new Image[] {blank, blank, blank, blank, blank};

        // Defaults stay when the store is new or unreadable; record 1 is read because the first
        // record added to an RMS store gets id 1.
        config = new SessionConfig();
        try {
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() > 0) {
                config = new SessionConfig(rs.getRecord(1));
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }

        exitCommand = new Command("Tho\u00e1t", Command.EXIT, 0);
        helpCommand = new Command("Tr\u1ee3 gi\u00fap", Command.SCREEN, 2);
        // Labels with numeric keys come from strings.txt, so they depend on that resource having
        // loaded.
        backCommand = new Command(strings.get("29"), Command.BACK, 0);
        saveCommand = new Command(strings.get("27"), Command.SCREEN, 0);
        searchCommand = new Command("T\u00ecm ki\u1ebfm", Command.SCREEN, 1);
        okCommand = new Command("OK", Command.OK, 0);
        editCommand = new Command(strings.get("84"), Command.SCREEN, 0);
        addCommand = new Command(strings.get("68"), Command.SCREEN, 1);
        exceptionsCommand = new Command(strings.get("81"), Command.SCREEN, 2);
        constantsCommand = new Command("H\u1eb1ng s\u1ed1", Command.SCREEN, 3);

        fileList = new List("", List.IMPLICIT);
        fileList.setCommandListener(this);
        mainScreen = new List("", List.IMPLICIT);
        mainScreen.addCommand(editCommand);
        mainScreen.addCommand(addCommand);
        mainScreen.addCommand(exceptionsCommand);
        mainScreen.addCommand(constantsCommand);
        mainScreen.addCommand(backCommand);
        mainScreen.setCommandListener(this);

        String last = config.lastOpenedPath;
        // Keeps the trailing slash: "/c/dir/a.jar" gives "/c/dir/"; a path with no '/' gives "",
        // which lists the roots.
        showFolder(last.substring(0, last.lastIndexOf('/') + 1));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /** Lists a folder of the phone's file system, or the roots when it cannot be listed. */
    void showFolder(String path) {
        Vector names = new Vector();
        // "" and "/" go straight to the roots; a folder that cannot be opened or listed sets path
        // to "" and falls through to them.
        if (path.length() > 1) {
            try {
                FileConnection fc = (FileConnection) Connector.open("file://" + path);
                Enumeration e = fc.list();
                while (e.hasMoreElements()) {
                    names.addElement(e.nextElement());
                }
                fc.close();
                // ".." is put first only after a successful listing, so the roots never get it.
                names.insertElementAt("..", 0);
            } catch (Exception ex) {
                path = "";
            }
        }
        if (path.length() <= 1) {
            path = "";
            // Clears any names listed before an exception broke off the folder listing.
            names.removeAllElements();
            Enumeration e = FileSystemRegistry.listRoots();
            while (e.hasMoreElements()) {
                names.addElement(e.nextElement());
            }
        }
        folder = path;
        fileList.deleteAll();
        for (int i = 0; i < names.size(); i++) {
            fileList.append(names.elementAt(i).toString(), icons[0]);
        }
        fileList.setTitle(path.length() == 0 ? "/" : path);
        // Removing an absent command and adding a present one do nothing, so this works whether
        // the list came from a folder or a jar.
        fileList.removeCommand(backCommand);
        fileList.removeCommand(saveCommand);
        fileList.removeCommand(searchCommand);
        fileList.addCommand(exitCommand);
        fileList.addCommand(helpCommand);
        display.setCurrent(fileList);
    }

    private void openJar(String path) throws Exception {
        FileConnection fc = (FileConnection) Connector.open("file://" + path);
        fileSize = fc.fileSize();
        InputStream in = fc.openInputStream();
        // The streams are closed once JarArchive is built; if it throws, jarPath and config keep
        // their old values and commandAction shows the error.
        archive = new JarArchive(in);
        in.close();
        fc.close();
        jarPath = path;
        config.lastOpenedPath = path;
        saveConfig();
        new ListRefresher(this).run();
        fileList.setTitle(path);
        fileList.removeCommand(exitCommand);
        fileList.removeCommand(helpCommand);
        fileList.addCommand(backCommand);
        fileList.addCommand(saveCommand);
        fileList.addCommand(searchCommand);
    }

    /**
     * Overwrites record 1 or, in an empty store, adds it; failures are ignored, leaving the change
     * only in memory.
     */
    private void saveConfig() {
        try {
            byte[] bytes = config.toBytes();
            RecordStore rs = RecordStore.openRecordStore("config", true);
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, bytes, 0, bytes.length);
            } else {
                rs.addRecord(bytes, 0, bytes.length);
            }
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /** Writes the open class back into its jar entry. */
    private void storeClass() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        classFile.write(out);
        out.close();
        archive.setData(classIndex, bytes.toByteArray());
    }

    private void error(Exception ex) {
        // Falls back to toString when the exception has no message, so the Alert always has text.
        display.setCurrent(new Alert(null, String.valueOf(ex.getMessage() != null ? ex.getMessage() : ex.toString()), null, AlertType.ERROR));
    }

    public void commandAction(Command c, Displayable d) {
        try {
            if (d == fileList) {
                fileListAction(c);
            } else if (d == mainScreen) {
                // Add and constants act without a selection; edit, exceptions and select are
                // ignored while no method row is selected.
                int selected = mainScreen.getSelectedIndex();
                if (c == backCommand) {
                    // The class is serialized back on every return, whether or not anything
                    // changed.
                    storeClass();
                    display.setCurrent(fileList);
                } else if (c == addCommand) {
                    adding = true;
                    display.setCurrent(new EntryForm(this));
                } else if (c == constantsCommand) {
                    display.setCurrent(new ConstantEditor(this));
                } else if (selected >= 0) {
                    methodIndex = selected;
                    if (c == List.SELECT_COMMAND) {
                        new MenuController(this);
                    } else if (c == editCommand) {
                        editMethod();
                    } else if (c == exceptionsCommand) {
                        showExceptions();
                    }
                }
            } else if (d == saveBox) {
                if (c == okCommand) {
                    String path = saveBox.getString();
                    config.lastSavedPath = path;
                    saveConfig();
                    showFolder(folder);
                    // The save runs on its own thread, so commandAction returns and the folder
                    // list is shown at once.
                    new Thread(new FileSaveTask(this, path)).start();
                } else {
                    display.setCurrent(fileList);
                }
            } else if (d == searchBox) {
                if (c == okCommand) {
                    extractForm = new ExtractProgressForm(jarPath, searchBox.getString());
                    extractForm.addCommand(backCommand);
                    extractForm.setCommandListener(this);
                    display.setCurrent(extractForm);
                } else {
                    display.setCurrent(fileList);
                }
            } else if (d == helpList) {
                if (c == List.SELECT_COMMAND) {
                    // titles and descriptions are parallel arrays read at the same selected index.
                    helpPage = new Form(UiStrings.titles[helpList.getSelectedIndex()]);
                    helpPage.append(UiStrings.descriptions[helpList.getSelectedIndex()]);
                    helpPage.addCommand(backCommand);
                    helpPage.setCommandListener(this);
                    display.setCurrent(helpPage);
                } else {
                    display.setCurrent(helpBack);
                }
            } else if (d == helpPage) {
                display.setCurrent(helpList);
            } else if (d == extractForm) {
                // Back only sets the flag; the extraction form is expected to check it.
                extractForm.cancelled = true;
                display.setCurrent(fileList);
            }
        } catch (Exception ex) {
            error(ex);
        }
    }

    private void fileListAction(Command c) throws Exception {
        if (c == exitCommand) {
            notifyDestroyed();
        } else if (c == helpCommand) {
            showHelp(fileList);
        } else if (c == backCommand) {
            // Drops the in-memory archive, so edits not saved through Save are lost.
            archive = null;
            showFolder(folder);
        } else if (c == saveCommand) {
            saveBox = inputBox(strings.get("27"), jarPath);
        } else if (c == searchCommand) {
            searchBox = inputBox("T\u00ecm ki\u1ebfm", "");
        } else if (c == List.SELECT_COMMAND && fileList.getSelectedIndex() >= 0) {
            int selected = fileList.getSelectedIndex();
            String name = fileList.getString(selected);
            if (archive != null) {
                // Only .class entries open; the list row is used as the archive index, so the list
                // must hold the entries in archive order.
                if (name.endsWith(".class")) {
                    classIndex = selected;
                    classFile = new ClassFile(new DataInputStream(new ByteArrayInputStream(archive.getData(selected))));
                    refreshList(this);
                    mainScreen.setTitle(name);
                    display.setCurrent(mainScreen);
                }
            } else if (name.equals("..")) {
                // Strips the last folder: "/c/dir/" becomes "/c/dir" and then "/c/"; from "/c/"
                // the result is "/", which showFolder turns into the roots.
                String up = folder.substring(0, folder.length() - 1);
                showFolder(up.substring(0, up.lastIndexOf('/') + 1));
            } else if (name.endsWith("/")) {
                // Folder names from FileConnection end in '/'; with folder "" (the roots) the root
                // "c/" becomes "/c/".
                showFolder((folder.length() == 0 ? "/" : folder) + name);
            } else if (name.toLowerCase().endsWith(".jar")) {
                openJar(folder + name);
            }
        }
    }

    private TextBox inputBox(String title, String text) {
        // Holds at most 500 characters; by the MIDP rules a longer initial text makes the TextBox
        // constructor throw, which commandAction shows as an error.
        TextBox box = new TextBox(title, text, 500, TextField.ANY);
        box.addCommand(okCommand);
        box.addCommand(backCommand);
        box.setCommandListener(this);
        display.setCurrent(box);
        return box;
    }

    /** Shows the method at methodIndex in EntryForm's edit mode. */
    void editMethod() {
        MemberInfo method = classFile.methods[methodIndex];
        // The inverse of EntryForm.getAccessFlags.
        int[] flags = {0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x400};
        boolean[] selections = new boolean[flags.length];
        for (int i = 0; i < flags.length; i++) {
            selections[i] = (method.accessFlags & flags[i]) != 0;
        }
        // Marks the form as editing an existing method, as adding marks a new one.
        editing = true;
        display.setCurrent(new EntryForm(this, selections, classFile.getUtf8(method.nameIndex),
                classFile.getUtf8(method.descriptorIndex)));
    }

    /** The help titles; selecting one shows its description. Back returns to back. */
    void showHelp(Displayable back) {
        helpBack = back;
        // A new List is built on each call; helpBack remembers where Back returns to.
        helpList = new List("Tr\u1ee3 gi\u00fap", List.IMPLICIT, UiStrings.titles, null);
        helpList.addCommand(backCommand);
        helpList.setCommandListener(this);
        display.setCurrent(helpList);
    }

    /** Rebuilds the methods list of the open class as "name descriptor". */
    static void refreshList(Main main) {
        main.mainScreen.deleteAll();
        ClassFile cp = main.classFile;
        for (int i = 0; i < cp.methodCount; i++) {
            main.mainScreen.append(cp.getUtf8(cp.methods[i].nameIndex) + " " + cp.getUtf8(cp.methods[i].descriptorIndex), null);
        }
    }

    /** The exception table of the method at methodIndex. */
    static ExceptionHandler[] exceptionHandlers(Main main) {
        ExceptionHandler[] handlers = main.classFile.methods[main.methodIndex].getExceptionHandlers();
        // An empty array lets callers loop without a null check.
        return handlers == null ? new ExceptionHandler[0] : handlers;
    }

    /** Rebuilds the exception list: the catch type's class name, "all" for 0. */
    void refresh() {
        if (exceptionList == null) {
            // Built once and reused; each call rebuilds its rows so row i matches handler i.
            exceptionList = new ListScreen(this);
        }
        exceptionList.deleteAll();
        ExceptionHandler[] handlers = exceptionHandlers(this);
        for (int i = 0; i < handlers.length; i++) {
            // A catchType of 0 catches every exception, so it has no class name to look up.
            exceptionList.append(handlers[i].catchType == 0 ? "all" : classFile.getClassName(handlers[i].catchType), null);
        }
    }

    void showExceptions() {
        refresh();
        display.setCurrent(exceptionList);
    }
}
