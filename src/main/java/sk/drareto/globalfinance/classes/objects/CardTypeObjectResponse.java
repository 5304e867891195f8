/*
 * Reply listing card types, with result false and an empty list by default.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class CardTypeObjectResponse {
    public boolean result = false;
    public List<CardTypeObject> data = new ArrayList<>();
}
