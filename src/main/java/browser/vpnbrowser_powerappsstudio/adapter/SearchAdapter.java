/*
 * Shows a list of PageRecord entries as rows of the horizontal_item layout, each with a title, a
 * URL and an initial letter. Tapping a row starts MainActivity with that record's URL in the
 * "tosearchfrontpage" extra. RecyclerView calls onCreateViewHolder, which inflates the row through
 * newViewHolder, and then onBindViewHolder, which casts the holder and passes it to bindItem.
 */
package browser.vpnbrowser_powerappsstudio.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import browser.vpnbrowser_powerappsstudio.R;
import browser.vpnbrowser_powerappsstudio.activity.MainActivity;
import browser.vpnbrowser_powerappsstudio.history.PageRecord;

import java.util.ArrayList;
import java.util.List;

public  class SearchAdapter extends RecyclerView.Adapter{

    /**
     * The constructor replaces this initial list with the caller's list and keeps it by reference,
     * so later edits by the caller show up here once rows are rebound.
     */
    private List<PageRecord> items = new ArrayList<>();
    private Context context;

    public  SearchAdapter(Context context, List<PageRecord> items){
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount(){
        return items.size();
    }
    public SearchViewHolder newViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.horizontal_item, parent, false);
        return new SearchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates SearchViewHolder instances.
        SearchViewHolder viewHolder = (SearchViewHolder)holder;
        bindItem(viewHolder,position);

    }
    /**
     * The symbol is the first character of the title, upper-cased; an empty title leaves it empty.
     */
    public void bindItem(SearchViewHolder holder, final int position){
        // Any exception, such as a record with a null title, is swallowed. The row then keeps
        // whatever its views already held, so a recycled row can still show an earlier record's
        // text.
        try {
            holder.titleView.setText(items.get(position).getTitle());
            holder.linkView.setText(
                    items.get(position).getUrl()
            );
            holder.symbolView.setText(items.get(position).getTitle().isEmpty() ? "" : String.valueOf(items.get(position).getTitle().charAt(0)).toUpperCase());
            holder.mainLayout.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            // The listener reads items at the bound position when the row is
                            // tapped, not when it is bound, so the list must still hold a record
                            // at that index.
                            context.startActivity(
                                    new Intent(context,MainActivity.class)

                                            .putExtra("tosearchfrontpage",items.get(position).getUrl())
                            );
                        }
                    }
            );
        }catch (Exception e){
        }
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return newViewHolder(parent,viewType);
    }




    public class SearchViewHolder extends RecyclerView.ViewHolder {

        public TextView symbolView,linkView,titleView;
        public LinearLayout mainLayout;



        /**
         * Looks up the four views once per inflated row so that bindItem can reuse them on every
         * rebind.
         */
        public SearchViewHolder(View itemView) {
            super(itemView);
            symbolView = itemView.findViewById(R.id.symbol);
            linkView = itemView.findViewById(R.id.link);
            mainLayout = itemView.findViewById(R.id.main);
            titleView = itemView.findViewById(R.id.title);


        }
    }


}
