/**
 * A Thread can be started only once, so each 600 ms delay needs a new instance.
 */
final class MultiTapTimer extends Thread {
    final Object lock;

    private final EditorCanvas owner;

    MultiTapTimer(EditorCanvas editor) {
        this.owner = editor;
        // String literals are interned, so this lock is the same object as any equal literal
        // elsewhere.
        this.lock = "killtoken";
    }

    // clear the highlight after 600 ms
    public final void run() {
        // An interrupt during the sleep leaves charIndex and selectedKey unchanged.
        try {
            Thread.sleep(600);
            // Both are reset before the repaint, so the repaint draws the cleared state.
            owner.charIndex = -1;
            owner.selectedKey = -1;
            owner.repaint();
        } catch (Exception ex) {

        }
    }
}
