/*
 * A list fragment for the stored items. It shows an empty-state message with an inline add icon,
 * and a label for the total value. onCreate builds the currency format and onCreateView finds the
 * total label, so setTotal works only after both have run. deselectCheckboxes clears the check
 * state of the rows currently attached to the list.
 */
package com.galderia.sellbase;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galderia.sellbase.data.Item;
import com.galderia.sellbase.data.OfferMaster;
import com.galderia.sellbase.views.ItemRow;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class DatabaseFragment extends ListFragment {

    private DecimalFormat mFormat;
    private View mLayout;
    private TextView mTotalView;
    private ListView mListView;
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pattern prints at least one integer digit and exactly two decimals, then a literal
        // euro sign, so 12.5 becomes 12.50€, using the default locale's decimal separator.
        mFormat = new DecimalFormat("###0.00€");
    }
    
    public void setItemList(ArrayList<Item> itemlist) {
    }    
    
    
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.database_fragment, container, false);

        
        TextView emptyText = (TextView) mLayout.findViewById(android.R.id.empty);

      
        // The string resource is parsed as HTML. Every img tag in it, whatever its source, becomes
        // the add drawable with bounds set to its intrinsic size, since an image span needs bounds
        // before it can be drawn.
        final Spanned addicon = Html.fromHtml(getResources().getString(R.string.list_empty), new Html.ImageGetter(){

            @Override
            public Drawable getDrawable(String source) {
                Drawable d = getResources().getDrawable(R.drawable.add);
                d.setBounds(0,0,d.getIntrinsicWidth(), d.getIntrinsicHeight());
                return d;
            }            
        }, null);
                
        emptyText.setText(addicon);
        
        mTotalView = (TextView) mLayout.findViewById(R.id.TotalValue); 
        
        return mLayout;
    }


    /**
     * Only children currently attached to the ListView are visited, so rows scrolled out of view
     * are not reset here. Every child is cast to ItemRow.
     */
    public void deselectCheckboxes() {
        ListView lv = getListView();
        
        int max = lv.getChildCount();
        
        for (int i = 0; i < max; i++) {
            ItemRow child = (ItemRow) lv.getChildAt(i);
            
            if (child.isChecked()) {                
                child.setChecked(false);
            }                 
        }        
    }


    /**
     * mTotalView is set in onCreateView, so calling this before the view exists throws.
     */
    public void setTotal(OfferMaster master) {
        mTotalView.setText(mFormat.format(master.getTotalValue()));   
    }
}
