/*
 * Identifying constants for the mod: its version, ID and display name.
 */
package syneria;

public class Tags {
    
    public static final String VERSION = "0.8.1";
    public static final String MOD_ID = "syneria";
    public static final String MOD_NAME = "Revo Font";
}
