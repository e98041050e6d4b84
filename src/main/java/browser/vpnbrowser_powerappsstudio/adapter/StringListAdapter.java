/*
 * Shows a list of search terms as rows of the horizontal_item layout: the term, the search URL
 * that AppData builds for it, and its initial. Tapping a row starts MainActivity with that search
 * URL in the "tosearchfrontpage" extra. Creation and binding follow the same path as the
 * page-record adapter: onCreateViewHolder goes through newViewHolder, and onBindViewHolder casts
 * the holder and calls bindItem.
 */
package browser.vpnbrowser_powerappsstudio.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.AppData;
import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.activity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public  class StringListAdapter extends RecyclerView.Adapter{

    /**
     * The constructor replaces this initial list with the caller's list, which is kept by
     * reference rather than copied.
     */
    private List<String> items = new ArrayList<>();
    private Context context;

    public  StringListAdapter(Context context,List<String> items){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount(){
        return items.size();
    }
    public StringViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_item, parent, false);
        return new StringViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because every holder comes from newViewHolder.
        StringViewHolder viewHolder = (StringViewHolder)holder;
        bindItem(viewHolder,position);

    }
    /**
     * Fills one row. The title is the term, the link is the formatted search URL, and the symbol
     * is the term's first letter upper-cased ("cats" shows "C"); an empty term leaves it empty.
     */
    public void bindItem(StringViewHolder holder, final int position){
        try {


            holder.titleView.setText(items.get(position));
            // The displayed link passes through AppData.formatUrl, but the click below sends the
            // unformatted getSearchUrl result, so the text shown and the URL opened can differ.
            holder.linkView.setText(
                    AppData.formatUrl(AppData.getSearchUrl(context,items.get(position)))
            );
            holder.symbolView.setText(items.get(position).isEmpty() ? "" : String.valueOf(items.get(position).charAt(0)).toUpperCase());
            holder.mainLayout.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                           // The search URL is rebuilt when the row is tapped, from whatever item
                           // is at this position at that moment.
                           context.startActivity(
                                   new Intent(context,MainActivity.class)
                                           .putExtra("tosearchfrontpage",AppData.getSearchUrl(context,items.get(position)))
                           );
                        }
                    }
            );
        }catch (Exception e){
            // On failure the row stays partly bound, and only the exception message is logged,
            // under the tag "error occu".
            Log.e("error occu",e.getMessage());
        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent,viewType);
    }




    public class StringViewHolder extends RecyclerView.ViewHolder {

        public TextView symbolView,linkView,titleView;
        public LinearLayout mainLayout;



        public StringViewHolder(View itemView) {
            super(itemView);
            symbolView = itemView.findViewById(R.id.symbol);
            linkView = itemView.findViewById(R.id.link);
            mainLayout = itemView.findViewById(R.id.main);
            titleView = itemView.findViewById(R.id.title);


        }
    }


}
