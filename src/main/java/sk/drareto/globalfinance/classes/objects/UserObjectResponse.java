/*
 * Reply carrying a user, a session token and an error text, all preset to empty values;
 * isSuccessful reads result directly.
 */
package sk.drareto.globalfinance.classes.objects;

import sk.drareto.commons.compat.KamoskesqueRestObject;

public class UserObjectResponse implements KamoskesqueRestObject {
    public boolean result = false;
    public UserObject data = new UserObject();
    public String token = "";
    public String error = "";


    @Override
    public boolean isSuccessful() {
        return result;
    }

    @Override
    public String getError() {
        return error;
    }
}
