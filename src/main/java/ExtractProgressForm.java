/*
 * Scans a JAR file for class entries that contain a search text and copies each matching class
 * into a folder beside the JAR, showing progress on this form. The constructor stores the paths
 * and starts a thread on run(), which reads entries one at a time through JarReader. Each class
 * entry is read fully into memory, searched with StringUtil.containsText, and written out through
 * createOutput if it matches. The cancelled flag is checked between entries, and a summary
 * replaces the form's items at the end.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

public final class ExtractProgressForm extends Form implements Runnable {
    private String sourcePath, searchText;
    /**
     * Set from outside while run() is working; it is read only before each entry, so the entry in
     * progress still finishes.
     */
    boolean cancelled = false;

    public ExtractProgressForm(String sourcePath, String searchText) {
        super("Ti\u0300m ki\u00ea\u0301m ...");
        this.sourcePath = sourcePath;
        this.searchText = searchText;
        // The search runs on its own thread so the constructor returns at once and the form can be
        // shown while it works.
        new Thread(this).start();
    }

    /**
     * A path ending in "/" only makes sure that directory exists and returns null. Any other path
     * is created fresh, deleting an existing file first, and an output stream is returned. The
     * connection is closed at once; under the FileConnection API, streams already opened stay
     * usable.
     */
    private static OutputStream createOutput(final String fullFilename) throws IOException {
        FileConnection file = (FileConnection) Connector.open("file://" + fullFilename);

        if (fullFilename.endsWith("/")) {
            if (!file.exists()) {
                file.mkdir();
            }
            file.close();
            return null;
        } else if (!file.exists()) {
            file.create();
        } else {
            file.delete();
            file.create();
        }

        OutputStream fos = file.openOutputStream();
        file.close();

        return fos;
    }

    /**
     * Rejects names that start with a slash or backslash, and any name in which a segment split on
     * either separator equals "..". For example, "a/../B.class" fails, while "a/..b/C.class"
     * passes.
     */
    private static boolean isRelativeEntryPath(final String name) {
        if (name.startsWith("/") || name.startsWith("\\")) {
            return false;
        }
        int start = 0;
        // Runs to i == length so that the last segment is also checked.
        for (int i = 0; i <= name.length(); i++) {
            if (i == name.length() || name.charAt(i) == '/' || name.charAt(i) == '\\') {
                if (name.substring(start, i).equals("..")) {
                    return false;
                }
                start = i + 1;
            }
        }
        return true;
    }

    public final void run() {
        DataInputStream in = null;
        OutputStream out = null;
        JarReader reader = null;
        try {
            FileConnection file = (FileConnection) Connector.open("file://" + sourcePath);
            InputStream jarStream = file.openInputStream();
            file.close();
            reader = new JarReader(new ArchiveStream(jarStream));

            int outputFiles = 0;
            append("\u0110\u01b0\u01a1\u0300ng d\u00e2\u0303n:" + sourcePath
                    + "\n Ti\u0300m ki\u00ea\u0301m ky\u0301 t\u01b0\u0323:" + searchText
                    + "\n Ti\u1ebfn tr\u00ecnh hi\u1ec7n nay:");
            // Cuts at the first dot in the whole path, so "/e/app.jar" gives the output folder
            // "/e/app_thinking/".
            int index = sourcePath.indexOf('.');
            String outputDir = sourcePath.substring(0, index) + "_thinking/";
            JarEntry entry;
            // Breaking out of this block on cancel skips the summary; the finally clause and the
            // title reset still run.
            search:
            {
                while ((entry = reader.nextEntry()) != null) {
                    //stop if the search was cancelled
                    if (cancelled) {
                        break search;
                    }
                    if (!entry.text.endsWith("/")) {
                        String filename = entry.toString();
                        setTitle(filename);
                        if (filename.endsWith(".class") && isRelativeEntryPath(filename)) {
                            append(" " + filename + "Ti\u0300m ki\u00ea\u0301m ...");

                            // The whole entry is buffered because the search consumes the stream
                            // and the same bytes are written out afterwards.
                            ByteBuffer bbuf = new ByteBuffer(8 * 1024);
                            byte[] buf = new byte[4 * 1024];
                            int read;
                            while ((read = reader.read(buf, 0, buf.length)) != -1) {
                                bbuf.write(buf, 0, read);
                            }

                            ByteArrayInputStream bai = new ByteArrayInputStream(bbuf.buf, 0, bbuf.count);
                            in = new DataInputStream(bai);
                            boolean foundMatch = false;
                            try {
                                // A read failure during the search counts as no match.
                                foundMatch = StringUtil.containsText(in, searchText);
                            } catch (IOException e) {
                            }
                            if (foundMatch) {
                                //need to create subdirs first
                                createOutput(outputDir);
                                if (filename.indexOf('/') != -1) {
                                    String[] subDirs = StringUtil.split(filename, "/");
                                    String builtPath = "";
                                    for (int i = 0; i < subDirs.length - 1; i++) {
                                        builtPath += subDirs[i] + "/";
                                        createOutput(outputDir + builtPath);
                                    }
                                }
                                // Form item 0 is the header appended earlier, so index 1 is always
                                // the one status line for the current entry.
                                delete(1);
                                append(" " + filename + "\u0110ang gia\u0309i ne\u0301n  ...");
                                //extract the entry
                                int size = bbuf.count;
                                // The label is refreshed every size/10 bytes. For 2048 bytes the
                                // step is 204, so updates happen at 0, 204, 408 and so on, and
                                // i/10 stays within the gauge maximum of 204.
                                int stepper = (size / 10);
                                int counter = 0;
                                // Size is shown in KB, truncated to five characters: 5000 bytes
                                // gives "4.882".
                                String sizeStr = String.valueOf(((float) size / (float) 1024));
                                Gauge downloadProgress = new Gauge("0.0" + ((size > (1024)) ? ("% ki\u0301ch th\u01b0\u01a1\u0301c:" + (sizeStr.length() > 5 ? sizeStr.substring(0, 5) : sizeStr) + "KB") : ("% ki\u0301ch th\u01b0\u01a1\u0301c:" + size + "B")), false, stepper, 0);
                                append(downloadProgress);
                                out = createOutput(outputDir + filename);

                                byte[] sourceBuff = bbuf.buf;
                                for (int i = 0; i < size; i++) { //write contents of file to disk
                                    out.write(sourceBuff[i]);
                                    if (i == counter) {
                                        counter += stepper;
                                        String percentStr = String.valueOf(((float) i * 100 / (float) size));
                                        downloadProgress.setLabel((percentStr.length() > 5 ? percentStr.substring(0, 5) : percentStr) + ((size > (1024)) ? ("% ki\u0301ch th\u01b0\u01a1\u0301c:" + (sizeStr.length() > 5 ? sizeStr.substring(0, 5) : sizeStr) + "KB") : ("% ki\u0301ch th\u01b0\u01a1\u0301c:" + size + "B")));

                                        downloadProgress.setValue(i / 10);
                                    }
                                }
                                // Removes the gauge at index 2, then the extracting line at index
                                // 1, before adding the done line.
                                delete(2);
                                out.close();
                                delete(1);
                                append(" " + filename + "Hoa\u0300n tha\u0300nh ...");
                                outputFiles++;

                            }
                            // Clears the status line whether or not the entry matched.
                            delete(1);
                        }
                    }
                }

                deleteAll();
                String results = (outputFiles == 0) ? "Kh\u00f4ng co\u0301 k\u00ea\u0301t qua\u0309"
                        : "Ch\u1ee9a c\u00e1c k\u00fd t\u1ef1: \"" + searchText + "\"Co\u0301 t\u00e2\u0301t ca\u0309" + outputFiles
                        + " l\u01b0u ta\u0323i \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n:" + outputDir;
                this.append(results);
                reader.close();
            }
        } catch (Exception ex) {
            // Any failure replaces everything on the form with the exception message.
            this.deleteAll();
            this.append(ex.getMessage());
        } finally {
            // Close errors are ignored here, including those for streams never opened.
            try {
                reader.close();
                in.close();
                out.close();
            } catch (Exception e) {
            }

        }
        this.setTitle(searchText);
    }
}
