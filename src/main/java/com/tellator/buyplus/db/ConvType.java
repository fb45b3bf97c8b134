/*
 * Conversation kind, single or group, with an integer code, plus string key names shared with
 * other code.
 */
package com.tellator.buyplus.db;

public enum ConvType {
    Single(0), Group(1);

    int value;
    
    ConvType(int value) {
        this.value = value;
    }
    
    public int getValue() {
        return this.value;
    }
    
    public static ConvType fromInt(int i) {
        // Indexes by declaration order, which matches the codes because Single is 0 and Group is
        // 1; any other int throws ArrayIndexOutOfBoundsException.
        return ConvType.values()[i];
    }
    
    public final static String ASSISTANT_KEY = "assistant";
    public static final String TYPE_KEY = "type";
    public static final String BNAME_KEY = "bName";
    public static final String NAME_KEY = "name";
    public static final String LOGO_KEY = "logo";
    public static final String BID_KEY = "bId";
    public static final String MAC_KEY = "mac";
    public static final String BLACK_KEY = "black";
    public static final String FORBIDDEN_KEY = "forbidden";
    public static final String PERMISSION = "jurisdiction";
    public static final String CREATER_KEY = "creater";
    public static final String ATTR_TYPE_KEY = "attr.type";
    
    public static final String PERMISSION_GIFT_AVOID = "1";
}
