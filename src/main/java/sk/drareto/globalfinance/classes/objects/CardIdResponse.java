/*
 * Reply carrying a success flag and the numeric id of a card.
 */
package sk.drareto.globalfinance.classes.objects;

public class CardIdResponse {
    public boolean result;
    public int idCard;
}
