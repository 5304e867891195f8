/*
 * Reply holding the conditions text as HTML, together with user data in the same nested object.
 * getConditionsHTML renders the text as styled Spanned content. getUserData returns that nested
 * object itself, viewed as a UserObject.
 */
package sk.drareto.globalfinance.classes.objects;

import android.text.Html;
import android.text.Spanned;

import sk.drareto.commons.compat.KamoskesqueRestObject;

public class ConditionsResponseObject implements KamoskesqueRestObject {
    public boolean result;
    public ConditionsObject data;
    public String error;

    @Override
    public boolean isSuccessful() {
        return result;
    }

    @Override
    public String getError() {
        return error;
    }

    public Spanned getConditionsHTML() {
        return Html.fromHtml(data.Conditions);
    }

    public UserObject getUserData() {
        return data;
    }

    private static class ConditionsObject extends UserObject {
        private String Conditions;
    }
}
