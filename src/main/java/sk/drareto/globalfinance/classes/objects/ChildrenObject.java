/*
 * Name, identification number and birth date of a child, all kept as strings.
 */
package sk.drareto.globalfinance.classes.objects;

public class ChildrenObject {
    public String Name;
    public String IdentificationNumber;
    public String BirthDate;
}
