/*
 * Reply wrapping one product detail, preset to false and an empty detail.
 */
package sk.drareto.globalfinance.classes.objects;

public class ProductDetailObjectResponse {
    public Boolean result = false;
    public ProductDetailObject data = new ProductDetailObject();
}
