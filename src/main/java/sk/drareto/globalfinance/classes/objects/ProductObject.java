package sk.drareto.globalfinance.classes.objects;

public class ProductObject {

    public String Number;
    public String Company;
    public String Product;
    public String Proposal;
    public String ContractID;
}
