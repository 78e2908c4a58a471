package com.zendefen.mpesal400enc

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * One row per device IP of the shared list; tapping a row hands its IP to onDeviceClick.
 */
class DeviceAdapter(
    private val devices: List<String>,
    private val onDeviceClick: (String) -> Unit
) : RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>() {

    class DeviceViewHolder(val ipText: TextView) : RecyclerView.ViewHolder(ipText)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        /**
         * simple_list_item_1's root is a single TextView, so the cast holds and the holder needs
         * no findViewById.
         */
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
        return DeviceViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        // The list is read at bind time, so whoever changes it must notify the adapter.
        val ip = devices[position]
        holder.ipText.text = ip
        // The listener is set again on every bind, so a recycled row hands over the IP it now
        // shows.
        holder.ipText.setOnClickListener { onDeviceClick(ip) }
    }

    override fun getItemCount() = devices.size
}
