/*
 * Reply listing top-level form entries, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class FormObjectResponse {
    public boolean result = false;
    public List<FormObject> data = new ArrayList<>();
}
