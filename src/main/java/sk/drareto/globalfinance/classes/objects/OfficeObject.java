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
        String address = Street + ", " + Town + ", " + ZipCode;
        return address;
    }

    public String getFullName() {
        String fullName = Name + "\n" + Street + ", " + Town + "\n" + ZipCode;
        return fullName;
    }
}
