/*
 * Displays BPEntry items in a RecyclerView list, one row per reading with its formatted time,
 * pressure and pulse, and reports row taps to the callback passed in. ListAdapter uses DIFF to
 * work out which rows changed when a new list is submitted.
 */
package com.lanbenix.bpkeep

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lanbenix.bpkeep.data.BPEntry
import com.lanbenix.bpkeep.databinding.ItemBpEntryBinding
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BPEntryAdapter(
    private val onItemClick: (BPEntry) -> Unit
) : ListAdapter<BPEntry, BPEntryAdapter.ViewHolder>(DIFF) {

    companion object {
        /**
         * Rows count as the same item when their ids match, and are rebound only when equals
         * reports a change in the entry.
         */
        private val DIFF = object : DiffUtil.ItemCallback<BPEntry>() {
            override fun areItemsTheSame(a: BPEntry, b: BPEntry) = a.id == b.id
            override fun areContentsTheSame(a: BPEntry, b: BPEntry) = a == b
        }
    }

    private val dateFormat = SimpleDateFormat("MMM d, yyyy  HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemBpEntryBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(private val binding: ItemBpEntryBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(entry: BPEntry) {
            binding.tvDate.text = dateFormat.format(Date(entry.timestamp))
            binding.tvBp.text = "${entry.systolic}/${entry.diastolic} mmHg"
            binding.tvPulse.text = "${entry.pulse} bpm"
            // The listener captures the entry bound now, so a recycled row reports its current
            // entry.
            binding.root.setOnClickListener { onItemClick(entry) }
        }
    }
}
