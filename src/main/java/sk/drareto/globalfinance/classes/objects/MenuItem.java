/*
 * One menu entry: a title plus nullable Integer type, icon, identification and badge, all set by
 * the single constructor.
 */
package sk.drareto.globalfinance.classes.objects;

public class MenuItem {


    public String title;
    public Integer type;
    public Integer icon;
    public Integer identification;
    public Integer badge;

    public MenuItem(Integer identification, String title, Integer type, Integer icon, Integer badge) {
        this.title = title;
        this.type = type;
        this.icon = icon;
        this.identification = identification;
        this.badge = badge;
    }
}
