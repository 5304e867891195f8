/*
 * Portfolio figures for each product kind, each kept as a string, with the owner's data starting
 * as an empty UserObject.
 */
package sk.drareto.globalfinance.classes.objects;

public class PortfolioObject {
    public String Leasing;
    public String Life;
    public String Loan;
    public String Once_Deposit;
    public String Once_Investment;
    public String Once_Other;
    public String Pension;
    public UserObject user = new UserObject();
    public String Deposit;
    public String Investment;
    public String Nonlife;
}
