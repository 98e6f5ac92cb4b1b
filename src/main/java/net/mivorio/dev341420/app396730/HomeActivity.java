/*
 * Builds a one-column list from two parallel string-arrays, home_titles for the row text and
 * home_classes for the target, and opens the entry of the tapped row. Entries starting with
 * "Googleplay_" run the store intent. Every other entry is taken as a simple class name in the
 * app's package and started as an activity.
 */
package net.mivorio.dev341420.app396730;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen: lists the player screens and the store entry; a tap opens the screen.
 */
public class HomeActivity extends MivorioActivity {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_main);
        final String[] classes = getResources().getStringArray(R.array.home_classes);
        final String[] titles = getResources().getStringArray(R.array.home_titles);
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty subclass; the row layout's
                // root view is cast to TextView when bound.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.home_row, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(titles[position]);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at tap time with getAdapterPosition rather than the
                        // bound position, so it follows the row if the adapter has moved it.
                        open(classes[holder.getAdapterPosition()]);
                    }
                });
            }

            @Override
            public int getItemCount() {
                // The count comes from classes, so titles needs at least as many entries.
                return classes.length;
            }
        });
    }

    void open(String entry) {
        if (entry.startsWith("Googleplay_")) {
            new Googleplay_1625710870_fa0583ca39().runIntent(this);
            return;
        }
        try {
            startActivity(new Intent(this, Class.forName(getPackageName() + "." + entry)));
        } catch (ClassNotFoundException e) {
            // A name with no matching class ends in an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
