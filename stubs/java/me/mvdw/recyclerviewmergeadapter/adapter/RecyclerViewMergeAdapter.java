/*
 * Stand-in for me.mvdw.recyclerviewmergeadapter.adapter.RecyclerViewMergeAdapter (merge-adapter
 * library, not served by any registry). One RecyclerView adapter over several: the sub-adapters'
 * items follow each other in the order they were added. Each (sub-adapter, sub view type) pair
 * gets its own merged view type, so view holders never cross adapters; a change notified by any
 * sub-adapter is passed on as notifyDataSetChanged of this adapter.
 */
package me.mvdw.recyclerviewmergeadapter.adapter;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /** merged view type -> {adapter index, sub view type} */
    private final List<List<Integer>> viewTypes = new ArrayList<>();

    private final RecyclerView.AdapterDataObserver forwarder = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyDataSetChanged();
        }
    };

    /** Appends an adapter; its items come after those of the adapters added before. */
    public void addAdapter(RecyclerView.Adapter adapter) {
        adapters.add(adapter);
        adapter.registerAdapterDataObserver(forwarder);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (RecyclerView.Adapter adapter : adapters) {
            count += adapter.getItemCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int[] local = locate(position);
        List<Integer> key = List.of(local[0], adapters.get(local[0]).getItemViewType(local[1]));
        if (!viewTypes.contains(key)) {
            viewTypes.add(key);
        }
        return viewTypes.indexOf(key);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        List<Integer> entry = viewTypes.get(viewType);
        return adapters.get(entry.get(0)).onCreateViewHolder(parent, entry.get(1));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] local = locate(position);
        adapters.get(local[0]).onBindViewHolder(holder, local[1]);
    }

    /** {adapter index, position in that adapter} of a merged position. */
    private int[] locate(int position) {
        int offset = 0;
        for (int i = 0; i < adapters.size(); i++) {
            int count = adapters.get(i).getItemCount();
            if (position < offset + count) {
                return new int[]{i, position - offset};
            }
            offset += count;
        }
        throw new IndexOutOfBoundsException("position " + position + " of " + offset);
    }
}
