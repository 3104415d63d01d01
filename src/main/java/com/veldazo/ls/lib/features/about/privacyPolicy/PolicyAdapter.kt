/*
 * RecyclerView adapter that binds each PrivacyPolicyData to an item_policy row. The title is shown
 * as plain text and the description is rendered from HTML.
 */
package com.veldazo.ls.lib.features.about.privacyPolicy

import android.content.Context
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veldazo.ls.lib.R

/** Lists the sections of a policy document. */
class PolicyAdapter(private val context: Context, private val items: ArrayList<PrivacyPolicyData>) :
    RecyclerView.Adapter<PolicyAdapter.ViewHolder>() {

    /**
     * The holder looks up both views once when created, and each bind reuses them.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.policyItemTitle)
        val description: TextView = view.findViewById(R.id.policyItemDescription)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_policy, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        // A null or empty title is hidden, so the row shows no blank heading.
        holder.title.visibility = if (item.title.isNullOrEmpty()) View.GONE else View.VISIBLE
        // A null description becomes an empty string before the HTML is parsed.
        holder.description.text = Html.fromHtml(item.description ?: "")
    }

    override fun getItemCount() = items.size
}
