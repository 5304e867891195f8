/*
 * A serializable content page whose fields are plain text. getHotlineDrawable picks the hotline
 * button background from the page group.
 */
package sk.drareto.globalfinance.classes.objects;

import java.io.Serializable;

import sk.drareto.globalfinance.R;

public class PageObject implements Serializable {
    public int page_id;
    public String page_group;
    public String page_title;
    public String page_list_title;
    public String page_sub_title;
    public String page_description;
    public String page_image_url;
    public String page_color;


    public int getHotlineDrawable() {
        // A null group, an unknown group and SPORENIE all get the red button; the other four names
        // must match exactly, including diacritics and case.
        if (page_group != null) {
            switch (page_group) {
                case "SPORENIE":
                    return R.drawable.button_hotline_red;
                case "LÍZING":
                    return R.drawable.button_hotline_product_2;
                case "NEŽIVOTNÉ POISTENIE":
                    return R.drawable.button_hotline_product_3;
                case "ÚVERY":
                    return R.drawable.button_hotline_product_4;
                case "HYPOTEKY":
                    return R.drawable.button_hotline_product_5;
                default:
                    break;
            }
        }

        return R.drawable.button_hotline_red;
    }
}
