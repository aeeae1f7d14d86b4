/*
 * Single-method callback that receives the Dialog passed to accept.
 */
package unnamed;

public interface DialogDismissListener {
    void accept(Dialog dialog);
}
