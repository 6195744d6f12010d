/*
 * Lets callers read a component's label through one type.
 */
package app.client;

public interface Labeled {
    boolean altMode = false;

    String getLabel();
}
