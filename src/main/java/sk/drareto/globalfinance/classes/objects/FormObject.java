/*
 * A form entry with a URL and an icon; childs nests further forms into a tree, and id -1 marks an
 * unset entry.
 */
package sk.drareto.globalfinance.classes.objects;

import java.util.ArrayList;
import java.util.List;

public class FormObject {
    public int form_id = -1;
    public String form_name = "";
    public String form_url = "";
    public String form_icon = "";
    public List<FormObject> childs = new ArrayList<>();
}
