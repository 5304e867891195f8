/*
 * Product detail content carried as a single HTML string.
 */
package sk.drareto.globalfinance.classes.objects;

public class ProductDetailObject {
    public String HTML;
}
