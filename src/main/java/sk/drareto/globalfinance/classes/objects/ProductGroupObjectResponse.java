/*
 * Reply listing product groups, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class ProductGroupObjectResponse {
    public Boolean result = false;
    public List<ProductGroupObject> data = new ArrayList<>();
}
