/**
 * Keeps two parallel arrays of interface text with six entries each, so each entry in titles goes
 * with the entry at the same position in descriptions.
 */
public final class UiStrings {

    public static final String[] titles = new String[]{
        "Thông tin",
        "Biên tập",
        "Các phím tắt",
        "Constant Editor",
        "Chỉ thị", "Kha\u0301c"
    }; 
    
    /**
     * Empty strings mark positions with no description, and some text uses Unicode escapes.
     */
    public static final String[] descriptions = new String[]{
        "Java byte code editor \n Tran By Samplenick ",  
        "",
        "",
        "Du\u0300ng c\u00e1c b\u1ed9 l\u1ecdc \u0111\u1ec3 l\u1ecdc li\u00ean tu\u0323c \n co\u0301 2 ca\u0301ch: \u0111\u1ea7u ti\u00ean: gi\u1eef nguy\u00ean c\u1ea5u tr\u00fac utf8 li\u00ean t\u1ee5c v\u00e0 int, \u0111\u00f4\u0323 d\u00e0i, ... ... Th\u1ee9 hai: \u0111\u1ec3 gi\u1eef l\u1ea1i ch\u1ec9 m\u1ed9t ph\u1ea7n c\u1ee7a c\u00e1c h\u1eb1ng s\u1ed1 c\u1ea5u tr\u00fac utf8 cho Han \u3014\u3015 \n",
        "",
        ""
    };
}
