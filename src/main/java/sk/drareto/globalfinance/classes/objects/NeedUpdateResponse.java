/*
 * Reply whose data flag tells whether an update is needed; both flags are false by default.
 */
package sk.drareto.globalfinance.classes.objects;

public class NeedUpdateResponse {
    public Boolean result = false;
    public Boolean data = false;
}
