/*
 * Reply listing offices, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class OfficeObjectResponse {
    public Boolean result = false;
    public List<OfficeObject> data = new ArrayList<>();
}
