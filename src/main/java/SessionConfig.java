/*
 * Holds nine string settings and one flag, turned into bytes by toBytes and rebuilt by the byte
 * array constructor. Both write and read the fields with writeUTF and readUTF in the same fixed
 * order, ending with the boolean, so adding or moving a field means changing both in step.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SessionConfig {
    
    public String pathSeparator = "/";
    public String mainClass = "";
    public String sourceDir = "";
    public String outputDir = "";
    public String classpath = "";
    public String libraryPath = "";
    public String manifestPath = "";
    public String lastOpenedPath = "";
    public String lastSavedPath = "";
    
    public boolean keepBackup = false;

    public SessionConfig() {}
    
    /**
     * Returns null if writing fails, for example when a string encodes to more than 65535 bytes
     * and writeUTF throws.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        byte[] bytes = null;
        try {
            dos.writeUTF(pathSeparator);
            dos.writeUTF(mainClass);
            dos.writeUTF(sourceDir);
            dos.writeUTF(outputDir);
            dos.writeUTF(this.classpath);
            dos.writeUTF(libraryPath);
            dos.writeUTF(manifestPath);
            dos.writeUTF(lastOpenedPath);
            dos.writeUTF(lastSavedPath);
            dos.writeBoolean(this.keepBackup);
            
            bytes = bos.toByteArray();
            dos.close();
            bos.close();
        } catch (Exception ex) {ex.printStackTrace();}
        
        return bytes;
    }
    
    /**
     * A null array throws before the try. For short or damaged data, fields read before the
     * failure keep their new values, and the rest keep their initial defaults.
     */
    public SessionConfig(byte[] bytes) {
        DataInputStream dis = new DataInputStream(
                new ByteArrayInputStream(bytes)
        );
        
        try {
            pathSeparator = dis.readUTF();
            mainClass = dis.readUTF();
            sourceDir = dis.readUTF();
            outputDir = dis.readUTF();
            classpath = dis.readUTF();
            libraryPath = dis.readUTF();
            manifestPath = dis.readUTF();
            lastOpenedPath = dis.readUTF();
            lastSavedPath = dis.readUTF();
            keepBackup = dis.readBoolean();
            dis.close();
        } catch (Exception ex) {ex.printStackTrace();}
    }
}
