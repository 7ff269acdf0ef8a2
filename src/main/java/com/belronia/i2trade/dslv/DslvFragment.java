/*
 * Keeps the names in its own list and shows each one as a plain text row in a RecyclerView. It
 * attaches an ItemTouchHelper whose flags come from the inherited settings at the moment the view
 * is created. Drags and flings change the list first and then tell the adapter, so getItemCount
 * and getItemAt follow the current order.
 */
package com.belronia.i2trade.dslv;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A list of names the user reorders by dragging (and, when allowed, removes by flinging a row
 * sideways); a tap on a row reports its position.
 */
public class DslvFragment extends DslvBaseFragment {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * The single copy of the data: the adapter, the touch callbacks and the getters all read or
     * change it.
     */
    private final ArrayList<String> items = new ArrayList<String>();
    private ItemClickListener itemClickListener;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    /**
     * Copies the given names into the new fragment's list; the settings keep their defaults until
     * they are set on the returned object.
     */
    public static DslvBaseFragment newInstance(int headers, int footers, String[] items) {
        DslvFragment fragment = new DslvFragment();
        fragment.items.addAll(Arrays.asList(items));
        return fragment;
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public int getItemCount() {
        return items.size();
    }

    public String getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                row.setTextColor(Color.WHITE);
                // 16 dp converted to pixels, for example 32 at density 2.0; the cast truncates any
                // fraction.
                int padding = (int) (16 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(items.get(position));
                holder.itemView.setOnClickListener(v -> {
                    // The position is read at tap time, not bind time, because drags and removals
                    // shift rows without rebinding them. NO_POSITION means the row is mid-change,
                    // and the tap is ignored.
                    int at = holder.getAdapterPosition();
                    if (itemClickListener != null && at != RecyclerView.NO_POSITION) {
                        itemClickListener.onItemClick(at);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return items.size();
            }
        };
        list.setAdapter(adapter);
        // Dragging is off while sorting is enabled, so a sorted list cannot be reordered by hand.
        int dragFlags = dragEnabled && !sortEnabled ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
        // Only remove mode 1 enables swipes; any other mode allows no removal here, even when
        // removal is enabled.
        int swipeFlags = removeEnabled && removeMode == 1 ? ItemTouchHelper.START | ItemTouchHelper.END : 0;
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(dragFlags, swipeFlags) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                // For example, moving [A, B, C] from 0 to 2 removes A, giving [B, C], then inserts
                // it at 2, giving [B, C, A].
                items.add(toPosition, items.remove(fromPosition));
                adapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
                int position = holder.getAdapterPosition();
                items.remove(position);
                adapter.notifyItemRemoved(position);
            }

            @Override
            public boolean isLongPressDragEnabled() {
                // Nothing in this class starts a drag any other way, so with any other drag mode
                // rows cannot be dragged even when drag flags are set.
                return dragMode == 1 && dragEnabled;
            }
        }).attachToRecyclerView(list);
        return list;
    }
}
