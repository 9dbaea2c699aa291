/*
 * Saves the owner's archive to the file at path. The archive is first serialized into an in-memory
 * buffer. The file is then created, or deleted and recreated when the new data is shorter than
 * owner.fileSize, and the buffered bytes are written in one call. Success clears owner.archive and
 * shows a confirmation alert; any exception shows its message in an error alert instead.
 */
import java.io.DataOutputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

final class FileSaveTask implements Runnable {
    private final String path;

    private final Main owner;

    FileSaveTask(Main main, String s) {
        this.owner = main;
        this.path = s;
    }

    public final void run() {
        FileConnection conn = null;
        OutputStream os = null;

        try {
            conn = (FileConnection) Connector.open("file://"
                    + this.path);
            // Serializing before the file is opened for output means a failure inside
            // archive.write leaves an existing file unchanged.
            ByteBuffer buf = new ByteBuffer(16384);
            DataOutputStream dos = new DataOutputStream(buf);
            owner.archive.write(dos);
            dos.flush();
            if (!conn.exists()) {
                conn.create();
            } else if (buf.count < owner.fileSize) {
                // the new data is shorter than the existing file, so recreate it
                conn.delete();
                conn.create();
            }

            os = conn.openOutputStream();
            os.write(buf.buf, 0, buf.count);
            os.close();

            dos.close();
            conn.close();

            // This is reached only after the write and both closes have returned without an
            // exception.
            owner.archive = null;

            owner.display.setCurrent(new Alert(null, this.owner.strings.get("75")
                    + this.path, null, AlertType.CONFIRMATION));
        } catch (Exception ex) {
            Alert alert = new Alert(null, ex.getMessage(), null, AlertType.ERROR);

            owner.display.setCurrent(alert);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                conn.close();
            } catch (Exception ignored) {
            }
        }
    }
}
