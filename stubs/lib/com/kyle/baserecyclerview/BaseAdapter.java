// Stand-in for BaseAdapter (com.kyle.baserecyclerview): a RecyclerView adapter over a list whose
// rows are inflated from one layout and handed to convert() as the view binding VB.
package com.kyle.baserecyclerview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VB> extends RecyclerView.Adapter<BaseAdapter.Holder> {
    private final int layoutId;
    private List<T> data = new ArrayList<>();
    private Context context;

    public BaseAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    public List<T> getData() {
        return data;
    }

    /** Replaces the data (null gives an empty list) and redraws every row. */
    public void setNewInstance(List<T> list) {
        data = list == null ? new ArrayList<>() : list;
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    protected abstract void convert(VB binding, int position, T item);

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        context = recyclerView.getContext();
    }

    /** VB is the subclass's second type argument; its static bind(View) makes the binding. */
    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        Class<?> bindingClass = (Class<?>) ((ParameterizedType) getClass().getGenericSuperclass())
                .getActualTypeArguments()[1];
        try {
            return new Holder(view, bindingClass.getMethod("bind", View.class).invoke(null, view));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(Holder holder, int position) {
        convert((VB) holder.binding, position, data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final Object binding;

        Holder(View view, Object binding) {
            super(view);
            this.binding = binding;
        }
    }
}
