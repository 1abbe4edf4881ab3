/*
 * Base for RecyclerView rows: a subclass wraps the row view and fills it in bind from one model
 * and its list position.
 */
package com.welvetra.svoice.ui.base;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that binds one model.
 */
public abstract class BaseViewHolder<T> extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bind(T model, int position);
}
