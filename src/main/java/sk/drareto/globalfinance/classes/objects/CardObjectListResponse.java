/*
 * Carries a success flag and a list of CardObject entries, which start out false and empty.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class CardObjectListResponse {
    public boolean result = false;
    /**
     * Initialized to an empty list rather than null.
     */
    public List<CardObject> data = new ArrayList<>();
}
