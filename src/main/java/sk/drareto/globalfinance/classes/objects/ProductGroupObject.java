/*
 * A named product group that holds its products in childs. It maps the group text to a color and a
 * button drawable for display. The background drawable is the red header for every group.
 */
package sk.drareto.globalfinance.classes.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import sk.drareto.globalfinance.R;

public class ProductGroupObject implements Serializable {
    public List<ProductObject> childs = new ArrayList<>();
    public String group;
    public String name;


    public int getBackgroundDrawable() {
        return R.drawable.product_header_red;
    }

    public int getColor() {
        // SPORENIE and any unmatched group map to product color 1; the other three names select
        // colors 2 to 4 and must match exactly.
        switch (group) {
            case "SPORENIE":
                return R.color.colorProduct1;
            case "LÍZING":
                return R.color.colorProduct2;
            case "NEŽIVOTNÉ POISTENIE":
                return R.color.colorProduct3;
            case "ÚVERY":
                return R.color.colorProduct4;
        }

        return R.color.colorProduct1;
    }

    public int getButtonDrawable() {
        // Same mapping as getColor, applied to button drawables 1 to 4.
        switch (group) {
            case "SPORENIE":
                return R.drawable.button_product_1;
            case "LÍZING":
                return R.drawable.button_product_2;
            case "NEŽIVOTNÉ POISTENIE":
                return R.drawable.button_product_3;
            case "ÚVERY":
                return R.drawable.button_product_4;
        }

        return R.drawable.button_product_1;
    }
}
