/*
 * Reply holding a portfolio, user data and a client id, all preset to empty values.
 */
package sk.drareto.globalfinance.classes.objects;

public class PortfolioObjectResponse {
    public Boolean result = false;
    public PortfolioObject data = new PortfolioObject();
    public UserObject user = new UserObject();
    public String ClientID = "";
}
