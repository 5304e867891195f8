/*
 * Feeds an ExpandableListView with product groups as headers and the products inside each group as
 * children. Groups and children are read by position straight from the list given to the
 * constructor, so both kinds of id are plain indexes. A group header changes its background,
 * open/close icon, title colour and separator colour with its expanded state. Each child row takes
 * its detail background from its group, and a tap on it opens ContractDetailActivity with that
 * product's contract id.
 */
package sk.drareto.globalfinance.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import sk.drareto.globalfinance.R;
import sk.drareto.globalfinance.activity.ContractDetailActivity;
import sk.drareto.globalfinance.classes.objects.ProductGroupObject;
import sk.drareto.globalfinance.classes.objects.ProductObject;

public class ProductsAdapter extends BaseExpandableListAdapter {

    /**
     * Each group's childs list holds the rows shown beneath it, so getChild and getChildrenCount
     * both index into it by group position.
     */
    private List<ProductGroupObject> productObjects = new ArrayList<>(); // hlavička 1. úrovne
    /**
     * Used for the layout inflater, for resources, and to start the contract detail screen.
     */
    private Activity activity;
    private ExpandableListView list;

    public ProductsAdapter(List<ProductGroupObject> productObjects, Activity activity, ExpandableListView list) {
        this.productObjects = productObjects;
        this.activity = activity;
        this.list = list;
    }

    @Override
    public ProductObject getChild(int groupPosition, int childPosition) {
        return productObjects.get(groupPosition).childs.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are only positions, unique within one group; hasStableIds returns false to match,
        // since the same id can name a different product once the data changes.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final ProductObject child = getChild(groupPosition, childPosition);
        ProductGroupObject group = getGroup(groupPosition);

        // A new row is inflated on every call and convertView is not reused, so nothing from
        // another child's row can carry over.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_product_child, parent, false);
        TextView title = view.findViewById(R.id.product);
        TextView name = view.findViewById(R.id.company);
        TextView code = view.findViewById(R.id.contract);
        TextView number = view.findViewById(R.id.proposal);

        RelativeLayout detail = view.findViewById(R.id.detail);
        // The clickable area takes the drawable chosen by the parent group, so all children of one
        // group share its look.
        detail.setBackground(activity.getResources().getDrawable(group.getButtonDrawable()));

        code.setText(child.Number);
        title.setText(child.Product);
        name.setText(child.Company);
        number.setText(child.Proposal);

        detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The detail screen receives only the contract id, under the extra key "id"; child
                // is declared final so the anonymous listener can capture it.
                Intent intent = new Intent(activity, ContractDetailActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("id", child.ContractID);
                intent.putExtras(mBundle);
                activity.startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return productObjects.get(groupPosition).childs.size();
    }

    @Override
    public int getGroupCount() {
        return productObjects.size();
    }

    @Override
    public ProductGroupObject getGroup(int groupPosition) {
        return productObjects.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        final ProductGroupObject group = getGroup(groupPosition);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_product_group, parent, false);
        TextView title = view.findViewById(R.id.title);
        ImageView image = view.findViewById(R.id.icon);
        ImageView rectangle = view.findViewById(R.id.image_background);
        View separator = view.findViewById(R.id.separator);
        title.setText(group.name);
        // Expanded headers show the group's own background, the close icon, a white title and a
        // separator in the group colour; collapsed ones use the shared default header, the open
        // icon, the normal text colour and a silver separator.
        if (isExpanded) {
            // fit() scales the image to the ImageView's laid-out size, so Picasso defers the load
            // until the view has been measured.
            Picasso.get().load(group.getBackgroundDrawable()).fit().into(rectangle);
            Picasso.get().load(R.drawable.icon_close).into(image);
            title.setTextColor(activity.getResources().getColor(R.color.colorWhite));
            separator.setBackgroundColor(activity.getResources().getColor(group.getColor()));

        } else {
            Picasso.get().load(R.drawable.product_header_default).fit().into(rectangle);
            Picasso.get().load(R.drawable.icon_open).into(image);
            title.setTextColor(activity.getResources().getColor(R.color.colorText));
            separator.setBackgroundColor(activity.getResources().getColor(R.color.colorSilver));
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Returning true lets the list treat children as selectable; the detail area also handles
        // its own clicks.
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
    }

}
