/*
 * One static, writable flag that UI code reads through isSimpleUi to pick between two layouts.
 */
package unnamed;

/**
 * The build flavour switch: "simple" builds show the simple chat layout (only the location button
 * beside the input) and the short message menus, "full" builds the full button row and the menus
 * with the extra entries.
 */
public class BuildUtil {

    public static String flavor = "full";

    public static boolean isSimpleUi() {
        // The comparison ignores case, so "Simple" also counts. Any other value, not just "full",
        // selects the full UI.
        return flavor.equalsIgnoreCase("simple");
    }
}
