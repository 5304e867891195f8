/*
 * One contract entry within a product group, with every field kept as a string.
 */
package sk.drareto.globalfinance.classes.objects;

import java.io.Serializable;

public class ProductObject implements Serializable {

    public String Number;
    public String Company;
    public String Product;
    public String Proposal;
    public String ContractID;
}
