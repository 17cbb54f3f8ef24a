/*
 * Holds a name string, a value string and an untyped tag object.
 */
package app.listing.search;

public class NameValue {
    public String name, value;
    public Object tag;
}
