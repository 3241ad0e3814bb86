/*
 * Receives a string value together with whether it is now checked.
 */
package app.ui2;

public interface SelectionCallback {
    void select(String value, boolean isChecked);
}
