/*
 * A service entry made of a numeric id and a title.
 */
package sk.drareto.globalfinance.classes.objects;

public class ServiceObject {

    public int id;
    public String title;
}
