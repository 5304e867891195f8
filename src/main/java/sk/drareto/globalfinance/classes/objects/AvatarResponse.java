/*
 * Reply of an avatar call. Success comes from result, data holds a string, and getError always
 * gives the fixed text unknown.
 */
package sk.drareto.globalfinance.classes.objects;

import sk.drareto.commons.compat.KamoskesqueRestObject;

public class AvatarResponse implements KamoskesqueRestObject {
    public Boolean result = false;
    public String data = "";


    @Override
    public boolean isSuccessful() {
        return result;
    }

    @Override
    public String getError() {
        return "unknown";
    }

}
