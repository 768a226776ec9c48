/*
 * Shows goods in a RecyclerView grid, one cell per entry with its name and its price to two
 * decimals. The adapter holds the caller's list itself, so the caller changes that list in place
 * and then notifies the adapter. A tap on a cell reports the goods and its current position to the
 * listener, if one is set.
 */
package com.ralterix.catering.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.ralterix.catering.R;
import com.ralterix.catering.data.PosDataManager;

import java.util.List;

/**
 * 商品网格: 显示调用者给的列表本身(调用者原地刷新它)
 */
public class GoodsAdapter extends RecyclerView.Adapter<GoodsAdapter.ViewHolder> {

    public interface OnGoodsClickListener {
        void onGoodsClick(PosDataManager.Goods goods, int position);
    }

    /**
     * Not copied: getItemCount reads the size live, so the caller must call a notify method after
     * each change or the grid shows stale rows.
     */
    private final List<PosDataManager.Goods> goodsList;
    private OnGoodsClickListener listener;

    public GoodsAdapter(List<PosDataManager.Goods> goodsList) {
        this.goodsList = goodsList;
    }

    public void setOnGoodsClickListener(OnGoodsClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_goods, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PosDataManager.Goods goods = goodsList.get(position);
        holder.tvName.setText(goods.name);
        holder.tvPrice.setText(String.format("￥%.2f", goods.price));
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured at bind time, so a cell that
            // moved reports its current entry; NO_POSITION, during a pending layout change, is
            // ignored.
            int pos = holder.getAdapterPosition();
            if (listener != null && pos != RecyclerView.NO_POSITION) {
                listener.onGoodsClick(goodsList.get(pos), pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return goodsList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName, tvPrice;

        ViewHolder(View v) {
            super(v);
            tvName = v.findViewById(R.id.tv_goods_name);
            tvPrice = v.findViewById(R.id.tv_goods_price);
        }
    }
}
