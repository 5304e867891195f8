/*
 * Reply listing news items, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class NewsObjectResponse {
    public Boolean result = false;
    public List<NewsObject> data = new ArrayList<>();
}
