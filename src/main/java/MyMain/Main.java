/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package MyMain;

public class Main {
}
