/*
 * Lists the bill's rows with name, quantity formatted by OrderItem.round_num_auto, actual unit
 * price and row money. The adapter keeps one selected index and highlights that row in light blue.
 * Tapping a row first selects it and then tells the listener. The list is the caller's own, so the
 * caller edits it in place and then notifies the adapter.
 */
package com.ralterix.catering.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralterix.catering.R;
import com.ralterix.catering.model.OrderItem;

import java.util.List;

/**
 * 收银单明细: 商品名、数量、实收单价、金额; 点一行即选中(高亮)
 */
public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final List<OrderItem> orderList;
    private OnItemClickListener listener;
    /**
     * An index into orderList, or -1 for none; the adapter does not shift it when rows are added
     * or removed.
     */
    private int selectedPosition = -1;

    public OrderAdapter(List<OrderItem> orderList) {
        this.orderList = orderList;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /** -1: 无选中 */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds every row so the previously selected row loses its highlight and the new one
        // gains it.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        OrderItem item = orderList.get(position);
        holder.tvName.setText(item.getName());
        holder.tvQty.setText(OrderItem.round_num_auto(item.getQuantity()));
        holder.tvPrice.setText(String.format("￥%.2f", item.getActualPrice()));
        holder.tvMoney.setText(String.format("￥%.2f", item.getMoneyOfOneRow()));
        // Both branches set a color on every bind because a recycled view still carries the
        // previous row's background.
        holder.itemView.setBackgroundColor(position == selectedPosition ? Color.parseColor("#BBDEFB") : Color.WHITE);
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) return;
            // Selection changes before the listener runs, so the listener already sees the new
            // value from getSelectedPosition.
            setSelectedPosition(pos);
            if (listener != null) listener.onItemClick(pos);
        });
    }

    @Override
    public int getItemCount() {
        return orderList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvQty, tvPrice, tvMoney;

        ViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_order_name);
            tvQty = v.findViewById(R.id.tv_order_qty);
            tvPrice = v.findViewById(R.id.tv_order_price);
            tvMoney = v.findViewById(R.id.tv_order_money);
        }
    }
}
