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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class RecyclerViewMergeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<RecyclerView.Adapter> adapters = new ArrayList<>();
    /** merged view type -> {adapter index, sub view type} */
    private final List<int[]> viewTypes = new ArrayList<>();
    /** (adapter index, sub view type) packed in a long -> merged view type */
    private final Map<Long, Integer> viewTypeIds = new HashMap<>();
    /** the RecyclerViews this adapter is attached to, told to adapters added later */
    private final List<RecyclerView> attachedTo = new ArrayList<>();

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
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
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

    public RecyclerViewMergeAdapter() {
    }

    /** Appends an adapter; its items come after those of the adapters added before. */
    public void addAdapter(RecyclerView.Adapter adapter) {
        if (adapter == null) {
            throw new IllegalArgumentException("adapter must not be null");
        }
        if (adapters.contains(adapter)) {
            return;
        }
        adapters.add(adapter);
        adapter.registerAdapterDataObserver(forwarder);
        for (RecyclerView recyclerView : attachedTo) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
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
        int subType = adapters.get(local[0]).getItemViewType(local[1]);
        long key = ((long) local[0] << 32) | (subType & 0xffffffffL);
        Integer merged = viewTypeIds.get(key);
        if (merged == null) {
            merged = viewTypes.size();
            viewTypes.add(new int[]{local[0], subType});
            viewTypeIds.put(key, merged);
        }
        return merged;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int[] entry = entryFor(viewType);
        return adapters.get(entry[0]).onCreateViewHolder(parent, entry[1]);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int[] local = locate(position);
        adapters.get(local[0]).onBindViewHolder(holder, local[1]);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        int[] local = locate(position);
        adapters.get(local[0]).onBindViewHolder(holder, local[1], payloads);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        RecyclerView.Adapter owner = ownerOf(holder);
        if (owner != null) {
            owner.onViewRecycled(holder);
        }
    }

    @Override
    public boolean onFailedToRecycleView(@NonNull RecyclerView.ViewHolder holder) {
        RecyclerView.Adapter owner = ownerOf(holder);
        return owner != null && owner.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        RecyclerView.Adapter owner = ownerOf(holder);
        if (owner != null) {
            owner.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
        RecyclerView.Adapter owner = ownerOf(holder);
        if (owner != null) {
            owner.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        attachedTo.add(recyclerView);
        for (RecyclerView.Adapter adapter : adapters) {
            adapter.onAttachedToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        attachedTo.remove(recyclerView);
        for (RecyclerView.Adapter adapter : adapters) {
            adapter.onDetachedFromRecyclerView(recyclerView);
        }
    }

    /** {adapter index, position in that adapter} of a merged position. */
    private int[] locate(int position) {
        if (position < 0) {
            throw new IndexOutOfBoundsException("position " + position);
        }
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

    private int[] entryFor(int viewType) {
        if (viewType < 0 || viewType >= viewTypes.size()) {
            throw new IllegalArgumentException("unknown view type " + viewType);
        }
        return viewTypes.get(viewType);
    }

    private RecyclerView.Adapter ownerOf(RecyclerView.ViewHolder holder) {
        int viewType = holder.getItemViewType();
        if (viewType < 0 || viewType >= viewTypes.size()) {
            return null;
        }
        return adapters.get(viewTypes.get(viewType)[0]);
    }
}
