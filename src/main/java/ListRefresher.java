/**
 * Rebuilds the owner's file list from the archive's entry names, clearing it first and giving
 * every entry the same icon, icons[4].
 */
final class ListRefresher implements Runnable {
    private final Main owner;

    ListRefresher(Main main) {
        this.owner = main;
    }

    public final void run() {
        this.owner.fileList.deleteAll();
        String[] lines = this.owner.archive.entryNames();

        for (int i = 0; i < lines.length; i++) {
            this.owner.fileList.append(lines[i], this.owner.icons[4]);
        }
    }
}
