/*
 * An office with its address and coordinates as strings. getFullName lays out the name, the street
 * with the town, and the zip code on three lines.
 */
package sk.drareto.globalfinance.classes.objects;

public class OfficeObject {
    public String Name;
    public String Street;
    public String Town;
    public String ZipCode;
    public String Image;
    public String Longitude;
    public String Latitude;

    public String getAddressStreet() {
        return Street + ", " + Town + ", " + ZipCode;
    }

    public String getFullName() {
        return Name + "\n" + Street + ", " + Town + "\n" + ZipCode;
    }
}
