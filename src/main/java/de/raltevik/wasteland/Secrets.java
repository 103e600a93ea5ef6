/*
 * Holds one static string constant in a non-instantiable class.
 */
package de.raltevik.wasteland;

final class Secrets {
    static final String LB_KEY = "YOUR_LB_KEY";
    private Secrets() {}
}
