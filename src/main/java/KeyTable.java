/**
 * Multi-tap labels of keys 1..9: entries 0..8 in lower case, 9..17 in upper case. Key 1 holds the
 * space and the punctuation of bytecode text; its second character (a pilcrow) stands for a line
 * break. Key 0 is not here: it repeats a search or jumps to a label.
 */
final class KeyTable {

    /**
     * Entry i and entry i + 9 are the same key. Rows 0 and 9 match because punctuation has no
     * case.
     */
    static final String[] keys = {
        " \u00b6./;_()[\":,-&<>$10", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8",
        "wxyz9",
        " \u00b6./;_()[\":,-&<>$10", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8",
        "WXYZ9"
    };
}
