/*
 * Reply listing service entries, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class ServicesObjectResponse {
    public Boolean result = false;
    public List<ServiceObject> data = new ArrayList<>();
}
