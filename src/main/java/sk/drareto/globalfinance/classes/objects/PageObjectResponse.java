/*
 * Reply listing pages, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class PageObjectResponse {
    public Boolean result = false;
    public List<PageObject> data = new ArrayList<>();
}
